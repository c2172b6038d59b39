package com.solritec.dropnsign.agent.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Tells whether a local port is already taken by a listening server.
 */
public class SocketAvailability {

	/**
	 * @param port  The port of this machine
	 * @return true when something on this machine already accepts connections on that port
	 */
	public static boolean isListening(int port) {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
