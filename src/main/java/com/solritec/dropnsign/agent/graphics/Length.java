/*
 * Stores a length in points, at 72 per inch. It converts from a unit on the way in and back to a
 * unit in getValue, using 0.3528 mm per point and 0.75 points per pixel. The single-argument
 * constructor takes points directly.
 */
package com.solritec.dropnsign.agent.graphics;

public class Length {
	
	public static enum Unit {
		millimeter, inch, pixel, point;
	}
	
	protected double value;
	
	public Length(double value) {
		this.value = value;
	}
	
	public Length(double value, Unit unit) {
		switch(unit) {
		// For example, 35.28 mm becomes 100 points.
		case millimeter:this.value = value / 0.3528;break;
		case inch:      this.value = value * 72;break;
		case pixel:     this.value = value * 0.75;break;
		default:        this.value = value;
		}
		
	}
	
	public double getValue() {
		return value;
	}
	
	public double getValue(Unit unit) {
		switch(unit) {
		case millimeter:return this.value * 0.3528;
		case inch:      return this.value / 72;
		case pixel:     return this.value / 0.75;
		default:        return this.value;
		}
	}

}
