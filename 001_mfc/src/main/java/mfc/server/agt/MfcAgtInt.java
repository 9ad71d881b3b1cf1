/*
 * Declares the agent operations, each taking a request object and returning its result as a
 * String: reads, listings and info queries on files, VSAM, IMS, CICS and DB2, then commands for
 * SQL, VSAM, IMS, files, TSO and SDSF, plus logoff and destroy.
 */
package mfc.server.agt;

import mfc.json.AgtConfig;
import mfc.json.FileRequest;
import mfc.json.ImsRequest;
import mfc.json.Pipe;
import mfc.json.SdsfRequest;
import mfc.json.ServiceRequest;
import mfc.json.SqlRequest;
import mfc.json.TsoRequest;
import mfc.json.VsamRequest;
import mfc.json.ZdataRequest;

public interface MfcAgtInt {
	  public String config(AgtConfig config);

	public String fileRead(ZdataRequest req);
	public String vsamRead(ZdataRequest req); 
	public String imsRead(ZdataRequest req);
	public String db2Read(ZdataRequest req);
	/**
	 * Overload that reads DB2 data from a Pipe request rather than a ZdataRequest.
	 */
	public String db2Read(Pipe req);
	
	public String fileList(ZdataRequest req); 
	public String vsamInfo(ZdataRequest req);
	public String imsList(ZdataRequest req);
	public String cicsInfo(ZdataRequest req);
	public String db2List(ZdataRequest req);
	
	public String db2Sql(SqlRequest req);
	public String vsamCmd(VsamRequest req);
	public String imsCmd(ImsRequest req);
	public String fileCmd(FileRequest req);
		
	public String tsoCmd(TsoRequest req);	
	public String zziCmd(TsoRequest req);
	public String sdsfCmd(SdsfRequest req);

	public String logoff(ServiceRequest req);
	
	public void destroy();
}
