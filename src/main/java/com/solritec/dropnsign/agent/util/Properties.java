/*
 * Splits a distinguished-name string on '='. Each piece's last comma segment becomes a key, paired
 * with the next piece's text before its last comma as the value, so values may themselves contain
 * commas. A later duplicate key overwrites an earlier one.
 */
package com.solritec.dropnsign.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses a distinguished name string ("key=value, key=value, ...") into
 * a map of keys and values
*/
public class Properties {
	
	protected Map<String, String> map = new HashMap<>();
	
	public Properties(String subjectDN) {
		// Parses the subject properties
		String parts[] = subjectDN.split("=");
		// Example: "sn=ROSSI, cn=Ana, Maria" splits into "sn", "ROSSI, cn" and "Ana, Maria",
		// giving sn="ROSSI" and cn="Ana, Maria". An empty or '='-free string leaves the map empty.
		for (int i = 0; i < parts.length - 1; i++) {
			String key = getKey(parts[i]);
			// The final piece is taken whole and untrimmed, since no key follows it. A trailing
			// '=' is dropped by split, so the last key is then never added.
			String value = getValue(parts[i+1], i+1 == parts.length - 1 && !subjectDN.endsWith("="));
			
			map.put(key, value);
		}
		
	}
	
	private String getKey(String str) {
		String parts[] = str.split(",");
		return parts[parts.length - 1].trim();
	}
	
	private String getValue(String str, boolean last) {
		if (last) {
			return str;
		} else {
			
			String parts[] = str.split(",");
			String value;
			if (parts.length == 1) {
				value = parts[0];
			} else {
				value = str.substring(0, str.lastIndexOf(','));
			}
			return value.trim();
		}
	}

	public String get(String key) {
		return map.get(key);
	}

	public Map<String, String> getMap() {
		return map;
	}
	
	public static void main(String args[]) throws Exception {
		
		test("serialNumber=something, givenName=Ana, Maria, Luisa, sn=ROSSI, cn=Ana, Maria, Luisa ROSSI");
		test("");
		test("serialNumber");
		test("serialNumber=something");
		test("serialNumber=something, givenName=Ana, Maria, Luisa, sn=ROSSI, cn=Ana ROSSI");
		test("serialNumber=something, givenName=Ana, Maria, Luisa, sn=ROSSI, cn=");
		test("serialNumber=something, givenName=Ana, Maria, Luisa, sn=ROSSI, cn=,");
		
		
	}

	public static void test(String subjectDN) {
		Properties props = new Properties(subjectDN);
		
		for ( String key : props.getMap().keySet() ) {
			System.out.println(key + " = \"" + props.get(key) + "\"");
		}
		
		System.out.println("--------");
		
	}
}
