package com.solritec.dropnsign.agent.graphics;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

/**
 * The size that a text, a line or a block takes when drawn on a graphics: lines stand one below
 * the other and the blocks of a line one after the other.
 */
public class TextSize {

	protected static final FontRenderContext UNHINTED = new FontRenderContext(null, true, true);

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

	/**
	 * The width is measured without hinting, so that it grows in proportion to the font size.
	 */
	public TextSize(Graphics2D graphics, Text.Block block) {
		width = block.getFont().getStringBounds(block.getValue(), UNHINTED).getWidth();
		height = graphics.getFontMetrics(block.getFont()).getHeight();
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
