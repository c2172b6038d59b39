/*
 * Reads a library configuration line by line and builds a LibraryPKCS11 from each line not
 * starting with "#". Each library's token is opened with a PasswordDialog.PasswordProvider named
 * after the library. Only tokens that opened are kept, and a status line is printed for each
 * library.
 */
package com.solritec.dropnsign.agent.keystores;

import com.solritec.dropnsign.agent.ui.PasswordDialog;

import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

public class Pkcs11SignatureTokenList {
	
	protected List<Pkcs11SignatureToken> libraries = new LinkedList<Pkcs11SignatureToken>();
	
	public Pkcs11SignatureTokenList(InputStream configuration) {
		Scanner scanner = new Scanner(configuration);
		try {
			while(scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Blank lines are not skipped; they parse to a library with no driver, which is
				// reported as "not found".
				if(line.trim().startsWith("#")) {
					continue;
				}
				LibraryPKCS11 library = new LibraryPKCS11(line);
				Pkcs11SignatureToken token = library.getKeyStore(new PasswordDialog.PasswordProvider(library.getName()));
				System.out.println(library.getName() + " : " + (token == null ? "not found" : "loaded"));
				if(token != null) {
					libraries.add(token);
				}
			}
		} finally {
			// Closing the Scanner also closes the configuration stream it reads.
			scanner.close();
		}
	}
	
	public List<Pkcs11SignatureToken> getLibraries() {
		return libraries; 
	}

}
