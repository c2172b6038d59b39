/*
 * Makes Firefox on Windows trust certificates from the system root store by writing that
 * preference into a user.js in each profile folder whose name ends in ".default". Any failure is
 * silently ignored.
 */
package com.solritec.dropnsign.agent.support;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;

public class FirefoxWindowsSupport {

	public static void enable() {
		
		// TODO For now only default profiles (with ".default" ending)
		try {
			// If the Profiles folder is missing, listFiles returns null, and the resulting
			// exception ends the loop inside the catch.
			for ( File profileDir : getCurrentUserProfileDirectories() ) {
				
				// Opening the PrintWriter replaces any existing user.js in that profile with this
				// single line.
				try (PrintWriter out = new PrintWriter(new File(profileDir, "user.js"))) {
					out.println("user_pref(\"security.enterprise_roots.enabled\", true);");
				}
				
			}
		} catch (Exception e) {
			// ignored
		}

	}
	
	protected static File[] getCurrentUserProfileDirectories() {
		File mozillaProfilesDir = new File(System.getProperty("user.home"), "AppData/Roaming/Mozilla/Firefox/Profiles");
		
		File[] dirs = mozillaProfilesDir.listFiles(new FileFilter(){ 
					@Override
					public boolean accept(File pathname) {
						if (pathname.getAbsolutePath().endsWith(".default") && pathname.isDirectory()) {
							return true;
						} else {
							return false;
						}
					}
			
		});
			
		return dirs;

	}

}
