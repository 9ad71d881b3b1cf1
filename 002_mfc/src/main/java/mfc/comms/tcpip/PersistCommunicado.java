/*
 * Keeps one connection open across commands: run neither reconnects nor closes, and
 * executeInThread sends each later command from a new thread over the same socket, reconnecting
 * only if a failure closed it. close ends the connection and isClosed reports it.
 */
package mfc.comms.tcpip;

import mfc.MFCapp;
import mfc.control.objects.UserAuth;
import mfc.control.objects.WebAgentRequest;

public class PersistCommunicado extends Communicado {

	public PersistCommunicado(MFCapp mfcApp, String host, int port, UserAuth userauth, String cmdStr, boolean retry,
					    boolean tryTarget, int retryLimit, WebAgentRequest webagtreq) {
		super(mfcApp, host, port, userauth, cmdStr, retry, tryTarget, retryLimit, webagtreq);
	}

	@Override
	public void run() {
		if(userauth.getAuthState() != UserAuth.STATE_PASSWORD) ziziPrimTransaction(false, false);
		else {
			ziziTokenTransaction(false, false);
			ziziPrimTransaction(false, false);
		}
	}

	public void executeInThread(final String cstr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Locking the instance keeps two such threads from overlapping on cmdStr and the
				// streams.
				synchronized (PersistCommunicado.this) {
					cmdStr = userauth.getAuthData().concat(cstr);
					ziziTransaction(tryTarget, false, false);//no new and no close, persistent
				}
			}
		}).start();
	}

	public void close() {
		ziziSocketClose();
	}

	public boolean isClosed() {
		return (clSocket == null);
	}

}
