/*
 * Reports the LOTL state held by DropNSignManager: {"hasLOTL":false} when no list is set, else
 * {"hasLOTL":true,"lastUpdate":n} with n the getTime() of the list's last update.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.lotl.LOTLCertificateList;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers whether a LOTL was uploaded, and when.
 */
public class ServletLastUpdateLOTL extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) throws ServletException {
		try {
			LOTLCertificateList lotlCertificateList = DropNSignManager.getManager().getLOTLCertificateList();
			JSONObject answer = new JSONObject().put("hasLOTL", lotlCertificateList != null);
			// lastUpdate is read only when a list exists, so the null case never dereferences it.
			return lotlCertificateList != null ? answer.put("lastUpdate", lotlCertificateList.getLastUpdate().getTime()).toString() : answer.toString();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

}
