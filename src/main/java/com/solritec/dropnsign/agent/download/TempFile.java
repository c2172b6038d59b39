/*
 * Pairs a file already on local disk with the same document details that FileList.Item carries:
 * name, idGedDocument, userName and SignaturePosition. It has no setters.
 */
package com.solritec.dropnsign.agent.download;

import com.solritec.dropnsign.agent.sign.SignaturePosition;

import java.io.File;

public class TempFile {
	
	protected File file;
	protected String name;
	protected long idGedDocument;
	protected String userName;
	protected SignaturePosition signaturePosition;
	
	/**
	 * All values are stored as given, and userName and signaturePosition may be null.
	 */
	public TempFile(File file, String name, long idGedDocument, String userName, SignaturePosition signaturePosition) {
		this.file = file;
		this.name = name;
		this.idGedDocument = idGedDocument;
		this.userName = userName;
		this.signaturePosition = signaturePosition;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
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

}
