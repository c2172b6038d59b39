/*
 * Replaces the agent's certificate authority list with one uploaded as a JSON array in the
 * multipart field "CAList", and answers with a JSON status object.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;
import com.solritec.dropnsign.agent.io.MultipartRequest;
import com.solritec.dropnsign.agent.manager.DropNSignManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServletUpdateCAList extends ServletJSON {

	/* (non-Javadoc)
	 * @see com.solritec.dropnsign.agent.server.ServletJSON#getJSON(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected String getJSON(final HttpServletRequest request, final HttpServletResponse response)
			throws JSONException, ServletException, IOException {

		try {

			MultipartRequest multipartRequest = new MultipartRequest(request);

			FileItem fileItem = multipartRequest.getFileItem("CAList");

			CertificateAuthorityList certificateAuthorityList =
					new CertificateAuthorityList(new JSONArray(new String(fileItem.get())));

			// The manager is updated only after parsing and construction succeed, so a bad upload
			// leaves the previous list in place.
			DropNSignManager.getManager().setCertificateAuthorityList(certificateAuthorityList);
			DropNSignManager.getDSLogger().info("The CertificateAuthorityList has been updated.");

			// org.json accepts the unquoted key and value and produces {"status":"ok"}.
			return new JSONObject("{status: ok}").toString();
		} catch (Exception e) {
			DropNSignManager.getDSLogger().error("CertificateAuthorityList recovery failure.", e);
			e.printStackTrace();
			// Failures are reported in the body as {"status":"error"} instead of being thrown out
			// of getJSON.
			return new JSONObject("{status: error}").toString();
		}
	}

}
