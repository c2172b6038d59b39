/*
 * Renders a Text onto a transparent ARGB image the size of the seal, and save writes that image as
 * PNG. getImage first rescales the Text's fonts in place so the text fits the frame, then measures
 * again. It centres the whole block of lines vertically and places each line horizontally by
 * alignment. Each line is drawn block by block, so a line can mix fonts and colours.
 */
package com.solritec.dropnsign.agent.graphics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Seal {
	
	public static final int DEFAULT_WIDTH = 160;
	public static final int DEFAULT_HEIGHT = 60;
	
	public static enum Alignment {
		left, center, right;
	}
	
	protected Length width;
	protected Length height;
	protected BufferedImage background;
	protected Text text;
	/**
	 * Left alignment applies unless setAlignment is called.
	 */
	protected Alignment alignment = Alignment.left;
	
	public Seal(Length width, Length height, BufferedImage background, Text text) {
		this.width = width;
		this.height = height;
		this.background = background;
		this.text = text;
	}
	
	public Seal(BufferedImage background, Text text) {
		// 160 x 60 px is stored as 120 x 45 points and converted back to pixels in
		// getImage.
		this(new Length(DEFAULT_WIDTH, Length.Unit.pixel), new Length(DEFAULT_HEIGHT, Length.Unit.pixel), background, text);
	}
	
	public Length getWidth() {
		return width;
	}
	
	public Length getHeight() {
		return height;
	}
	
	public BufferedImage getBackground() {
		return background;
	}
	
	public Text getText() {
		return text;
	}
	
	public Alignment getAlignment() {
		return alignment;
	}
	
	public Seal setAlignment(Alignment alignment) {
		this.alignment = alignment;
		return this;
	}
	
	public BufferedImage getImage() {
		// The cast truncates any fractional pixel; for example, 120.5 points gives 160.66 pixels
		// and so 160.
		int pixelsWidth = (int) width.getValue(Length.Unit.pixel);
		int pixelsHeight = (int) height.getValue(Length.Unit.pixel);
		BufferedImage image = new BufferedImage(pixelsWidth, pixelsHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		TextSize textSize = new TextSize(graphics, text);
		// Changes the caller's Text object, so its fonts stay scaled after this call.
		text.scaleFont(textSize.getScale(pixelsWidth, pixelsHeight));
		
		// Measures again because the scaling above changed the font sizes.
		textSize = new TextSize(graphics, text);
		int textHeight = (int) textSize.getHeight();
		// Centres the text vertically; for example, a frame 60 high with text 40 high starts at y
		// = 10.
		int y = (pixelsHeight - textHeight) / 2;
		for(Text.Line line : text.lines) {
			TextSize lineSize = new TextSize(graphics, line);
			int x = getTextPositionX(pixelsWidth, (int) lineSize.getWidth());
			for(Text.Block block : line.getBlocks()) {
				graphics.setFont(block.getFont());
				graphics.setColor(block.getColor());
				// drawString takes a baseline, so the current font's ascent is added to make y the
				// top of the line.
				graphics.drawString(block.getValue(), x, y + graphics.getFontMetrics().getAscent());
				// Moves x by this block's width so the next block starts right after it on the
				// same line.
				x += new TextSize(graphics, block).getWidth();
			}
			y += lineSize.getHeight();
		}
		return image;
	}
	
	protected int getTextPositionX(int frameWidth, int textWidth) {
		switch(alignment) {
		case left:  return 0;
		// If a line is wider than the frame, right and centre alignment give a negative x.
		case right: return frameWidth - textWidth;
		default:    return (frameWidth - textWidth) / 2;
		}
	}
	
	public void save(File file) throws IOException {
		ImageIO.write(getImage(), "png", file);
	}

}
