/*
 * Runs one client conversation with the ZZAGENT server on its own thread and hands each reply to
 * MFCapp.processZZAGENTdata. Under password auth, run first sends GENTOKEN and then the
 * auth-prefixed main command, which can be retried. Each transaction writes a length-framed Cp1047
 * message and reads length-tagged reply blocks over a socket that is opened and closed on request.
 * When outData is set, the thread blocks after the first reply until unlockWriteData sends the
 * follow-up. Failures report CONNECTIONERROR text, clear zzalive and close the socket.
 */
package mfc.comms.tcpip;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mfc.MFCapp;
import mfc.control.objects.UserAuth;
import mfc.control.objects.WebAgentRequest;
import mfc.utils.ZiZiUtils;

public class Communicado extends Thread {

	/**
	 * Matched case-insensitively against exception messages to choose the agent-not-running text.
	 */
	private static final String TARGET_CONNREFUSED = "Connection refused: connect";
	private static final int TAG1LEN   = 9;
	/**
	 * Tags are TAG1LEN digits; a tag at or above this value flags a continuation block, and the
	 * remainder is the block length.
	 */
	private static final int TAG1FLAG  = 100000000;

	private final Lock lock = new ReentrantLock();
	private final Condition userInput = lock.newCondition();
	/**
	 * Set before the first reply is handed over and cleared only in unlockWriteData.
	 */
	private boolean userLocked;

	/**
	 * Cleared on failure or when a mode-0 reply returns false; it gates the main command and the
	 * sequence loop.
	 */
	protected boolean zzalive;
	
	protected MFCapp mfcApp;
	protected String host;
	protected int port;
	protected UserAuth userauth;
	public String cmdStr;
        protected boolean retry;
        protected boolean tryTarget;
        protected int retryLimit;
        protected WebAgentRequest webagtreq;

	protected Socket clSocket = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;

	private String outData;

	public Communicado(MFCapp mfcApp, String host, int port, UserAuth userauth, String cmdStr, boolean retry, boolean tryTarget, int retryLimit, String outData) {
		this(mfcApp, host, port, userauth, cmdStr, retry, tryTarget, retryLimit);
		this.outData = outData;
	}

	public Communicado(MFCapp mfcApp, String host, int port, UserAuth userauth, String cmdStr, boolean retry, boolean tryTarget, int retryLimit, WebAgentRequest webagtreq) {
		this(mfcApp, host, port, userauth, cmdStr, retry, tryTarget, retryLimit);
		this.webagtreq = webagtreq;
	}

	public Communicado(MFCapp mfcApp, String host, int port, UserAuth userauth, String cmdStr, boolean retry, boolean tryTarget, int retryLimit) {
		super("Communicado");
		this.zzalive = true;
		this.mfcApp = mfcApp;
		this.host = host;
		this.port = port;
		this.userauth = userauth;
		this.cmdStr = cmdStr;
                this.retry = retry;
                this.tryTarget = tryTarget;
                this.retryLimit = retryLimit;
        }

	@Override
	public void run() {
		if(userauth.getAuthState() != UserAuth.STATE_PASSWORD) ziziPrimTransaction(true, true);
		else {
			ziziTokenTransaction(true, true);
			ziziPrimTransaction(true, true);
		}
	}

	protected void ziziPrimTransaction(boolean newSocket, boolean closeSocket) {
		if(!zzalive) {
			return;
		}
		// The prefix is added once, so every retry resends the same string.
		cmdStr = userauth.getAuthData().concat(cmdStr);
		if(retry) {
			int zzcount = 0;
			do {
				try {sleep(3000);} catch(Exception e) {}
				zzcount++;
			} while(ziziTransaction((tryTarget && zzcount == retryLimit), newSocket, closeSocket) != tryTarget && zzcount < retryLimit);
		} else ziziTransaction(tryTarget, newSocket, closeSocket);
	}

	protected void ziziTokenTransaction(boolean newSocket, boolean closeSocket) {
		if(!ziziAliveControl()) return;
		// Saved and restored so the token request runs in plain mode and leaves the main command
		// untouched.
		String bakStr = cmdStr;
		String bakDat = outData;
		cmdStr = userauth.getAuthData().concat("GENTOKEN");
		outData = null;
		ziziTransaction(tryTarget, newSocket, closeSocket);
		cmdStr = bakStr;
		outData = bakDat;
	}

	protected boolean ziziAliveControl() {
		return zzalive;
	}

