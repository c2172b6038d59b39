/*
 * Lists the key stores that KeyStoreFactory opens on this system, naming each by the simple class
 * name of its token connection; with no store the answer is the empty array "[]".
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.keystores.KeyStoreFactory;

import eu.europa.esig.dss.token.SignatureTokenConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Answers the names of the key stores of this system.
 */
public class ServletGetStores extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) throws ServletException {
		try {
			JSONArray stores = new JSONArray();
			for (SignatureTokenConnection tokenConnection : KeyStoreFactory.getKeyStores()) {
				stores.put(tokenConnection.getClass().getSimpleName());
			}
			return stores.toString();
		} catch (Exception e) {
			// The wrap keeps ServletJSON from writing any body, so the container reports the
			// failure.
			throw new ServletException(e);
		}
	}

}
