/*
 * Keeps a user's current authentication string and its kind (none, password or token). Each stored
 * string is MFCMasks.genAuthMask output with a backspace appended. setAuthPwd also prepares a
 * second password string that switchToPassData later swaps in. The public setters are
 * synchronized, so authData and authState change together.
 */
package mfc.control.objects;

import mfc.utils.MFCMasks;

public class UserAuth {
	public static final int STATE_NULL = 0;
	public static final int STATE_PASSWORD = 1;
	public static final int STATE_TOKEN = 2;
	public static final int ESCB_LENGTH = "\b".length(); // backspace terminator
	private String authData = "";
	private String passData = "";
	public String username;
	private int authState = STATE_NULL;
	
	public int getAuthState() { return authState; }
	public String getAuthData() { return authData; }
	/**
	 * Strips the backspace terminator that every setter appends; before any setter runs authData
	 * is empty, and substring(0, -1) throws.
	 */
	public String getRawAuthData() {
		return authData.substring(0, authData.length() - ESCB_LENGTH);
	}
	public synchronized void setAuthPwd(String user, String pass, String newpass) {
		username = user;
		authData = MFCMasks.genAuthMask(username, pass, newpass)+"\b";
		authState = STATE_PASSWORD;
		setPassData(newpass);
	}
	/**
	 * With an empty newpass the stored password string is the one setAuthPwd just built, so
	 * switchToPassData then leaves authData as it is.
	 */
	private void setPassData(String newpass) {
		if (!newpass.isEmpty()) {
			passData = MFCMasks.genAuthMask(username, newpass, "")+"\b";
		}
		else passData = authData;
	}
	public synchronized void switchToPassData() {
		authData = passData;
		authState = STATE_PASSWORD;
	}
	/**
	 * Masks with the username stored by the last setAuthPwd call.
	 */
	public synchronized void setAuthTok(String tok, String newpass) {
		authData = MFCMasks.genAuthMask(username, tok, newpass)+"\b";
		authState = STATE_TOKEN;
		}
	public synchronized void setAuthTok(String rawAuthData) {
		authData = rawAuthData+"\b";
		authState = STATE_TOKEN;
	}
}
