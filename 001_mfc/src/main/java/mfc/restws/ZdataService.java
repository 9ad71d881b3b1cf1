/*
 * Serves generic z/OS data requests under /zdata, routing read and list calls to DB2, IMS, VSAM,
 * file or CICS handlers on the running MfcAgt by the request's source field. Config follows the
 * same report, store or forward choice as the other services, but is refused outright once a fixed
 * time cutoff has passed. Read and list first require an agent or stored configs. Each POST has an
 * OPTIONS partner for CORS preflight, and all replies are HTTP 200 with the result in the JSON rc
 * field.
 */
package mfc.restws;

import java.util.Date;
import java.util.Locale;

import javax.ws.rs.Consumes;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import mfc.json.AgtConfig;
import mfc.json.ZdataRequest;
import mfc.server.agt.AgtConfigs;
import mfc.server.agt.MfcAgt;

@Path("/zdata")
public class ZdataService {

  public ZdataService() {
	  // Supports z/OS data requests.
  }

  @OPTIONS
  @Path("/config/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response optionsConfig() {
     return Response.ok().header("Access-Control-Allow-Origin", "*")
             .header("Access-Control-Allow-Headers", "Content-Type")
             .build();
   }

  @POST
  @Path("/config/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response config(AgtConfig config, @Context HttpHeaders headers) {
    // The current time in epoch milliseconds is compared with a fixed cutoff before any other
    // branch, so after that moment even the settings query is refused.
    Date current = new Date();
    String responseText;
    // Config requests are refused once the license end time has passed.
    if (current.getTime() > 1671886799000L) {
      responseText = "{ \"rc\" : 501, \"message\" : [ \"Your license for this service has expired. Contact Example Vendor to renew.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    if (AgtConfigs.isReqObjNull(config)) {
      // Reached only before the cutoff. An empty config object returns the current settings rather
      // than changing them.
      responseText = "{ \"rc\" : 200, \"message\" : [ \"Config info requested.\" ], " + AgtConfigs.toJsonString() + "}";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    if (MfcAgt.isInstObjNull()) {
      // With no agent yet, the settings are only stored in AgtConfigs.
      AgtConfigs.setConfig(config);
      responseText = "{ \"rc\" : 200, \"message\" : [ \"Config set.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    responseText = MfcAgt.getInst().config(config);
    return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
  }
  
  @OPTIONS
  @Path("/read/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response optionsRead() {
     return Response.ok().header("Access-Control-Allow-Origin", "*")
             .header("Access-Control-Allow-Headers", "Content-Type")
             .build();
   }

  @POST
  @Path("/read/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response read(ZdataRequest request, @Context HttpHeaders headers) {
    String responseText;
    // Refused only when neither an agent nor stored configs exist.
    if (MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()) {
      responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    // The unsupported message is set first and kept whenever no case matches. For example, a
    // missing source makes String.valueOf give "null", which matches nothing, so the reply reads
    // "null source is not supported."
    responseText = "{ \"rc\" : 501, \"message\" : [ \"" + request.source + " source is not supported.\" ] }";
    // Lowercasing with a fixed Locale.ENGLISH keeps matching independent of the server locale, so
    // "DB2" or "Db2" both reach the "db2" case. Read has no "cics" case, so such a request gets
    // the unsupported message.
    switch (String.valueOf(request.source).toLowerCase(Locale.ENGLISH)) {
      case "db2":
        responseText = MfcAgt.getInst().db2Read(request);
        break;
      case "ims":
        responseText = MfcAgt.getInst().imsRead(request);
        break;
      case "vsam":
        responseText = MfcAgt.getInst().vsamRead(request);
        break;
      case "file":
        responseText = MfcAgt.getInst().fileRead(request);
        break;
    }
    return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
  }
  
  @OPTIONS
  @Path("/list/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response optionsList() {
     return Response.ok().header("Access-Control-Allow-Origin", "*")
             .header("Access-Control-Allow-Headers", "Content-Type")
             .build();
   }

  @POST
  @Path("/list/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response list(ZdataRequest request, @Context HttpHeaders headers) {
    String responseText;
    if (MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()) {
      responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    // Same default-then-override pattern as read: an unmatched source keeps this rc 501 message.
    responseText = "{ \"rc\" : 501, \"message\" : [ \"" + request.source + " source is not supported.\" ] }";
    switch (String.valueOf(request.source).toLowerCase(Locale.ENGLISH)) {
      case "db2":
        responseText = MfcAgt.getInst().db2List(request);
        break;
      case "ims":
        responseText = MfcAgt.getInst().imsList(request);
        break;
      case "vsam":
        // For VSAM, list maps to vsamInfo, as in VsamService.
        responseText = MfcAgt.getInst().vsamInfo(request);
        break;
      case "file":
        responseText = MfcAgt.getInst().fileList(request);
        break;
	// Only list accepts "cics", dispatching to cicsInfo.
	case "cics":
	  responseText = MfcAgt.getInst().cicsInfo(request);
	  break;  
    }
    return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
  }

}
