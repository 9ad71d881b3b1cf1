/*
 * Exposes SDSF operations over REST under /sdsf: a config endpoint and a command endpoint, each
 * paired with an OPTIONS handler for browser CORS preflight. Config either goes into the static
 * AgtConfigs store when no MfcAgt instance exists yet, or goes to the running agent. Commands are
 * forwarded to MfcAgt.getInst().sdsfCmd. Every reply is HTTP 200, with the outcome in the JSON
 * "rc" field, so callers must read rc rather than the status line.
 */
package mfc.restws;

import javax.ws.rs.Consumes;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import mfc.json.AgtConfig;
import mfc.json.SdsfRequest;
import mfc.server.agt.AgtConfigs;
import mfc.server.agt.MfcAgt;

@Path("/sdsf")
public class SdsfService {

  public SdsfService() {
	  // Supports SDSF requests.
  }
  
  @OPTIONS
  @Path("/config/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response optionsConfig() {
     // Allowing the Content-Type header is what lets a browser follow this preflight with a JSON
     // POST from any origin.
     return Response.ok().header("Access-Control-Allow-Origin", "*")
             .header("Access-Control-Allow-Headers", "Content-Type")
             .build();
   }

  @POST
  @Path("/config/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response config(AgtConfig config, @Context HttpHeaders headers) {
    String responseText;
    if (AgtConfigs.isReqObjNull(config)) {
      // The config fragment is spliced in after the message array, so the body is only valid JSON
      // if toJsonString yields bare members without enclosing braces.
      responseText = "{ \"rc\" : 200, \"message\" : [ \"Config info requested.\" ], " + AgtConfigs.toJsonString() + "}";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    if (MfcAgt.isInstObjNull()) {
      // No agent is started here; the config is only stored in AgtConfigs.
      AgtConfigs.setConfig(config);
      responseText = "{ \"rc\" : 200, \"message\" : [ \"Config set.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    responseText = MfcAgt.getInst().config(config);
    return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
  }
  
  @OPTIONS
  @Path("/cmd/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response optionsCmd() {
     return Response.ok().header("Access-Control-Allow-Origin", "*")
             .header("Access-Control-Allow-Headers", "Content-Type")
             .build();
   }

  @POST
  @Path("/cmd/")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response cmd(SdsfRequest request, @Context HttpHeaders headers) {
    String responseText;
    // The command is refused only when neither an agent instance nor stored configs exist. Once
    // config has stored settings, the call proceeds to getInst.
    if (MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()) {
      responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
      return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
    }
    responseText = MfcAgt.getInst().sdsfCmd(request);
    return Response.ok(responseText).header("Access-Control-Allow-Origin", "*").build();
  }
  
}
