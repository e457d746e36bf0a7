package com.briretro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads a UTF-8 text resource as lines: entry i is line i, without CR, BOM or line end.
 */
public final class LineReader {

	public static String[] readLines(String path) throws IOException {
		InputStreamReader reader = new InputStreamReader(LineReader.class.getResourceAsStream(path), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (c != '\r' && c != 0xFEFF) {
				line.append((char) c);
			}
		}
		reader.close();
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
