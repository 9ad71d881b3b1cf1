/*
 * Wraps one Apache Commons Net FTPClient to connect, log in, keep the session alive and move files
 * between host paths and local files or memory, reporting each transfer outcome to the application
 * through processAPPdata tagged FTPMESSAGE or FTPJSONGET. ziziFtpConn must run before
 * ziziFtpLogin, and both before any transfer: connecting sets zzconn and the heartbeat interval,
 * and logging in switches to passive mode, sends SITE RDW and sets zzlogin. Transfers switch to
 * binary type when asked and restore ASCII afterwards on every exit path. The client, flags and
 * saved credentials are shared state, and every public method is synchronized on the instance, so
 * commands issued from separate threads run one at a time.
 */
package mfc.comms.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import mfc.MFCapp;
import mfc.comms.ByteArrayOutputStream2;
import mfc.constants.ZiZiConstants;
import mfc.control.objects.WebAgentRequest;
import mfc.utils.ZiZiUtils;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.Util;

public class Communifado {

	
	/**
	 * Argument of the SITE command sent right after each successful login.
	 */
	private static final String SITE_RDW = "RDW";
	
	private static final String SITE_DATASETINFO = "FILETYPE=SEQ RECFM=FB LRECL=90 BLKSIZE=9000";
	/**
	 * Prefix of the STAT reply line whose value, read up to the next CRLF, gives the server
	 * inactivity timer in seconds.
	 */
	private static final String TARGET_INACTIVITY = "211-Inactivity timer is set to ";
    private MFCapp mfcApp;
    private FTPClient ftp = null;
	/**
	 * Public flags polled by CommunifadoThread to decide whether to wait, log in or send
	 * heartbeats; ziziFtpClose clears both.
	 */
	public boolean zzconn = false;
	public boolean zzlogin = false;
	/**
	 * Remembered by ziziFtpConn and ziziFtpLogin so that ziziFtpGetJsonAPI can rebuild the session
	 * after a failed transfer.
	 */
	public String hst, usr, pwd;
	/**
	 * Heartbeat sleep in milliseconds; keeps this 60000 default until a successful connect
	 * recomputes it, and falls back to it if parsing fails.
	 */
	public int zzidletime = 60000;

	
	public Communifado(MFCapp mfcApp) {
		super(); 
		this.mfcApp = mfcApp;
	}

	
	public synchronized void ziziFtpConn(String host) {
		hst = host;
    Integer ftpPort = mfcApp.ftpPort;
  	ftp = new FTPClient();
		try {
	    // The default-port constant selects the one-argument connect, so the client uses its own
	    // default port; messages then report ftp.getDefaultPort() rather than the configured
	    // value.
	    if (ftpPort==ZiZiConstants.FTP_DEFAULT_PORT_INT)
	      ftp.connect(host);
	    else
	      ftp.connect(host,ftpPort);
		  // connect throws on socket errors, but a server that answers with a negative greeting
		  // does not, so the reply code is checked as well.
		  boolean success = FTPReply.isPositiveCompletion(ftp.getReplyCode());
		  if (!success) {
		    System.out.println(MFCapp.zzres.getString(
          "FTP_FAILED_TO_CONNECT", host, ftpPort==ZiZiConstants.FTP_DEFAULT_PORT_INT?ftp.getDefaultPort():ftpPort, ftp.getReplyString()));
        ziziFtpClose();
		  } else {
			  ziziFtpIdleInit();
		    System.out.println(MFCapp.zzres.getString("FTP_CONNECTED", host));
	  	  zzconn = true;
		  }
	  } catch (Exception e) {
  	  System.out.println(MFCapp.zzres.getString("FTP_CONN_EXCEPTION", host,
        ftpPort==ZiZiConstants.FTP_DEFAULT_PORT_INT?ftp.getDefaultPort():ftpPort, e.toString()));
      ziziFtpClose();
    }
	}


