package com.solritec.dropnsign.agent.sign;

import eu.europa.esig.dss.pades.SignatureImageParameters;

/**
 * Image parameters of a seal with an absolute size: the position, the width and the height are
 * held by the signature field parameters, in page units; a width or height of -1 means the
 * image's own size.
 */
public class SignatureImageParametersExt extends SignatureImageParameters {

	private static final long serialVersionUID = 1L;

	public float getxAxis() {
		return getFieldParameters().getOriginX();
	}

	public SignatureImageParametersExt setxAxis(float xAxis) {
		getFieldParameters().setOriginX(xAxis);
		return this;
	}

	public float getyAxis() {
		return getFieldParameters().getOriginY();
	}

	public SignatureImageParametersExt setyAxis(float yAxis) {
		getFieldParameters().setOriginY(yAxis);
		return this;
	}

	public float getWidth() {
		return getFieldParameters().getWidth();
	}

	public SignatureImageParametersExt setWidth(float width) {
		getFieldParameters().setWidth(width);
		return this;
	}

	public float getHeight() {
		return getFieldParameters().getHeight();
	}

	public SignatureImageParametersExt setHeight(float height) {
		getFieldParameters().setHeight(height);
		return this;
	}

	/**
	 * @return The page, from 1
	 */
	public int getPage() {
		return getFieldParameters().getPage();
	}

	public SignatureImageParametersExt setPage(int page) {
		getFieldParameters().setPage(page);
		return this;
	}

}
