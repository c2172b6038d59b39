/*
 * Reports whether the agent holds a certificate authority list and, if so, when that list was last
 * updated, as small JSON text returned to ServletJSON.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServletLastUpdateCAList extends ServletJSON {

	/* (non-Javadoc)
	 * @see com.solritec.dropnsign.agent.server.ServletJSON#getJSON(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response)
			throws ServletException {
		try {
			CertificateAuthorityList certificateAuthorityList =
					DropNSignManager.getManager().getCertificateAuthorityList();
			// A null list yields {"hasCAList":false}; otherwise lastUpdate carries getTime() of
			// the list's update time, and any exception, including a null update time, becomes a
			// ServletException.
			return certificateAuthorityList != null
					? new JSONObject().put("hasCAList", true)
							.put("lastUpdate", certificateAuthorityList.getLastUpdate().getTime()).toString()
					: new JSONObject().put("hasCAList", false).toString();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

}
