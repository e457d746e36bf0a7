package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stands in for Nokia's DirectGraphics: draws a whole image turned and flipped with MIDP 2.0's drawRegion.
 */
public class DirectGraphics {

	// Nokia turns counter-clockwise by 0, 90, 180 or 270 degrees; MIDP turns clockwise.
	private static final int[] TURNED = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
	// Nokia turns first and flips after; the same as MIDP's mirror first, then the same angle clockwise.
	private static final int[] FLIPPED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** manipulation: the angle (0, 90, 180, 270) plus 0x2000 (FLIP_HORIZONTAL) to flip it left to right. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int turn = (manipulation & 0x0FFF) / 90;
		int transform = (manipulation & 0x2000) != 0 ? FLIPPED[turn] : TURNED[turn];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
