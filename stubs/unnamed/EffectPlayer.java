package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.briretro.LineReader;

/**
 * Stands in for the SMS billing SDK (pay by short-code SMS), a paid service that is not rebuilt.
 * It sends nothing: a purchase fails unless a test has set paid.
 * Item texts come from the .smt file named in init: UTF-8, line i = the text of shop item i (0..6).
 */
public final class EffectPlayer {

	/** Set only by tests: true makes send() succeed. */
	public static boolean paid = false;

	/** 0 idle, 1 waiting for the player to confirm the SMS. */
	public int state = 0;
	public final int failedState = 3;
	public final int successState = 4;
	public final int doneState = 5;

	private String[] descriptions;
	private int item;
	private boolean swapSoftKeys;
	private int width;
	private int height;

	public void init(MIDlet midlet, String gameIndex, String phoneName, String smcPath, String smtPath, String gameCode,
			boolean dataFlag, int feeCap, int softKeySwap, int w, int h) throws IOException {
		descriptions = LineReader.readLines("/" + smtPath);
		swapSoftKeys = softKeySwap == 1;
		width = w;
		height = h;
	}

	public void start(String gameCode) {
	}

	public boolean isExitRequested() {
		return false;
	}

	public String getDescription(int item) {
		return descriptions[item];
	}

	public void prepare(int item, int mode) {
		this.item = item;
		state = 1;
	}

	public boolean send() {
		state = paid ? successState : failedState;
		return paid;
	}

	public void retry() {
		send();
	}

	public void cancel() {
		state = 0;
	}

	public void paint(Graphics g) {
		String text;
		String ok = "\u786e\u5b9a";
		String back = "\u8fd4\u56de";
		if (state == 1) {
			text = "\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff1a" + descriptions[item];
		} else if (state == failedState) {
			text = "\u53d1\u9001\u5931\u8d25\uff0c\u91cd\u8bd5\uff1f";
			ok = "\u91cd\u8bd5";
		} else {
			text = "\u8d2d\u4e70\u6210\u529f\uff01";
			back = "";
		}
		Font font = g.getFont();
		g.setColor(0xFFFFFF);
		g.fillRect(10, height / 4, width - 20, height / 2);
		g.setColor(0);
		g.drawRect(10, height / 4, width - 20, height / 2);
		// wrap the text to the box, one line at a time
		int y = height / 4 + 4;
		int start = 0;
		for (int end = 1; end <= text.length(); end++) {
			if (end == text.length() || font.substringWidth(text, start, end + 1 - start) > width - 28) {
				g.drawString(text.substring(start, end), 14, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
				start = end;
			}
		}
		g.drawString(swapSoftKeys ? back : ok, 6, height - 5, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(swapSoftKeys ? ok : back, width - 6, height - 5, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
