package com.solritec.dropnsign.agent.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the JSON array that a servlet of the document server answers to a GET.
 */
public class HttpClient {

	protected URL url;

	public HttpClient(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public JSONArray call() throws IOException, JSONException {
		try (InputStream in = url.openStream()) {
			return new JSONArray(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

}
