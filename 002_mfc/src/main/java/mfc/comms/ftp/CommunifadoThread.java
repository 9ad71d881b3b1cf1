/*
 * Runs a single FTP command against a shared Communifado on its own thread, chosen by the command
 * code given to the constructor. Each transfer command first polls up to 19 times at 500 ms for
 * the session to come up and then proceeds whatever the state; connect-then-login logs in only if
 * the connect succeeded. The heartbeat command loops sending NOOPs, sleeping zzidletime between
 * them, until zzdeath stops it.
 */
package mfc.comms.ftp;

import mfc.control.objects.WebAgentRequest;

public class CommunifadoThread extends Thread {

  public static final int CMD_FTP_CONNECT = 1;
  public static final int CMD_FTP_LOGIN = 2;
  public static final int CMD_FTP_CONNECT_LOGIN = 12;
  public static final int CMD_FTP_GET_API = 44;
  public static final int CMD_FTP_GET_JSON_API = 444;
  public static final int CMD_FTP_PUT_API = 55;
  public static final int CMD_FTP_CLOSE = 999;
  public static final int CMD_FTP_HEARTBEAT = 9999;
  
  private Communifado communifado;
  private WebAgentRequest webagtreq;
  private boolean alive = true;
  private int command;
  /**
   * hostdir2 is the local file for get and put; args is the header for get, the SITE arguments for
   * put and the format tokens for the in-memory get.
   */
  private String host, username, password, hostdir, hostdir2, args;
  /**
   * Passed to the transfer methods as the binary-mode flag.
   */
  private boolean boolarg;
  
  public CommunifadoThread(Communifado communifado, int command, 
      String host, String username, String password,
      String hostdir, String hostdir2, 
      String args, boolean boolarg, WebAgentRequest webagtreq) {
	super("CommunifadoThread");          
	this.communifado = communifado;
	this.command = command;
	this.host = host;
	this.username = username;
	this.password = password;
	this.hostdir = hostdir;
	this.hostdir2 = hostdir2;
	this.args = args;
	this.boolarg = boolarg;
	this.webagtreq = webagtreq;
  }

  /**
   * Clearing alive ends the heartbeat loop, and interrupt cuts the current sleep short so the loop
   * rechecks the flag at once instead of waiting a full interval.
   */
  public void zzdeath() {
    alive = false;
    try {this.interrupt();} catch (Exception e) {}
  }

  public void run() {
	  if (command == CMD_FTP_CONNECT) {
		  communifado.ziziFtpConn(host);
	  } else if (command == CMD_FTP_LOGIN) {
		  communifado.ziziFtpLogin(username, password);
	  } else if (command == CMD_FTP_GET_API) {
		  int count = 0;
		  // The wait ends as soon as either flag is set, so a transfer can start after a connect
		  // even before the login has finished.
		  while(++count < 20 && !communifado.zzconn && !communifado.zzlogin){
			  System.out.println("...");
			  try {sleep(500);} catch (Exception e) {}
		  }
	      communifado.ziziFtpGetAPI(hostdir, hostdir2, args, boolarg, webagtreq);
	  } else if (command == CMD_FTP_GET_JSON_API) {
		  int count = 0;
		  while(++count < 20 && !communifado.zzconn && !communifado.zzlogin){
			  System.out.println("...");
			  try {sleep(500);} catch (Exception e) {}
		  }
	      communifado.ziziFtpGetJsonAPI(hostdir, args, boolarg, webagtreq);
	  } else if (command == CMD_FTP_PUT_API) {
		  int count = 0;
		  while(++count < 20 && !communifado.zzconn && !communifado.zzlogin){
			  System.out.println("...");
			  try {sleep(500);} catch (Exception e) {}
		  }
		  communifado.ziziFtpPutAPI(hostdir, hostdir2, args, boolarg, webagtreq);
	  } else if (command == CMD_FTP_CONNECT_LOGIN) {
		  communifado.ziziFtpConn(host);
		  if (communifado.zzconn) {
		    communifado.ziziFtpLogin(username, password);
		  }
	  } else if (command == CMD_FTP_CLOSE) {
		  communifado.ziziFtpClose();
	  } else if (command == CMD_FTP_HEARTBEAT) {
	    System.out.println("Entering HB");
	    while (alive) {
		    if (communifado.zzconn) {
			    // The NOOP keeps the server's inactivity timer from expiring; once a failed NOOP
			    // closes the session, only the status line keeps printing.
			    communifado.ziziFtpNoop();
		    }
		    System.out.println("HB - conn - " + communifado.zzconn);
	        try {sleep(communifado.zzidletime);} catch (Exception e) {}
	     }
	    System.out.println("Exiting HB");
	  }
	  return;
  }
}
