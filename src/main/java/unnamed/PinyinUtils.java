/*
 * Converts text to upper-case pinyin using the PinyinEngine's tokens. toPinyinString then keeps
 * only the first letter of each character's conversion to form initials.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Locale;

public final class PinyinUtils {

	public static String toPinyin(String data) {
		ArrayList<PinyinEngine.Token> pinyinTokens = 
				PinyinEngine.getInstance().toPinyinTokens(data);
		StringBuilder pyBuilder = new StringBuilder();
		if (pinyinTokens.size() > 0) {
			for (PinyinEngine.Token token : pinyinTokens) {
				// Type-2 tokens are appended as their original text. All other tokens contribute
				// their pinyin.
				if (2 == token.type) {
					pyBuilder.append(token.text);
				} else {
					pyBuilder.append(token.pinyin);
				}
			}
		}
		return pyBuilder.toString().toUpperCase(Locale.getDefault());
	}

	/**
	 * Converts one character at a time. For example, characters read as ZHANG and SAN give "ZS".
	 * Characters that convert to an empty string add nothing.
	 */
	public static String toPinyinString(final String str) {
		String alfabet = "";
		for (int i = 0; i < str.length(); i++) {
			String character = str.substring(i, i + 1);
			String py = toPinyin(character);
			if (py != null) {
				if (py.length() > 0)
					alfabet = alfabet + py.charAt(0);
			} else {
				alfabet += character;
			}
		}
		return alfabet.toUpperCase(Locale.getDefault());
	}
}
