/*
 * Splits a string into tokens. Each character pinyin4j can read becomes its own PINYIN token,
 * holding its first reading in upper case with no tone and with v written for ü. Each run of other
 * characters becomes one UNKNOWN token whose pinyin equals its text. A single shared instance
 * holds the output format, and conversion is synchronized on it.
 */
package unnamed;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;

/**
 * 汉字转拼音：把字符串切成词元，每个汉字一个词元（带拼音），连续的非汉字合成一个词元（保留原文）。
 */
public final class PinyinEngine {
	private static final PinyinEngine INSTANCE = new PinyinEngine();

	/** 词元 */
	public static class Token {
		/** 汉字 */
		public static final int PINYIN = 1;
		/** 非汉字，保留原文 */
		public static final int UNKNOWN = 2;

		public int type;
		public String text;
		public String pinyin;

		public Token() {
		}

		public Token(int type, String text, String pinyin) {
			this.type = type;
			this.text = text;
			this.pinyin = pinyin;
		}
	}

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private PinyinEngine() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static PinyinEngine getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the tokens of input in order; empty for null or "".
	 */
	public synchronized ArrayList<Token> toPinyinTokens(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null || input.length() == 0) {
			return tokens;
		}
		StringBuilder other = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			String[] readings = null;
			try {
				// A character with several readings keeps only the first one; characters pinyin4j
				// cannot read give null and join the pending run.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				FileLogger.warnWithThrowable(e, "pinyin");
			}
			if (readings != null && readings.length > 0) {
				// The pending run is flushed before the character's token, so order is kept;
				// "ab中c" gives "ab", "中", "c".
				if (other.length() > 0) {
					tokens.add(new Token(Token.UNKNOWN, other.toString(), other.toString()));
					other.setLength(0);
				}
				tokens.add(new Token(Token.PINYIN, String.valueOf(c), readings[0]));
			} else {
				other.append(c);
			}
		}
		// Flushes a trailing run that no readable character ended.
		if (other.length() > 0) {
			tokens.add(new Token(Token.UNKNOWN, other.toString(), other.toString()));
		}
		return tokens;
	}
}
