/*
 * Wraps a single emoji character, built from a Unicode code point or a char, as a string. Equality
 * and hashing use that string alone.
 */
package unnamed;

import java.io.Serializable;

public final class Emoji implements Serializable {

	private static final long serialVersionUID = 1L;

	private Emoji() {
	}

	private String emoji;
	private char value;
	private int icon;

	public static Emoji fromCodePoint(int codePoint) {
		Emoji emoji = new Emoji();
		// Code points in the Basic Multilingual Plane fit one char. Higher ones become a two-char
		// surrogate pair.
		if (Character.charCount(codePoint) == 1) {
			emoji.emoji = String.valueOf((char) codePoint);
		}
		else {
			emoji.emoji =  new String(Character.toChars(codePoint));
		}
		return emoji;
	}

	public static Emoji fromChar(char character) {
		Emoji emoji = new Emoji();
		emoji.emoji = Character.toString(character);
		return emoji;
	}

	public final String getEmoji() {
		return emoji;
	}

	@Override
	public boolean equals(Object o) {
		// Only the string is compared. The value and icon fields play no part.
		return o instanceof Emoji && emoji.equals(((Emoji)o).emoji);
	}

	@Override
	public int hashCode() {
		return emoji.hashCode();
	}

}
