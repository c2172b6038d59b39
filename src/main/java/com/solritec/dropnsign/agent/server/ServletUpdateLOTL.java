/*
 * Receives a LOTL upload as the multipart file field "LOTL", parses it as a JSON array into a
 * LOTLCertificateList and hands it to DropNSignManager; every Exception ends in
 * {"status":"error"}, so the caller always gets a JSON status.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.io.MultipartRequest;
import com.solritec.dropnsign.agent.lotl.LOTLCertificateList;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the LOTL with the one of the multipart file field "LOTL"; a list that cannot be read
 * keeps the old one.
 */
public class ServletUpdateLOTL extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(final HttpServletRequest request, final HttpServletResponse response) {
		try {
			// When the field is absent getFileItem returns null and the call on it throws, which
			// the catch turns into the error status.
			byte[] source = new MultipartRequest(request).getFileItem("LOTL").get();
			DropNSignManager.getManager().setLOTLCertificateList(new LOTLCertificateList(new JSONArray(new String(source))));
			DropNSignManager.getDSLogger().info("The LOTLCertificateList has been updated.");
			return new JSONObject().put("status", "ok").toString();
		} catch (Exception e) {
			// The cause is only logged; the caller sees just "error".
			DropNSignManager.getDSLogger().error("LOTLCertificateList recovery failure.", e);
			return new JSONObject().put("status", "error").toString();
		}
	}

}
