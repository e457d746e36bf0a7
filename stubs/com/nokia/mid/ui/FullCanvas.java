package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stands in for Nokia's FullCanvas: a MIDP 2.0 Canvas in full-screen mode, so the soft keys
 * reach keyPressed as plain key codes (MicroEmulator: -6 left, -7 right, -5 select).
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
