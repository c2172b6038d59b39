package com.solritec.dropnsign.agent.lotl;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The CA certificates of the list of trusted lists (LOTL), read from a JSON array of objects that
 * each carry a "certificate" field: the Base64 DER of an X.509 certificate. A certificate signed
 * by one of them is authenticated as CertificateAuthorityList does it.
 */
public class LOTLCertificateList extends CertificateAuthorityList {

	public LOTLCertificateList(JSONArray source) throws IOException, JSONException {
		super();
		for (int i = 0; i < source.length(); i++) {
			list.add(new CertificateAuthority(readCertificate(source.getJSONObject(i).getString("certificate"))));
		}
	}

}
