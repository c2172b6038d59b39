/*
 * Serves the signing certificates as JSON: it asks the DropNSignManager singleton for its
 * private-key entries, turns each into a Certificate and collects their JSON objects in one array,
 * which ServletJSON then writes out.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.server.serial.Certificate;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

/**
 * Answers the certificates of the key stores, with their validity against the trusted lists.
 */
public class ServletGetCertificates extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) throws ServletException {
		try {
			JSONArray certificates = new JSONArray();
			for (DSSPrivateKeyEntry entry : DropNSignManager.getManager().getCertificates()) {
				certificates.put(new Certificate(entry).toJSONObject());
			}
			return certificates.toString();
		} catch (Exception e) {
			// Any failure, from the key stores or from serialising an entry, is wrapped here, so
			// no partial array is written and the container reports the error.
			throw new ServletException(e);
		}
	}

}
