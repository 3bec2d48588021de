/*
 * Exposes Lambda operations that each take a JSON payload string and return the Lambda client's
 * result string. The constructor builds one client, optionally with a request timeout, and every
 * method delegates to it. A method first turns the payload into a typed request, using a payload
 * class's getPayload or JsonUtils for a single functionName key. It then calls the client, logs
 * the function name and result at INFO, and returns the result unchanged.
 */
package com.dalretec.aws.api.lambda;

import com.dalretec.aws.payload.lambda.CreateFunctionRequestPayload;
import com.dalretec.aws.payload.lambda.InvokeRequestPayload;
import com.dalretec.aws.payload.lambda.UpdateFunctionConfigRequest;
import com.dalretec.aws.payload.lambda.UpdateFunctionPayloadRequest;
import com.dalretec.utils.JsonUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AWSLambda {

    private static final Logger logger = Logger.getLogger(AWSLambda.class.getName());
    private static final String RESULT = " -- result:";
    private static final String PAYLOAD = "payload:";
    private static final String FUNCTION_NAME = "FunctionName:";
    /**
     * Created once in the constructor; every public method delegates to it.
     */
    private Lambda lambdaClient = null;

    public AWSLambda(String key, String secret, String region) {
        // Passes a null timeout, leaving its handling to Lambda.
        this(key, secret, region, null);
    }

    public AWSLambda(String key, String secret, String region, Integer requestTimeoutMilliSeconds) {
        this.lambdaClient = new Lambda(key, secret, region, requestTimeoutMilliSeconds);
        // The supplier form builds the log message only when INFO is enabled.
        logger.log(Level.INFO, () -> "Creating AWSLambda client ..." +
                "key=" + key +
                ", region=" + region +
                ", timeout=" + requestTimeoutMilliSeconds);
    }

    public String invokeAsync(String payload) {
        InvokeRequestPayload invokeAsyncPayload = InvokeRequestPayload.getPayload(payload);

        logger.log(Level.INFO, () -> FUNCTION_NAME + invokeAsyncPayload.getFunctionName() +
                " -- function payload:" + invokeAsyncPayload.getFunctionPayload());

        // result is read inside the logging supplier below, so it is assigned once and stays
        // effectively final.
        String result = lambdaClient.invokeAsync(invokeAsyncPayload);
        logger.log(Level.INFO, () -> FUNCTION_NAME + invokeAsyncPayload.getFunctionName() +
                ", with " + PAYLOAD + payload +
                RESULT + result);
        return result;
    }


    public String invoke(final String payload) {
        // Unlike the supplier-based logging elsewhere, this message is built even when INFO
        // logging is off.
        String msg = PAYLOAD + payload;
        logger.log(Level.INFO, msg);
        InvokeRequestPayload invokePayload = InvokeRequestPayload.getPayload(payload);
        String result = lambdaClient.invoke(invokePayload);

        logger.log(Level.INFO, () -> "Lambda invoke function:" +
                invokePayload.getFunctionName() +
                ", with " + PAYLOAD + payload +
                RESULT + result);

        return result;
    }

    public String listFunctions(String payload) {
        // The payload is only logged; listFunctions is called without any filter.
        logger.log(Level.INFO, () -> PAYLOAD + payload + ".  payload NOT REQUIRED.  Ignore payload");
        String result = lambdaClient.listFunctions();
        logger.log(Level.INFO, () -> "Result:" + result);
        return result;
    }

    public String getFunction(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);

        // Only the "functionName" key is read; other keys in the payload are ignored.
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);

        String functionName = JsonUtils.getJsonStringValue(payloadObj, "functionName");

        String functionInfo = lambdaClient.getFunction(functionName);

        logger.log(Level.INFO, () -> FUNCTION_NAME + functionName +
                RESULT + functionInfo);

        return functionInfo;

    }

    public String deleteFunction(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);

        String functionName = JsonUtils.getJsonStringValue(payloadObj, "functionName");

        String deleteFunctionResult = lambdaClient.deleteFunction(functionName);

        logger.log(Level.INFO, () -> FUNCTION_NAME + functionName + RESULT + deleteFunctionResult);
        return deleteFunctionResult;
    }

    public String createFunction(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);

        // Parsing the whole payload into a request object happens before the call, so a malformed
        // payload fails before Lambda is contacted.
        CreateFunctionRequestPayload createFunctionRequestPayload = CreateFunctionRequestPayload.getPayload(payload);
        logger.log(Level.INFO, "Ready to execute...");
        String result = lambdaClient.createFunction(createFunctionRequestPayload);

        logger.log(Level.INFO, () -> FUNCTION_NAME + createFunctionRequestPayload.getFunctionName()
                + RESULT + result);
        return result;


    }

    public String updateFunctionCode(String payload) {
        // Unlike the methods above, neither update method logs its payload or result.
        UpdateFunctionPayloadRequest updateFunctionPayloadRequest = UpdateFunctionPayloadRequest.getPayload(payload);
        return lambdaClient.updateFunctionCode(updateFunctionPayloadRequest);
    }

    public String updateFunctionConfiguration(String payload) {
        UpdateFunctionConfigRequest updateFunctionConfigRequest = UpdateFunctionConfigRequest.getPayload(payload);
        return lambdaClient.updateFunctionConfiguration(updateFunctionConfigRequest);
    }
}
