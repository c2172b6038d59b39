/*
 * Opens the password dialog with a fixed prompt from the request thread and sends back whatever it
 * returns as a UTF-8 plain-text body.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.ui.PasswordDialog;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Test servlet for Password Dialog.
 *
 */
public class ServletPassword extends ServletGeneric {

	/* (non-Javadoc)
	 * @see com.solritec.dropnsign.agent.server.ServletGeneric#doProcess(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	
		// Both branches assign password, so the writer below always has text to send.
		String password;
		
		try {
			
			// Exécutée depuis un thread non UI
			password = String.valueOf(PasswordDialog.getPassword("Hello, world"));
			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the body is the word "Error" instead of a password, and the response
			// status is left unchanged.
			password = "Error";
		}	
		
		response.setContentType("text/plain; charset=UTF-8");
		try (PrintWriter writer = response.getWriter()) {
		    writer.write(password);
		    writer.flush();
		}
		
	}

}
