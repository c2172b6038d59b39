package com.solritec.dropnsign.agent.graphics;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

/**
 * The size that a text, a line or a block takes when drawn on a graphics: lines stand one below
 * the other and the blocks of a line one after the other.
 */
public class TextSize {

	protected double width;
	protected double height;

	public TextSize(Graphics2D graphics, Text text) {
		for (Text.Line line : text.getLines()) {
			TextSize lineSize = new TextSize(graphics, line);
			width = Math.max(width, lineSize.getWidth());
			height += lineSize.getHeight();
		}
	}

	public TextSize(Graphics2D graphics, Text.Line line) {
		for (Text.Block block : line.getBlocks()) {
			TextSize blockSize = new TextSize(graphics, block);
			width += blockSize.getWidth();
			height = Math.max(height, blockSize.getHeight());
		}
	}

	public TextSize(Graphics2D graphics, Text.Block block) {
		FontMetrics metrics = graphics.getFontMetrics(block.getFont());
		width = metrics.stringWidth(block.getValue());
		height = metrics.getHeight();
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * @return The factor that makes the text fill the frame without passing it
	 */
	public double getScale(double frameWidth, double frameHeight) {
		return Math.min(frameWidth / width, frameHeight / height);
	}

}
