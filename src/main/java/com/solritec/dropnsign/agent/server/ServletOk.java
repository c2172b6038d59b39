/*
 * Health check that answers {"status":"ok"} without reading the request; ServletPing inherits it
 * unchanged.
 */
package com.solritec.dropnsign.agent.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers that the agent is up.
 */
public class ServletOk extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) {
		return new JSONObject().put("status", "ok").toString();
	}

}
