package com.solritec.dropnsign.agent.server;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet whose GET and POST both go to doProcess. Its answers may be read by the pages of
 * another origin, since the agent is called from the pages of a document server.
 */
public abstract class ServletGeneric extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Access-Control-Allow-Origin", "*");
		doProcess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected abstract void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

}
