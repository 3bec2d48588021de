/*
 * Reads a JSON catalogue of services and their functions from the classpath once, when an
 * AWSResource is constructed, and indexes it first by service name and then by function name.
 * After that, every lookup runs only against this in-memory index. One lookup lists the service
 * names, one maps a service's function names to payload text, and one finds a function's handler
 * string. Insertion-ordered maps keep services and functions in file order.
 */
package com.dalretec.aws;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AWSResource {
    private static final Logger logger = Logger.getLogger(AWSResource.class.getName());
    private static final String AWS_RESOURCE_FILE = "aws_resource.json";
    private static final String SERVICES = "services";
    private static final String SERVICE_NAME = "serviceName";
    private static final String FUNCTION_NAME = "functionName";

    private JSONObject resource = null;
    /**
     * Maps each service name to a map from function name to that function's JSON object. A
     * repeated name replaces the earlier value but keeps its first position, as LinkedHashMap
     * does.
     */
    private Map<String, Map<String, JSONObject>> serviceMap = new LinkedHashMap<>();

    public AWSResource() {
        loadResource();
    }

    private void loadResource() {

        InputStream awsResourceStream = getClass().getClassLoader().getResourceAsStream(AWS_RESOURCE_FILE);
        try {
            // Only IOException is caught below. Text that is not valid JSON, or that lacks
            // services, serviceName, functions or functionName, raises org.json's unchecked
            // JSONException out of the constructor.
            String jsonTxt = IOUtils.toString(awsResourceStream);
            resource = new JSONObject(jsonTxt);
            JSONArray servicesArray = resource.getJSONArray(SERVICES);
            for(int i = 0; i < servicesArray.length(); i++) {
                JSONObject aService = servicesArray.getJSONObject(i);
                String serviceName = aService.getString(SERVICE_NAME);
                JSONArray serviceFunctions = aService.getJSONArray("functions");
                Map<String, JSONObject> functionMap = new LinkedHashMap<>();
                for(int j =0; j < serviceFunctions.length(); j++) {
                   JSONObject aFunction = serviceFunctions.getJSONObject(j);
                   String functionName = aFunction.getString(FUNCTION_NAME);
                   functionMap.put(functionName, aFunction);
                }
                serviceMap.put(serviceName, functionMap);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "FAILED to read file awsResouece file. msg:" +e.getMessage());
        } finally {
            if(awsResourceStream != null) {
                try {awsResourceStream.close();} catch(IOException ioe){}
            }
        }


    }

    public List<String> getAWSServices() {
        Set<String> services = serviceMap.keySet();
        // Builds a new list on each call, in file order, so callers can change it without touching
        // the index.
        return new ArrayList<>(services);
    }

    public Map<String, String> getSupportedFunctionByService(String serviceName) {
        Map<String, JSONObject>functionsMap = serviceMap.get(serviceName);
        Map<String, String> awsFunctions = new LinkedHashMap<>();
        if(functionsMap != null) {
            Collection<JSONObject> functions = functionsMap.values();
            for(JSONObject aFunction : functions) {
                String functionName = aFunction.getString(FUNCTION_NAME);
                String functionPayload = null;
                // A string payload is used as is, and an object payload is pretty-printed with a
                // two-space indent. Anything else, such as an array, a number or JSON null, is
                // logged and mapped to null. get throws JSONException when the key is absent.
                Object payloadObj = aFunction.get("functionPayload");
                if (payloadObj instanceof String) {
                    functionPayload = (String) payloadObj;
                } else if (payloadObj instanceof JSONObject) {
                    functionPayload = ((JSONObject) payloadObj).toString(2);
                } else {
                    logger.log(Level.WARNING, "payloadObj type:" +payloadObj.getClass());
                }
                awsFunctions.put(functionName, functionPayload);
            }
        }
        return awsFunctions;

    }

    /**
     * Returns null when the service is unknown or when no function has that name. A matching
     * function with no handler key makes getString throw JSONException.
     */
    public String getHandler(String serviceName, String method) {
        Map<String, JSONObject>functionsMap = serviceMap.get(serviceName);
        if(functionsMap != null) {
            Collection<JSONObject> functions = functionsMap.values();
            for(JSONObject aFunction : functions) {
                String functionName = aFunction.getString(FUNCTION_NAME);
                if(functionName.equals(method)) {
                    return aFunction.getString("handler");
                }
            }
        }
        return null;
    }
}
