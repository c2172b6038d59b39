/*
 * Describes one PKCS#11 library by a name, a driver path and an optional slot index, and opens it
 * as a DSS Pkcs11SignatureToken with a password callback. It is built either from a configuration
 * line or by loading the driver and taking the first slot that holds a token. getSlotsWithTokens
 * talks to the native library through the JDK's sun.security.pkcs11.wrapper classes.
 */
package com.solritec.dropnsign.agent.keystores;

import eu.europa.esig.dss.token.PasswordInputCallback;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;

import java.io.File;
import java.io.IOException;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class LibraryPKCS11 {
	
	protected String name;
	protected String driver;
	protected String slotListIndex;
	
	/**
	 * Parses comma-separated key=value pairs and ignores unknown keys. A pair without "=" gives
	 * its key no value, so a blank line has no driver, and text after a second "=" is dropped.
	 */
	public LibraryPKCS11(String configurationLine) {
		// For example, "name=Foo, driver=/usr/lib/x.so" sets name "Foo" and driver "/usr/lib/x.so"
		// and leaves slotListIndex null. Values cannot contain commas, and a repeated key keeps
		// its last value.
		String[] pairs = configurationLine.split(",");
		for(String pair : pairs) {
			String[] tokens = pair.split("=");
			String key = tokens[0].trim();
			String value = tokens.length > 1 ? tokens[1].trim() : null;
			if("name".equals(key)) {
				this.name = value;
			} else if ("driver".equals(key)) {
				this.driver = value;
			} else if ("slotListIndex".equals(key)) {
				this.slotListIndex = value;
			}
		}
	}
	
	public LibraryPKCS11(String name, String driver) throws IOException {
		this.name = name;
		this.driver = driver;
		long[] slots = getSlotsWithTokens(driver);
		// The first slot id returned is stored as the slot index; with no slots it stays null.
		this.slotListIndex = slots != null && slots.length > 0 ? String.valueOf(slots[0]) : null;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDriver() {
		return driver;
	}
	
	public String getSlotListIndex() {
		return slotListIndex;
	}
	
	public Pkcs11SignatureToken getKeyStore(PasswordInputCallback passwordProvider) {
		Pkcs11SignatureToken keyStore = null;
		try {
			// A missing driver or driver file gives null instead of an exception, so the caller skips
			// that library.
			if(driver == null || !new File(driver).exists()) {
				return null;
			}
			// A slotListIndex that is not numeric makes Integer.valueOf throw
			// NumberFormatException, which the catch below turns into a null result.
			keyStore = slotListIndex != null ?
				new Pkcs11SignatureToken(driver, passwordProvider, Integer.valueOf(slotListIndex)) :
				new Pkcs11SignatureToken(driver, passwordProvider);
		} catch(Exception e) {
			// Any failure while opening the token is only printed, and the method returns null.
			e.printStackTrace();
		}
		return keyStore;
	}
	
	protected static long[] getSlotsWithTokens(String libraryPath) throws IOException {
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
		String functionList = "C_GetFunctionList";
		initArgs.flags = 0;
		// Get instance of PKCS11 class
		PKCS11 tmpPKCS11 = null;
		long[] slotList = null;
		try {
			try {
			   // The first attempt calls C_Initialize with empty flags; if that throws
			   // PKCS11Exception, the retry passes no arguments and skips initialization.
			   tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, false);
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		} catch(PKCS11Exception e) {
		      // Retry without initialization arguments
		      try {
		    	  initArgs = null;
		    	  tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList, initArgs, true);

				} catch (IOException ex) {
					// Errors in the retry are only printed, which leaves tmpPKCS11 null.
					ex.printStackTrace();
				} catch(PKCS11Exception ex) {
					ex.printStackTrace();
				}
		 }

		 try {
		       // true asks only for slots with a token present; if tmpPKCS11 is null, the
		       // NullPointerException is caught by the Throwable handler and slotList stays null.
		       slotList = tmpPKCS11.C_GetSlotList(true);
		       for(long slot : slotList) {
		    	   CK_TOKEN_INFO tokenInfo  = tmpPKCS11.C_GetTokenInfo(slot);
		    	   System.out.println("slot: " + slot + "\n"
		    			   + "manufacturerID: " + String.valueOf(tokenInfo.manufacturerID) + "\n"
		    			   + "model: " + String.valueOf(tokenInfo.model));
		       }

		 } catch (PKCS11Exception ex) {
		       ex.printStackTrace();
		 } catch (Throwable t) {
		    	t.printStackTrace();
		 }
		// Returns null when the library could not be loaded or queried.
		return slotList;
	}

}
