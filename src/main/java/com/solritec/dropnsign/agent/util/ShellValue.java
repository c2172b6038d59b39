package com.solritec.dropnsign.agent.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A value that passes a URL or a command line unharmed: the URL-safe Base64 of its UTF-8 text.
 */
public class ShellValue {

	/**
	 * @throws IllegalArgumentException when the value is not URL-safe Base64
	 */
	public static JSONArray decodeToJSONArray(String value) throws JSONException {
		return new JSONArray(new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8));
	}

}
