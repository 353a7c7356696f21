package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's texts. A text file (.loc) is UTF-8 with one text a line, the line number being the
 * text's index; "\n" in a line stands for a line break. /lang.loc lists the languages, one
 * "code=name" line each, and the first of them gives the texts used until another is chosen.
 */
public class Strings {

	public static String[] texts = new String[0];
	public static String[][] locales = new String[0][];

	/**
	 * Reads the language list, then the texts of its first language.
	 */
	public static void load(InputStream is) {
		String[] lines = readLines(is);
		if (lines == null) {
			return;
		}

		Vector found = new Vector();
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0) {
				found.addElement(new String[]{lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim()});
			}
		}

		locales = new String[found.size()][];
		found.copyInto(locales);
		if (locales.length > 0) {
			loadTexts(Strings.class.getResourceAsStream("/" + locales[0][0] + ".loc"));
		}
	}

	/**
	 * False where the text file is missing; otherwise its texts become the current ones.
	 */
	public static boolean loadTexts(InputStream is) {
		String[] lines = readLines(is);
		if (lines == null) {
			return false;
		}

		for (int i = 0; i < lines.length; i++) {
			lines[i] = unescape(lines[i]);
		}
		texts = lines;
		return true;
	}

	private static String[] readLines(InputStream is) {
		if (is == null) {
			return null;
		}

		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int ch;
			while ((ch = reader.read()) != -1) {
				if (ch == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (ch != '\r' && ch != 0xFEFF) {
					line.append((char) ch);
				}
			}
			if (line.length() > 0) {
				lines.addElement(line.toString());
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String unescape(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(++i);
				out.append(next == 'n' ? '\n' : next);
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
}
