package com.solritec.dropnsign.agent.graphics;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.List;

/**
 * Lines of text, each made of blocks that have a font and a colour of their own.
 */
public class Text {

	/**
	 * A piece of text in one font and one colour.
	 */
	public static class Block {

		protected String value;
		protected Font font;
		protected Color color;

		public Block(String value, Font font, Color color) {
			this.value = value;
			this.font = font;
			this.color = color;
		}

		public String getValue() {
			return value;
		}

		public Font getFont() {
			return font;
		}

		public Color getColor() {
			return color;
		}
	}

	/**
	 * Blocks that follow each other on one line.
	 */
	public static class Line {

		protected List<Block> blocks;

		public Line(Block... blocks) {
			this.blocks = Arrays.asList(blocks);
		}

		public List<Block> getBlocks() {
			return blocks;
		}
	}

	protected List<Line> lines;

	public Text(Line... lines) {
		this.lines = Arrays.asList(lines);
	}

	public List<Line> getLines() {
		return lines;
	}

	/**
	 * Multiplies the size of every font by the scale.
	 */
	public Text scaleFont(double scale) {
		for (Line line : lines) {
			for (Block block : line.getBlocks()) {
				block.font = block.font.deriveFont((float) (block.font.getSize2D() * scale));
			}
		}
		return this;
	}

}
