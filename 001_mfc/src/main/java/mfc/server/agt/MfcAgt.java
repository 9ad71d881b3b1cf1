/*
 * Keeps one shared agent: getInst creates it on first use from AgtConfigs.getConfig() through
 * newInst, which returns HostAgt.newInst when the mode contains <MFC_IA> or <ONPREM_IA> and
 * HostWsAgt.newInst otherwise, without storing it.
 */
package mfc.server.agt;

import com.fasterxml.jackson.databind.ObjectMapper;

import mfc.json.AgtConfig;

public abstract class  MfcAgt implements MfcAgtInt  {	
 private static MfcAgt mfcagt = null;
 
 public ObjectMapper objMap = new ObjectMapper();

 public static synchronized MfcAgt getInst() {
	 if (mfcagt == null) 
	   mfcagt = newInst(AgtConfigs.getConfig());
	return (mfcagt);
 }

 public static MfcAgt newInst(AgtConfig config ) {
	if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1
		|| AgtConfigs.getMode().indexOf("<ONPREM_IA>") > -1)
		return (HostAgt.newInst(config));
	else
		return (HostWsAgt.newInst(config));
 }
 
 public static boolean isInstObjNull() {
	 return(mfcagt == null);
 }
}
