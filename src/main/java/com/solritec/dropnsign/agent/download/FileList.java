/*
 * Holds an ordered list of documents to fetch, each with a name, a download URL, an idGedDocument
 * and an optional userName and SignaturePosition. The list is built either from a JSON array,
 * which is first decoded through ShellValue when marked as encoded, or step by step with chained
 * add calls. toJSONArray writes it back in the same field layout the parsing constructor reads.
 * Item is an inner, non-static class, so items are only created through a FileList.
 */
package com.solritec.dropnsign.agent.download;

import com.solritec.dropnsign.agent.sign.SignaturePosition;
import com.solritec.dropnsign.agent.util.ShellValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileList {
	
	public class Item {
		
		protected String name;
		protected URL url;
		protected long idGedDocument;
		protected String userName;
		protected SignaturePosition signaturePosition;
		
		protected Item(String name, URL url, long idGedDocument) {
			this.name = name;
			this.url = url;
			this.idGedDocument = idGedDocument;
		}
		
		protected Item(String name, URL url, long idGedDocument, String userName) {
			this.name = name;
			this.url = url;
			this.idGedDocument = idGedDocument;
			this.userName = userName;
		}
		
		/**
		 * name, url and idGedDocument are required: a missing key throws JSONException and a bad
		 * URL throws MalformedURLException. userName and signaturePosition stay null when absent.
		 */
		protected Item(JSONObject jsonObject) throws JSONException, MalformedURLException {
			this.name = jsonObject.getString("name");
			this.url = new URL(jsonObject.getString("url"));
			this.idGedDocument = jsonObject.getLong("idGedDocument");
			if(jsonObject.has("userName")) {
				this.userName = jsonObject.getString("userName");
			}
			if(jsonObject.has("signaturePosition")) {
				this.signaturePosition = new SignaturePosition(jsonObject.getJSONObject("signaturePosition"));
			}
		}
		
		public String getName() {
			return name;
		}
		
		public URL getURL() {
			return url;
		}
		
		public long getIdGedDocument() {
			return idGedDocument;
		}
		
		public String getUserName() {
			return userName;
		}
		
		public SignaturePosition getSignaturePosition() {
			return signaturePosition;
		}
		
		public JSONObject toJSONObject() throws JSONException {
			// org.json drops a key whose value is null, so an item with no userName or
			// signaturePosition is written without those keys, which the parsing constructor then
			// leaves null.
			return new JSONObject().put("name", name).put("url", url).put("idGedDocument", idGedDocument).put("userName", userName).put("signaturePosition", signaturePosition != null ? signaturePosition.toJSONObject() : null);
		}
		
	}
	
	protected List<Item> items;
	
	public List<Item> getItems() {
		return items;
	}
	
	/**
	 * Treats the string as ShellValue-encoded by default.
	 */
	public FileList(String encodedFileList) throws MalformedURLException, JSONException {
		this(encodedFileList, true);
	}
	
	public FileList(String encodedFileList, boolean encoded) throws MalformedURLException, JSONException {
		// When encoded is false, the string is parsed directly as JSON array text.
		JSONArray jsonArray = encoded ? ShellValue.decodeToJSONArray(encodedFileList) : new JSONArray(encodedFileList);
		items = new LinkedList<Item>();
		// The first invalid entry throws and aborts the whole constructor, so no partial list is
		// kept.
		for(int i = 0; i < jsonArray.length(); i++) {
			items.add(new Item(jsonArray.getJSONObject(i)));
		}
	}
	
	public FileList() {
		items = new LinkedList<Item>();
	}
	
	/**
	 * Returns this, so calls can be chained, as in new FileList().add(...).add(...).
	 */
	public FileList add(String name, URL url, long idGedDocument) {
		items.add(new Item(name, url, idGedDocument));
		return this;
	}
	
	public FileList add(String name, URL url, long idGedDocument, String userName) {
		items.add(new Item(name, url, idGedDocument, userName));
		return this;
	}
	
	public JSONArray toJSONArray() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for(Item item : items) {
			jsonArray.put(item.toJSONObject());
		}
		return jsonArray;
	}

}
