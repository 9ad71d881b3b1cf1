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
import mfc.json.FileRequest;
import mfc.json.ZdataRequest;
import mfc.server.agt.AgtConfigs;
import mfc.server.agt.MfcAgt;

@Path("/file")
public class FileService {

    /**
     * CORS preflight for config.
     * 
     * @return Response
     */
    @OPTIONS
    @Path("/config/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response optionsConfig() {
            return Response.ok()
                    .header("Access-Control-Allow-Origin", "*")
                    .header("Access-Control-Allow-Headers", "Content-Type")
                    .build();
    }

    /**
     * Set Config from JSON request ( Client sends AgtConfig JSON ).
     * 
     * @param config
     * @param headers
     * @return Response
     */
    @POST
    @Path("/config/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response config(AgtConfig config, @Context HttpHeaders headers) {
        if(AgtConfigs.isReqObjNull(config)){ // Config info being requested, not sent
            String responseText = "{ \"rc\" : 200, \"message\" : [ \"Config info requested.\" ], " + AgtConfigs.toJsonString() + "}";
            return Response.ok(responseText)
                    .header("Access-Control-Allow-Origin", "*")
                    .build();
        }
        else if(MfcAgt.isInstObjNull()){ // Agent not started, only store the config
            AgtConfigs.setConfig(config);
            String responseText = "{ \"rc\" : 200, \"message\" : [ \"Config set.\" ] }";
            return Response.ok(responseText)
                    .header("Access-Control-Allow-Origin", "*")
                    .build();
        }

        String responseText = MfcAgt.getInst().config(config);

        return Response.ok(responseText)
                .header("Access-Control-Allow-Origin", "*")
                .build();
    }
    
    /**
     * CORS preflight for File READ.
     * 
     * @return Response
     */
    @OPTIONS
    @Path("/read/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response optionsRead() {
            return Response.ok()
                    .header("Access-Control-Allow-Origin", "*")
                    .header("Access-Control-Allow-Headers", "Content-Type")
                    .build();
    }
   
    /**
     * File READ.  Requires config has been set.  ( Client sends ZdataRequest JSON ).
     * 
     * @param request
     * @param headers
     * @return Response
     */
    @POST
    @Path("/read/")
    @Consumes(MediaType.APPLICATION_JSON)
	public Response read(ZdataRequest request, @Context HttpHeaders headers) {
        if(MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()){ // Agent not started and no config set
            String responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
            return Response.ok(responseText)
                    .header("Access-Control-Allow-Origin", "*")
                    .build();
        }
        
        String responseText = MfcAgt.getInst().fileRead(request);

        return Response.ok(responseText)
                .header("Access-Control-Allow-Origin", "*")
                .build();
	}
    
    /**
     * CORS preflight for File LIST.
     * 
     * @return Response
     */
    @OPTIONS
    @Path("/list/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response optionsList() {
            return Response.ok()
                    .header("Access-Control-Allow-Origin", "*")
                    .header("Access-Control-Allow-Headers", "Content-Type")
                    .build();
    }
    
    /**
     * FILE LIST.  Requires config has been set.  ( Client sends ZdataRequest JSON ).
     * 
     * @param request
     * @param headers
     * @return Response
     */
    @POST
    @Path("/list/")
    @Consumes(MediaType.APPLICATION_JSON)
	public Response list(ZdataRequest request, @Context HttpHeaders headers) {
        if(MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()){ // Agent not started and no config set
            String responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
            return Response.ok(responseText)
                    .header("Access-Control-Allow-Origin", "*")
                    .build();
        }

        String responseText = MfcAgt.getInst().fileList(request);

        return Response.ok(responseText)
                .header("Access-Control-Allow-Origin", "*")
                .build();
	}

    /**
     * CORS preflight for File Command.
     * 
     * @return Response
     */
    @OPTIONS
    @Path("/cmd/")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response optionsCmd() {
            return Response.ok()
                    .header("Access-Control-Allow-Origin", "*")
                    .header("Access-Control-Allow-Headers", "Content-Type")
                    .build();
    }

    /**
     * File Command.  Requires config has been set.  ( Client sends FileRequest JSON ).
     * 
     * @param request
     * @param headers
     * @return Response
     */
    @POST
    @Path("/cmd/")
    @Consumes(MediaType.APPLICATION_JSON)
	public Response cmd(FileRequest request, @Context HttpHeaders headers) {
        if(MfcAgt.isInstObjNull() && AgtConfigs.isInstObjNull()){ // Agent not started and no config set
            String responseText = "{ \"rc\" : 501, \"message\" : [ \"Config has not been set.  Set config via config function.\" ] }";
            return Response.ok(responseText)
                    .header("Access-Control-Allow-Origin", "*")
                    .build();
        }
        
        String responseText = MfcAgt.getInst().fileCmd(request);

        return Response.ok(responseText)
                .header("Access-Control-Allow-Origin", "*")
                .build();
	}
}
