package com.solritec.dropnsign.agent.sign;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EU trusted list that the document server answers: a JSON array of objects with the "name"
 * of a trust service and the "certificate" of its CA, the Base64 of its DER encoding.
 */
public class EUTrustedList extends CertificateAuthorityList {

	/**
	 * One trust service of the list.
	 */
	public static class Entry extends CertificateAuthority {

		protected String name;

		protected Entry(JSONObject source) throws IOException, JSONException {
			super(readCertificate(source.getString("certificate")));
			this.name = source.getString("name");
		}

		public String getName() {
			return name;
		}
	}

	public EUTrustedList(JSONArray source) throws IOException, JSONException {
		super();
		for (int i = 0; i < source.length(); i++) {
			list.add(new Entry(source.getJSONObject(i)));
		}
	}

	/**
	 * @return The entry that signed the key's certificate or one of its chain, or null
	 */
	public Entry getEntry(DSSPrivateKeyEntry privateKey) {
		return (Entry) getAuthority(privateKey);
	}

}
