package mfc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String, number and array helpers shared by the host client and the REST service.
 */
public class ZiZiUtils {

	/**
	 * Escapes the control characters that may not stand in JSON text; everything else, quotes
	 * included, is left as the caller built it.
	 */
	public static String cmdRespEscapeJS(String str) {
		StringBuilder out = new StringBuilder(str.length());
		for (char c : str.toCharArray()) {
			if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
			else out.append(c);
		}
		return out.toString();
	}

	/**
	 * The text between the first key and the end string after it ("" when the key is missing);
	 * without an end string the rest of the text.
	 */
	public static String extractKeyedValue(String str, String key, String end, boolean trim) {
		int start = str.indexOf(key);
		if (start < 0) return "";
		start += key.length();
		int stop = str.indexOf(end, start);
		String value = stop < 0 ? str.substring(start) : str.substring(start, stop);
		return trim ? value.trim() : value;
	}

	/**
	 * As the four-argument form; a value longer than maxLen is cut at altEnd, for a key whose
	 * value is closed by either end string (a "fh" last in its object).
	 */
	public static String extractKeyedValue(String str, String key, String end, boolean trim, int maxLen, String altEnd) {
		String value = extractKeyedValue(str, key, end, false);
		if (value.length() > maxLen && value.indexOf(altEnd) > -1)
			value = value.substring(0, value.indexOf(altEnd));
		return trim ? value.trim() : value;
	}

	/**
	 * Every text that stands between the key and the end string after it.
	 */
	public static ArrayList<String> extractKeyedValueArr(String str, String key, String end) {
		ArrayList<String> values = new ArrayList<String>();
		int start = str.indexOf(key);
		while (start > -1) {
			start += key.length();
			int stop = str.indexOf(end, start);
			if (stop < 0) break;
			values.add(str.substring(start, stop));
			start = str.indexOf(key, stop + end.length());
		}
		return values;
	}

	public static int getIntValueOrZero(String str) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The number, but never less than min; min when the text is no number.
	 */
	public static int getIntValueOrMin(String str, int min) {
		try {
			return Math.max(Integer.parseInt(str.trim()), min);
		} catch (Exception e) {
			return min;
		}
	}

	/**
	 * A real number such as 1.5E3, cut to its whole part; 0 when the text is no number.
	 */
	public static int getRealIntValueOrZero(String str) {
		try {
			return (int) Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isRealNumber(String str) {
		try {
			Double.parseDouble(str.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The elements joined by the delimiter.
	 */
	public static String getStringValue(String[] arr, String delim) {
		return getStringValue(arr, 0, arr.length, delim);
	}

	/**
	 * The first count elements run together.
	 */
	public static String getStringValue(String[] arr, int count) {
		return getStringValue(arr, 0, count, "");
	}

	/**
	 * The first count elements joined by the delimiter.
	 */
	public static String getStringValue(String[] arr, int count, String delim) {
		return getStringValue(arr, 0, count, delim);
	}

	/**
	 * The elements from index from up to, not including, index to, joined by the delimiter.
	 */
	public static String getStringValue(String[] arr, int from, int to, String delim) {
		StringBuilder out = new StringBuilder();
		for (int i = from; i < to && i < arr.length; i++) {
			if (i > from) out.append(delim);
			out.append(arr[i]);
		}
		return out.toString();
	}

	/**
	 * The delimiter put before every element.
	 */
	public static String getStringValue(String delim, String[] arr) {
		return getStringValue(delim, arr, 0, arr.length);
	}

	/**
	 * The delimiter put before every element from index from up to, not including, index to.
	 */
	public static String getStringValue(String delim, String[] arr, int from, int to) {
		StringBuilder out = new StringBuilder();
		for (int i = from; i < to && i < arr.length; i++) out.append(delim).append(arr[i]);
		return out.toString();
	}

	/**
	 * The index of the first element equal to the value, or -1.
	 */
	public static int indexOf(String[] arr, String value) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(value)) return i;
		}
		return -1;
	}

	/**
	 * The index of the first element that starts with the prefix, or -1.
	 */
	public static int indexOfStarts(String[] arr, String prefix) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null && arr[i].startsWith(prefix)) return i;
		}
		return -1;
	}

	/**
	 * The text split by the pattern, empty pieces left out.
	 */
	public static String[] splitL0LT(String str, Pattern pattern) {
		return splitL0LT(str, pattern, "");
	}

	/**
	 * The text split by the pattern, empty pieces left out, the prefix put before each piece.
	 */
	public static String[] splitL0LT(String str, Pattern pattern, String prefix) {
		List<String> pieces = new ArrayList<String>();
		for (String piece : pattern.split(str)) {
			if (!piece.isEmpty()) pieces.add(prefix + piece);
		}
		return pieces.toArray(new String[0]);
	}
}
