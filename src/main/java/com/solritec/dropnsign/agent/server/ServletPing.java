package com.solritec.dropnsign.agent.server;

/**
 * Answers that the agent is up, as ServletOk does.
 */
public class ServletPing extends ServletOk {

	private static final long serialVersionUID = 1L;

}
