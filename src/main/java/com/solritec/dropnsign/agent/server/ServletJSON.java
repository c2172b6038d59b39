/*
 * Turns a servlet into a JSON endpoint: subclasses only build the text in getJSON, and doProcess,
 * reached from ServletGeneric for both GET and POST, writes it as UTF-8 JSON.
 */
package com.solritec.dropnsign.agent.server;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Servlet that answers the JSON text that getJSON returns.
 */
public abstract class ServletJSON extends ServletGeneric {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getJSON runs before any header or body is written, so an exception from it leaves the
		// response uncommitted for the container's error handling.
		String json = getJSON(request, response);
		response.setContentType("application/json; charset=UTF-8");
		try (PrintWriter writer = response.getWriter()) {
			writer.write(json);
		}
	}

	protected abstract String getJSON(HttpServletRequest request, HttpServletResponse response) throws JSONException, ServletException, IOException;

}