	public synchronized void ziziFtpLogin(String username, String password) {
		usr = username;
		pwd = password;
		try {
		  boolean success = ftp.login(username, password);
		  String statusmsg = ftp.getReplyString();
		  // A rejected login only prints the server reply: zzlogin stays false and the connection
		  // stays open.
		  if (!success){
		    System.out.println(statusmsg);
		  } else {
        ftp.enterLocalPassiveMode();
        ziziFtpSite(SITE_RDW);
		    System.out.println(MFCapp.zzres.getString(
            "FTP_USERLOGGED_IN", username, ftp.getRemoteAddress()));
		    zzlogin = true;
		  }
		} catch (Exception e) {
		  System.out.println(MFCapp.zzres.getString(
          "FTP_LOGIN_EXCEPTION", ftp != null ? ftp.getRemoteAddress() : hst, e.toString()));
		  ziziFtpClose();
		}
	}


	/**
	 * A failed NOOP closes the session, which clears zzconn so the heartbeat loop stops sending
	 * further NOOPs.
	 */
	public synchronized void ziziFtpNoop() {
		try {
			if (ftp != null) {
				ftp.sendNoOp();
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			ziziFtpClose();
		}
	}


	public synchronized void ziziFtpGetAPI(String hostdir, String localfile,
			String header, boolean binfile, WebAgentRequest webagtreq) {
	  long startms = System.currentTimeMillis();
    InputStream inStream = null;
    OutputStream outStream = null;
    if (binfile){
      ziziFtpSetFileType(FTPClient.BINARY_FILE_TYPE);
    } 
    try {
      // retrieveFileStream returns null when the server refuses the transfer; that reply becomes
      // the message, and ASCII type is restored here because this return skips the reset at the
      // end.
      if ((inStream = ftp.retrieveFileStream(hostdir))==null) {
        String[] cmdData = { "FTPMESSAGE" };
        String[] outData = { 
            "FTP "+hostdir+" to "+localfile+".  "+ftp.getReplyString().replace('\r', ' ').replace('\n', ' '),
            cmdData[0] };
        mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
        if (binfile) ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
        return;
      } else {
    	outStream = new FileOutputStream(localfile);
        // The header goes in first as one CRLF-terminated line, ahead of the file bytes.
        if (!header.isEmpty())
          outStream.write((header+"\r\n").getBytes()); 
        int HVT_BUFFER = 102400;
        byte HVT_inByteData[] = new byte[HVT_BUFFER];
        int HVT_lengthIn;
        while ((HVT_lengthIn = inStream.read(HVT_inByteData)) > 0) {
          outStream.write(HVT_inByteData, 0, HVT_lengthIn);
        }
        outStream.flush();
      	if (inStream != null) try{inStream.close();}catch(Exception e2){}
        if (outStream != null) try{outStream.close();}catch(Exception e2){}
        // Closing the data stream first and then calling completePendingCommand reads the final
        // transfer reply; without it, the next command on the control connection would get this
        // stale reply.
        ftp.completePendingCommand();
        
        String respmessage;
        // Any reply containing "Transfer complete" is shortened to a fixed text; other replies are
        // passed on with CR and LF turned into spaces.
        if (ftp.getReplyString().indexOf("Transfer complete") > -1) {
        	respmessage = "TRANSFER COMPLETE";
        } else {
        	respmessage = ftp.getReplyString().replace('\r', ' ').replace('\n', ' ');
        }
        
        String[] cmdData = { "FTPMESSAGE" };
        String[] outData = { respmessage+". Elapsed time = "+(System.currentTimeMillis()-startms)+" ms",
            cmdData[0] };
        mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      }
    } catch (Exception e) {
      String[] cmdData = { "FTPMESSAGE" };
      String[] outData = { 
          "FTP "+hostdir+" to "+localfile+".  FTP get exception : "+e.toString(),
          cmdData[0] };
      mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      if (inStream != null) try{inStream.close();}catch(Exception e2){}
      if (outStream != null) try{outStream.close();}catch(Exception e2){}
      // completePendingCommand is attempted only if the data stream had opened, because only then
      // is a transfer reply pending.
      if (inStream != null) try{ftp.completePendingCommand();}catch(Exception e2){}
    }
    if (binfile)
      ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
	}
  
  
  /**
   * Buffers the whole file in memory. The args tokens pick the format: <TOHEXSTR> (binary only),
   * then <LOB>, else toTrimmedString. <TRIMRDW> skips a leading 4-byte word.
   */
  public synchronized void ziziFtpGetJsonAPI(String hostdir, String args, boolean binfile, WebAgentRequest webagtreq) {
	InputStream inStream = null;
    ByteArrayOutputStream2 outStream = null;
    if (binfile){
      ziziFtpSetFileType(FTPClient.BINARY_FILE_TYPE);
    } 
    try {
      // Same null-stream refusal handling as ziziFtpGetAPI, but only the raw server reply is
      // reported.
      if ((inStream = ftp.retrieveFileStream(hostdir))==null) {
        String[] cmdData = { "FTPMESSAGE" };
        String[] outData = { 
            ftp.getReplyString().replace('\r', ' ').replace('\n', ' '),
            cmdData[0] };
        mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
        if (binfile) ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
        return;
      } else {
    	  // The whole file accumulates in memory, which is why OutOfMemoryError is caught
    	  // separately below.
    	  outStream = new ByteArrayOutputStream2();
        int HVT_BUFFER = 102400;
        byte HVT_inByteData[] = new byte[HVT_BUFFER];
        int HVT_lengthIn;
        while ((HVT_lengthIn = inStream.read(HVT_inByteData)) > 0) {
          outStream.write(HVT_inByteData, 0, HVT_lengthIn);
        }
        outStream.flush();
        
        String[] cmdData = { "FTPJSONGET" };
        String[] outData = new String[2];
        outData[1] = cmdData[0];
        if (binfile && args.contains("<TOHEXSTR>"))
          outData[0] = outStream.toHexString(args.contains("<TRIMRDW>"));
        else if (args.contains("<LOB>"))
          outData[0] = outStream.toString(args.contains("<TRIMRDW>"));
        else
          outData[0] = outStream.toTrimmedString();
        // The result is delivered before the streams close and before completePendingCommand reads
        // the transfer reply.
        mfcApp.processAPPdata(webagtreq, outData, cmdData);
      	if (inStream != null) try{inStream.close();}catch(Exception e2){}
        if (outStream != null) try{outStream.close();}catch(Exception e2){}
        ftp.completePendingCommand();
      }
    } catch (OutOfMemoryError oome) {
      String[] cmdData = { "FTPMESSAGE" };
      String[] outData = { 
          "Data transfer exception : "+oome.toString(),
          "API call response data is too large for your application server allocated memory (Java heap space).",
          "Working with huge data objects in memory is not recommended.",
          "Resolution; use out.target option to transfer response data to a file; or; use multiple calls with filter option to manage the response data size.",
          cmdData[0] };
      mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      if (inStream != null) try{inStream.close();}catch(Exception e2){}
      if (outStream != null) try{outStream.close();}catch(Exception e2){}
      // After a failure the session is torn down and rebuilt from hst, usr and pwd; Java monitors
      // are reentrant, so these synchronized calls work from inside this synchronized method.
      ziziFtpClose();
      ziziFtpConn(hst);
      ziziFtpLogin(usr, pwd);
    } catch (Exception e) {
      String[] cmdData = { "FTPMESSAGE" };
      String[] outData = { 
          "Data transfer exception : "+e.toString(),
          cmdData[0] };
      mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      if (inStream != null) try{inStream.close();}catch(Exception e2){}
      if (outStream != null) try{outStream.close();}catch(Exception e2){}
      ziziFtpClose();
      ziziFtpConn(hst);
      ziziFtpLogin(usr, pwd);
    }
    if (binfile) {
      ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
    }
	}

	public synchronized void ziziFtpPutAPI(String hostdir, String localfile,
      String siteargs, boolean binfile, WebAgentRequest webagtreq) {
    long startms = System.currentTimeMillis();
    InputStream inStream = null;
    OutputStream outStream = null;
    // The caller's SITE arguments are sent before the type switch and the STOR command, so the
    // server applies them to this upload.
    if (!siteargs.isEmpty())
      ziziFtpSite(siteargs);
    if (binfile){
      ziziFtpSetFileType(FTPClient.BINARY_FILE_TYPE);
    } 
    try {
      // storeFileStream returns null when the server refuses the upload; that reply is reported
      // and the method returns.
      if ((outStream = ftp.storeFileStream(hostdir))==null) {
        String[] cmdData = { "FTPMESSAGE" };
        String[] outData = { 
            "FTP "+localfile+" to "+hostdir+".  "+ftp.getReplyString().replace('\r', ' ').replace('\n', ' '),
            cmdData[0] };
        mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
        if (binfile) ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
        return;
      } else {
    	inStream = new FileInputStream(localfile);
				// copyStream copies until the local file ends and returns the byte count that is
				// reported in the message.
				long totalRead = Util.copyStream(inStream, outStream);
      	if (inStream != null) try{inStream.close();}catch(Exception e2){}
        if (outStream != null) try{outStream.close();}catch(Exception e2){}
        ftp.completePendingCommand();

        String respmessage;
      if (ftp.getReplyString().indexOf("Transfer complete") > -1) {
      	respmessage = "TRANSFER COMPLETE";
      } else {
      	respmessage = ftp.getReplyString().replace('\r', ' ').replace('\n', ' ');
      }
        
        String[] cmdData = { "FTPMESSAGE" };
        String[] outData = { respmessage+". Total transferred = "+totalRead+" bytes. Elapsed time = "+(System.currentTimeMillis()-startms)+" ms",
            cmdData[0] };
        mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      }
    } catch (Exception e) {
      String[] cmdData = { "FTPMESSAGE" };
      String[] outData = { 
          "FTP "+localfile+" to "+hostdir+".  FTP put exception : "+e.toString(),
          cmdData[0] };
      mfcApp.processAPPdata(webagtreq, outData, cmdData);        	
      if (inStream != null) try{inStream.close();}catch(Exception e2){}
      if (outStream != null) try{outStream.close();}catch(Exception e2){}
      // As in the get path, completePendingCommand is only tried once the data stream had been
      // opened.
      if (outStream != null) try{ftp.completePendingCommand();}catch(Exception e2){}
    }
	if (binfile)
	      ziziFtpSetFileType(FTPClient.ASCII_FILE_TYPE);
	}

	
	public synchronized void ziziFtpSite(String args) {
		try {
			// The server reply is printed whether it accepted the command or not; callers get no
			// result.
			ftp.sendSiteCommand(args);
			System.out.println("SITE "+args+".  "+ftp.getReplyString());
		} catch (Exception e) {
			System.out.println("SITE "+args+".  FTP site command exception : "+e.toString());
		}		
	}


	/**
	 * Returns true only if the server accepted the TYPE change; the transfer methods ignore the
	 * result.
	 */
	public synchronized boolean ziziFtpSetFileType(int fileType) {
		try {
		  if (ftp.setFileType(fileType))
		    return true;
      System.out.println("FTP set file type error : "+ftp.getReplyString());
		  return false;
		} catch (Exception e) {
      System.out.println("FTP set file type exception : "+e.toString());
		  return false;
		}
	}	


	public synchronized void ziziFtpClose() {
		if (ftp!=null) {
			try {
				// logout and disconnect each swallow their own failure, so a dead connection is
				// still dropped and ftp is set to null.
				ftp.logout();
			} catch (Exception e) {}
			try {
				ftp.disconnect();
			} catch (Exception e) {}	
			ftp = null;
		}
		zzlogin = false;
		zzconn = false;
	}

	// Heartbeat interval: 80% of the server's inactivity timer (at least 75 s), in ms
	private void ziziFtpIdleInit() {
		try {
			// For example, a status reporting 300 gives 300 * 800 = 240000 ms between heartbeats.
			zzidletime = ZiZiUtils.getIntValueOrMin(
					ZiZiUtils.extractKeyedValue(ftp.getStatus(), TARGET_INACTIVITY, "\r\n", true), 75
					) * 800;
		} catch (Exception e) {
			zzidletime = 60000;
		}
	}
	
	
}
