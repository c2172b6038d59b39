package com.solritec.dropnsign.agent.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Opens a signing process and answers its id.
 */
public class ServletStartProcess extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) {
		return new JSONObject().put("idProcess", ServletSign.startProcess()).toString();
	}

}
