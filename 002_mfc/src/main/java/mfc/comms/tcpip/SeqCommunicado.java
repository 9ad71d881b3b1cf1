/*
 * Sends a list of commands in order: run handles cmdsStr[0] like Communicado, with the optional
 * token and retries, then sends each later entry once with the auth prefix, stopping when zzalive
 * is cleared. oneShots chooses a fresh connection per command or one shared connection, which is
 * closed at the end either way.
 */
package mfc.comms.tcpip;

import mfc.MFCapp;
import mfc.control.objects.UserAuth;
import mfc.control.objects.WebAgentRequest;

public class SeqCommunicado extends Communicado {

	public String[] cmdsStr;
	private boolean oneShots;

	public SeqCommunicado(MFCapp mfcApp, String host, int port, UserAuth userauth, String[] cmdsStr, boolean retry,
					    boolean tryTarget, int retryLimit, boolean oneShots, WebAgentRequest webagtreq) {
		// cmdsStr must hold at least one entry.
		super(mfcApp, host, port, userauth, cmdsStr[0], retry, tryTarget, retryLimit, webagtreq);
		this.cmdsStr = cmdsStr;
		this.oneShots = oneShots;
	}

	@Override
	public void run() {
		if(userauth.getAuthState() != UserAuth.STATE_PASSWORD) ziziPrimTransaction(oneShots, oneShots);
		else {
			ziziTokenTransaction(oneShots, oneShots);
			ziziPrimTransaction(oneShots, oneShots);
		}
		ziziSeqTransaction();
		ziziSocketClose();
	}

	private void ziziSeqTransaction() {
		if((cmdsStr != null) && (cmdsStr.length > 1)) {
			for(int i = 1; i < cmdsStr.length; i++) {
				if(!ziziAliveControl()) break;
				cmdStr = userauth.getAuthData().concat(cmdsStr[i]);
				ziziTransaction(tryTarget, oneShots, oneShots);//new and close if oneShots
			}
		}
	}

}
