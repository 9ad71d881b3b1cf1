package mfc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The credential token that goes before every agent command.
 */
public class MFCMasks {

	/**
	 * user, password (or token) and new password, joined by tabs and Base64 encoded, so that the
	 * token holds no "\b", the end mark UserAuth puts after it.
	 */
	public static String genAuthMask(String user, String password, String newPassword) {
		String joined = (user == null ? "" : user) + "\t" + (password == null ? "" : password) + "\t"
				+ (newPassword == null ? "" : newPassword);
		return Base64.getEncoder().encodeToString(joined.getBytes(StandardCharsets.UTF_8));
	}
}
