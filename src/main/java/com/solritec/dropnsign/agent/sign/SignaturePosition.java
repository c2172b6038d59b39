package com.solritec.dropnsign.agent.sign;

import org.json.JSONObject;

/**
 * The area of the seal on a page: x, y, width and height are fractions of the page, from 0 to 1,
 * from its top-left corner; pages count from 1.
 */
public class SignaturePosition {

	protected float x;

	protected float y;

	protected float width;

	protected float height;

	protected int pageNumber;

	/**
	 * A missing field counts as 0, which makes the position not valid.
	 */
	public SignaturePosition(JSONObject source) {
		x = (float) source.optDouble("x", 0);
		y = (float) source.optDouble("y", 0);
		width = (float) source.optDouble("width", 0);
		height = (float) source.optDouble("height", 0);
		pageNumber = source.optInt("pageNumber", 0);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * @return true when the area has a size and lies on a page
	 */
	public boolean isValid() {
		return width > 0 && height > 0 && x >= 0 && y >= 0 && x + width <= 1 && y + height <= 1 && pageNumber >= 1;
	}

	public JSONObject toJSONObject() {
		return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height).put("pageNumber", pageNumber);
	}

}
