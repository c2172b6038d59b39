/*
 * Answers a JSON object whose only key, "version", holds DropNSignManager.getVersion(); the
 * request is not read, so GET and POST answer alike.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.manager.DropNSignManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the version of the agent.
 */
public class ServletGetVersion extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request /* not use */, HttpServletResponse response) {
		return new JSONObject().put("version", DropNSignManager.getVersion()).toString();
	}

}
