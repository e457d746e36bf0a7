package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in for Nokia's DirectUtils: gives the DirectGraphics that draws on g.
 */
public final class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
