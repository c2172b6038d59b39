package com.solritec.dropnsign.agent.server;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the progress, from 0 to 1, of the signing process of the parameter "idProcess".
 */
public class ServletGetProgress extends ServletJSON {

	private static final long serialVersionUID = 1L;

	@Override
	protected String getJSON(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		return new JSONObject().put("progress", ServletSign.getProcess(request.getParameter("idProcess")).getProgress()).toString();
	}

}