	protected boolean ziziTransaction(boolean showErrormsg, boolean newSocket, boolean closeSocket) {
		try {
			// A socket nulled by ziziSocketClose forces a reconnect even when newSocket is false.
			if(newSocket || clSocket == null) ziziSocketOpen();
			if(outData != null) {
				ziziSocketWrite(cmdStr);
				// Set before the handover so that an unlockWriteData call made inside
				// processZZAGENTdata is not lost.
				userLocked = true;
				mfcApp.processZZAGENTdata(lcSocketBlockRead(), 1, webagtreq, this);
				lockWaitUser();
			} else {
				ziziSocketWrite(cmdStr);
				zzalive = mfcApp.processZZAGENTdata(lcSocketBlockRead(), 0, webagtreq, this);
			}
			if(closeSocket) ziziSocketClose();
			return true;
		} catch(OutOfMemoryError oome) {
			System.out.println(oome.toString());
			mfcApp.processZZAGENTdata("CONNECTIONERROR\n"
			  +"Data transfer Out Of Memory Error."
			  +"\nAPI call response data is too large for your application server allocated memory (Java heap space)."
			  +"\n"+"MESSAGE", 0, webagtreq, this);
			if(closeSocket) ziziSocketClose();
			return true;
		} catch(Exception e) {return processException(showErrormsg, e);}
	}

	protected boolean processException(boolean showErrormsg, Exception e) {
		if(showErrormsg) {
			if((e.getMessage() != null) && (e.getMessage().equalsIgnoreCase(TARGET_CONNREFUSED))) {
				System.out.println(MFCapp.zzres.getString("ZZAGENT_NOTRUNNING_MSG1", host, port));
				mfcApp.processZZAGENTdata("CONNECTIONERROR\n"
				  +MFCapp.zzres.getString("ZZAGENT_NOTRUNNING_MSG2", host, port)
				  +"\n"+"MESSAGE", 0, webagtreq, this);
			} else {
				String alertmsg = MFCapp.zzres.getString("ZZAGENT_CONN_EXCEPTION", host, port, e.toString());
				System.out.println(alertmsg);
			        mfcApp.processZZAGENTdata("CONNECTIONERROR\n"
				  +alertmsg.replace(':', ' ') //keep ':' out of the message text
				  +"\n"+"MESSAGE", 0, webagtreq, this);
			}
		}
		// Runs whether or not a message was shown.
		zzalive = false;
		ziziSocketClose();
		return false;
	}

	protected String lcSocketBlockRead() throws Exception {
		String dataRead = new String();
		int dataTag;
		do {
			// 9 digit tag: low digits are the block length, a leading 1 flags more blocks to follow
			dataTag = ZiZiUtils.getIntValueOrZero(ziziSocketRead(TAG1LEN));
			// Example: tag 100000512 reads 512 bytes and loops again, while 000000020 reads 20
			// bytes and ends the reply.
			dataRead = dataRead.concat(ziziSocketRead(dataTag%TAG1FLAG));
		} while (dataTag/TAG1FLAG == 1);
		return dataRead;
	}

	private String ziziSocketRead(int dataLength) throws Exception {
		int lengthRead = 1;
		int charsRead = 0;
		byte[] inByteData = new byte[dataLength];

		// Ends at dataLength bytes or when read returns zero or less; after an early end of
		// stream, the unfilled tail stays zero and is still decoded.
		while((lengthRead > 0) && (charsRead < dataLength)) {
			if((lengthRead = inStream.read(inByteData, charsRead, (dataLength - charsRead))) > 0) charsRead += lengthRead;
		}

		return new String(inByteData, "Cp1047");
	}

	protected void ziziSocketWrite(String outString) throws Exception {
		// For example, "ABC" is sent as 000000003 followed by three bytes; Cp1047 is single-byte,
		// so the length in characters equals the byte count.
		outStream.write(String.format("%09d", outString.length()).getBytes("Cp1047"));
		outStream.flush();
		outStream.write(outString.getBytes("Cp1047"));
		outStream.flush();
	}

	protected void ziziSocketOpen() throws Exception {
		clSocket = new Socket(host, port);
		inStream = clSocket.getInputStream();
		outStream = clSocket.getOutputStream();
	}

	protected void ziziSocketClose() {
		if(inStream != null) try {inStream.close();} catch(Exception e) {}
		if(outStream != null) try {outStream.close();} catch(Exception e) {}
		if(clSocket != null) try {clSocket.close();} catch(Exception e) {}
		// Nulled fields signal no connection to ziziTransaction and isClosed.
		inStream = null;
		outStream = null;
		clSocket = null;
	}

	private String getWriteData() {
		// cmdStr already carries the auth prefix.
		return cmdStr+"\n"+outData;
	}

	public String getOutData() {
		return outData;
	}

	public void lockWaitUser() {
		lock.lock();
		try {
			// Re-checks userLocked after each wake; an interrupt ends the wait early.
			while(userLocked)
				userInput.await();
		} catch(Exception e) {
		} finally {
			lock.unlock();
		}
	}

	public void unlockWriteData(boolean saveOk) {
		lock.lock();
		try {
			if(saveOk) {
				// Uses the socket the waiting transaction kept open; a failure clears zzalive and
				// closes it without showing a message.
				ziziSocketWrite(getWriteData());
				mfcApp.processZZAGENTdata(lcSocketBlockRead(), 0, webagtreq, this);
			}
		} catch(Exception e) {
			processException(false, e);
		} finally {
			// Runs even on failure or when saveOk is false, releasing lockWaitUser.
			userLocked = false;
			userInput.signal();
			lock.unlock();
		}
	}

}
