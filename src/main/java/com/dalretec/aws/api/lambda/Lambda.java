/*
 * Wraps an asynchronous AWS Lambda client, built from a static key, secret and region, and exposes
 * calls to invoke, list, get, create, delete and update functions, returning strings that are
 * mostly JSON text built with org.json. The constructor checks its inputs and builds the one
 * client that every later method uses. Most methods log service errors and rethrow them as
 * AWSException, carrying the HTTP status code the service reported. invokeAsync shares the
 * response and exception fields with its inner handler: it clears them, starts the call, polls
 * until the future finishes, then reads whichever field the handler set. The other methods block
 * on the client's synchronous calls and keep no state between calls.
 */
package com.dalretec.aws.api.lambda;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.lambda.AWSLambdaAsync;
import com.amazonaws.services.lambda.AWSLambdaAsyncClientBuilder;
import com.amazonaws.services.lambda.model.CreateFunctionRequest;
import com.amazonaws.services.lambda.model.CreateFunctionResult;
import com.amazonaws.services.lambda.model.DeleteFunctionRequest;
import com.amazonaws.services.lambda.model.DeleteFunctionResult;
import com.amazonaws.services.lambda.model.Environment;
import com.amazonaws.services.lambda.model.FunctionCode;
import com.amazonaws.services.lambda.model.FunctionConfiguration;
import com.amazonaws.services.lambda.model.GetFunctionRequest;
import com.amazonaws.services.lambda.model.GetFunctionResult;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;
import com.amazonaws.services.lambda.model.ListFunctionsResult;
import com.amazonaws.services.lambda.model.TracingConfig;
import com.amazonaws.services.lambda.model.UpdateFunctionCodeRequest;
import com.amazonaws.services.lambda.model.UpdateFunctionCodeResult;
import com.amazonaws.services.lambda.model.UpdateFunctionConfigurationRequest;
import com.amazonaws.services.lambda.model.UpdateFunctionConfigurationResult;
import com.amazonaws.services.lambda.model.VpcConfig;
import com.dalretec.aws.payload.lambda.CreateFunctionRequestPayload;
import com.dalretec.aws.payload.lambda.InvokeRequestPayload;
import com.dalretec.aws.payload.lambda.UpdateFunctionConfigRequest;
import com.dalretec.aws.payload.lambda.UpdateFunctionPayloadRequest;
import com.dalretec.exception.AWSException;
import com.dalretec.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lambda {
    private static final Logger logger = Logger.getLogger(Lambda.class.getName());
    /**
     * Set once by the constructor and reused by every method, including the synchronous calls this
     * async-capable client also offers.
     */
    private AWSLambdaAsync lambdaAsync = null;
    /**
     * Written by AsyncLambdaHandler.onSuccess and read by invokeAsync after its polling loop; it
     * holds only the latest call's result.
     */
    private String response = null;
    /**
     * Written by AsyncLambdaHandler.onError; when invokeAsync finds it non-null after polling, it
     * rethrows it as AWSException.
     */
    private Exception exception = null;
    /**
     * Polling interval for invokeAsync, in milliseconds.
     */
    private static final Long SLEEP_TIME = 1000L;
    /**
     * Shared prefix for the error text of invoke, getFunction, deleteFunction, createFunction and
     * both update methods, so the message reads the same whichever call failed.
     */
    private static final String MESSAGE = "FAILED to invokeResult. Msg:";
    private static final String RESULT = " -- result:";
    private static final String FUNCTION_NAME = "FunctionName:";

    /**
     * Non-static inner class, so the callbacks write straight into the enclosing instance's
     * fields; results reach invokeAsync only through those fields, not through return values.
     */
    private class AsyncLambdaHandler implements AsyncHandler<InvokeRequest, InvokeResult> {
        @Override
        public void onSuccess(InvokeRequest req, InvokeResult res) {
            // Only the result's hash code is logged here; the decoded payload is logged once it
            // has been converted to text.
            logger.log(Level.INFO, ()-> "AsyncLambdaHandler.onSuccess -- Lambda function returned: hash:" + res.hashCode());
            ByteBuffer responsePayload = res.getPayload();
            // array() returns the whole backing array, decoded as UTF-8 as invoke does.
            response = new String(responsePayload.array(), StandardCharsets.UTF_8);
            logger.log(Level.INFO, ()->"AsyncLambdaHandler.onSuccess -- Got response:" + response);
        }

        @Override
        public void onError(Exception e) {
            logger.log(Level.SEVERE, ()->"AsyncLambdaHandler.onError -- error:" + e.getMessage());
            // Kept instead of thrown, because the callback cannot throw to invokeAsync's caller;
            // invokeAsync rethrows it after the wait.
            exception = e;
        }
    }

    public Lambda(String awsKey, String awsSecret, String awsRegion) {
        // Passes a null timeout, so the client keeps the default request timeout of
        // ClientConfiguration.
        this(awsKey, awsSecret, awsRegion, null);
    }

    public Lambda(String awsKey, String awsSecret, String awsRegion, Integer requestTimeoutMilliSeconds) {
        // A null or empty key or secret is rejected with status 403 before any client is built.
        if (StringUtil.isNullOrEmpty(awsKey) || StringUtil.isNullOrEmpty(awsSecret)) {
            throw new AWSException("AWS access key or AWS secret access key is empty.", 403);
        }
        Region region = null;
        try {
            // Regions.fromName throws IllegalArgumentException for an unknown region name, which
            // is mapped to AWSException with status 400.
            region = Region.getRegion(Regions.fromName(awsRegion));
        } catch (IllegalArgumentException e) {
            throw new AWSException("AWS region specified is invalid: awsRegion=" + awsRegion, 400);
        }
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // The timeout is applied only when it is given, and it is in milliseconds; for example
        // 5000 lets each request run for five seconds.
        if (requestTimeoutMilliSeconds != null) {
            logger.log(Level.FINE, ()-> "Setting timeout " + requestTimeoutMilliSeconds);
            clientConfiguration.withRequestTimeout(requestTimeoutMilliSeconds);
        }
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsKey, awsSecret);
        // Builds the client from static credentials, so it uses the given key pair rather than any
        // credential chain in the environment.
        lambdaAsync = AWSLambdaAsyncClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(region.toString())
                .withClientConfiguration(clientConfiguration).build();
        logger.log(Level.INFO, "finished creating Lambda client");
    }

    public String invokeAsync(InvokeRequestPayload invokeAsyncPayload) {
        // The function payload must be non-null, since getBytes is called on it; it is sent as
        // UTF-8 bytes.
        InvokeRequest req = new InvokeRequest()
                .withFunctionName(invokeAsyncPayload.getFunctionName())
                .withPayload(ByteBuffer.wrap(invokeAsyncPayload.getFunctionPayload().getBytes(StandardCharsets.UTF_8)));
        // Clears what an earlier call on this instance left behind.
        response = null;
        exception = null;

        Future<InvokeResult> futureRes = null;
        try {
            // Only failures raised while the request is being submitted are caught here, and they
            // are wrapped with status 500; failures of the call itself arrive later through
            // onError.
            futureRes = lambdaAsync.invokeAsync(req, new AsyncLambdaHandler());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "FAILED to invokeAsync. Msg:" + e.getMessage());
            throw new AWSException("FAILED to invokeAsync. Msg:" + e.getMessage(), 500);
        }
        // Polls in one-second steps, so a call that finishes after 1.2 seconds is noticed at the
        // second check, about 2 seconds after it started.
        while (!futureRes.isDone() && !futureRes.isCancelled()) {
            logger.log(Level.INFO, "Start waiting for response....");
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, ()->"Thread.sleep() for Lambda function:" + invokeAsyncPayload.getFunctionName() + " was interrupted!");
                // When the thread is interrupted the method gives up waiting, sets the interrupt
                // flag again and returns null without throwing.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // A service error keeps the service's status code, for example 429 stays 429; any other
        // exception, such as a client-side timeout, is rethrown with 500.
        if (exception != null) {
            int statusCode = 500;
            if (exception instanceof AmazonServiceException) {
                statusCode = ((AmazonServiceException) exception).getStatusCode();
            }
            throw new AWSException("AsyncLambdaHandler.onError -- error:" + exception.getMessage(), statusCode);
        }
        logger.log(Level.INFO, ()->"got response:" + response);
        // If the future ends cancelled, neither field has been set and null is returned.
        return response;
    }

    /**
     * Blocks on the client's synchronous invoke and returns the function's reply payload as UTF-8
     * text.
     */
    public String invoke(InvokeRequestPayload invokeRequestPayload) {
        InvokeRequest req = new InvokeRequest()
                .withFunctionName(invokeRequestPayload.getFunctionName())
                .withPayload(ByteBuffer.wrap(invokeRequestPayload.getFunctionPayload().getBytes(StandardCharsets.UTF_8)));

        InvokeResult invokeResult = null;
        String resp = null;
        // Only AmazonServiceException is wrapped; other runtime exceptions from the client
        // propagate unchanged.
        try {
            invokeResult = lambdaAsync.invoke(req);
            resp = new String(invokeResult.getPayload().array(),"UTF-8");
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, ()->MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        } catch (UnsupportedEncodingException e) {
            throw new AWSException("FAILED to get response payload. Message:" + e.getMessage(), 500);
        }
        String msg = "Lambda invoke response:" + resp;
        logger.log(Level.INFO, msg);
        return resp;
    }

    /**
     * Returns {"listFunctions":[...]}, with one object per function; when there are no functions
     * the result is {"listFunctions":[]}.
     */
    public String listFunctions(){
        // Takes no marker, and the result's next marker is never read, so the array holds only the
        // functions in the one response the service returns. Service errors here are not wrapped
        // and propagate as they are.
        ListFunctionsResult listFunctions = lambdaAsync.listFunctions();
        JSONObject listFunctionResultObject = new JSONObject();
        JSONArray listFunctionArrayObject = new JSONArray();
        List<FunctionConfiguration> functionConfigList = listFunctions.getFunctions();
        for (FunctionConfiguration functionConfig : functionConfigList){
            // Uses the same eleven keys as getFunction and both update methods; org.json's put
            // drops a key whose value is null, so a function without a description has no
            // description key.
            JSONObject functionConfigObject = new JSONObject();
            functionConfigObject.put("codeSize", functionConfig.getCodeSize());
            functionConfigObject.put("description",functionConfig.getDescription());
            functionConfigObject.put("functionArn",functionConfig.getFunctionArn());
            functionConfigObject.put("functionName", functionConfig.getFunctionName());
            functionConfigObject.put("handler", functionConfig.getHandler());
            functionConfigObject.put("lastModified", functionConfig.getLastModified());
            functionConfigObject.put("memorySize", functionConfig.getMemorySize());
            functionConfigObject.put("role", functionConfig.getRole());
            functionConfigObject.put("runtime", functionConfig.getRuntime());
            functionConfigObject.put("timeout", functionConfig.getTimeout());
            functionConfigObject.put("version", functionConfig.getVersion());
            listFunctionArrayObject.put(functionConfigObject);
        }
        listFunctionResultObject.put("listFunctions", listFunctionArrayObject);
        return listFunctionResultObject.toString();
    }

    /**
     * Returns only the configuration part of the service's answer, as one JSON object with the
     * eleven keys; code location details are ignored.
     */
    public String getFunction(String functionName){
        GetFunctionRequest functionRequest = new GetFunctionRequest().withFunctionName(functionName);
        GetFunctionResult functionResult = null;
        try {
            functionResult = lambdaAsync.getFunction(functionRequest);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        }
        // Reached only when the service call succeeded, because every service error has already
        // been rethrown above.
        FunctionConfiguration functionConfig = functionResult.getConfiguration();
        JSONObject functionConfigObject = new JSONObject();
        functionConfigObject.put("codeSize", functionConfig.getCodeSize());
        functionConfigObject.put("description",functionConfig.getDescription());
        functionConfigObject.put("functionArn",functionConfig.getFunctionArn());
        functionConfigObject.put("functionName", functionConfig.getFunctionName());
        functionConfigObject.put("handler", functionConfig.getHandler());
        functionConfigObject.put("lastModified", functionConfig.getLastModified());
        functionConfigObject.put("memorySize", functionConfig.getMemorySize());
        functionConfigObject.put("role", functionConfig.getRole());
        functionConfigObject.put("runtime", functionConfig.getRuntime());
        functionConfigObject.put("timeout", functionConfig.getTimeout());
        functionConfigObject.put("version", functionConfig.getVersion());
        String getFunctionResult = functionConfigObject.toString();
        // Built lazily, so the string is assembled only when INFO logging is enabled.
        logger.log(Level.INFO, ()-> FUNCTION_NAME + functionName + RESULT + getFunctionResult);
        return getFunctionResult;
    }

    /**
     * Returns the requested name together with the SDK result's toString text, which is stored as
     * a plain string and not as nested JSON.
     */
    public String deleteFunction(String functionName){
        DeleteFunctionRequest deleteFunctionRequest = new DeleteFunctionRequest().withFunctionName(functionName);
        DeleteFunctionResult deleteFunctionResult = null;
        try {
            deleteFunctionResult = lambdaAsync.deleteFunction(deleteFunctionRequest);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        }
        JSONObject deleteFunctionResultObject = new JSONObject();
        deleteFunctionResultObject.put("functionName",functionName);
        deleteFunctionResultObject.put("deleteResult", deleteFunctionResult.toString());
        String result = deleteFunctionResultObject.toString();
        logger.log(Level.INFO, ()-> FUNCTION_NAME + functionName + RESULT + result);
        return result;
    }


    /**
     * Creates a function from code stored in S3, passing handler, role, runtime, memory size and
     * timeout exactly as given, with no defaults or clamping.
     */
    public String createFunction(CreateFunctionRequestPayload createFunctionRequestPayload) {
        logger.log(Level.INFO, ()->"Lambda. createFunction: functionName:" + createFunctionRequestPayload.getFunctionName() +
                " - handler: " + createFunctionRequestPayload.getHandler() +
                " - s3Bucket: " + createFunctionRequestPayload.getS3Bucket() +
                " - s3Key: " + createFunctionRequestPayload.getS3Key() +
                " - role: " + createFunctionRequestPayload.getRole() +
                " - runtime:" + createFunctionRequestPayload.getRuntimeEnvironment() +
                " - memSize: " + createFunctionRequestPayload.getMemSize() +
                " - timeout: " + createFunctionRequestPayload.getTimeout() +
                " - description: " + createFunctionRequestPayload.getDescription());
        FunctionCode functionCode = new FunctionCode().withS3Bucket(createFunctionRequestPayload.getS3Bucket()).withS3Key(createFunctionRequestPayload.getS3Key());
        CreateFunctionRequest createFunctionRequest = new CreateFunctionRequest()
                .withFunctionName(createFunctionRequestPayload.getFunctionName()).withCode(functionCode)
                .withHandler(createFunctionRequestPayload.getHandler()).withRole(createFunctionRequestPayload.getRole())
                .withRuntime(createFunctionRequestPayload.getRuntimeEnvironment())
                .withMemorySize(createFunctionRequestPayload.getMemSize())
                .withTimeout(createFunctionRequestPayload.getTimeout());
        // The description is optional and is set only when present; every other field is sent even
        // when it is null.
        if (createFunctionRequestPayload.getDescription() != null) {
            createFunctionRequest.withDescription(createFunctionRequestPayload.getDescription());
        }
        CreateFunctionResult createFunctionResult = null;
        logger.log(Level.INFO, "calling lambda.createFunction...");
        try {
            createFunctionResult = lambdaAsync.createFunction(createFunctionRequest);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        }
        // Guards the JSON step below; a null result ends the method with null instead of an
        // exception.
        if (createFunctionResult == null) {
            logger.log(Level.WARNING, "createFunctionResult is NULL !!");
            return null;
        }
        String msg = "Function arn: " + createFunctionResult.getFunctionArn() + " - functionName: " + createFunctionResult.getFunctionName();
        logger.log(Level.INFO, msg);
        String functionArn = createFunctionResult.getFunctionArn();
        JSONObject creationFunctionResultObject = new JSONObject();
        // The name comes from the request payload, while the ARN comes from the service's result.
        creationFunctionResultObject.put("functionName", createFunctionRequestPayload.getFunctionName());
        creationFunctionResultObject.put("functionArn", functionArn);
        return creationFunctionResultObject.toString();
    }

    /**
     * Points the function at new code in S3; the publish flag is passed through as it is, and the
     * result is the updated configuration as JSON with the eleven keys.
     */
    public String updateFunctionCode(UpdateFunctionPayloadRequest updateFunctionPayloadRequest){

        UpdateFunctionCodeRequest request = new UpdateFunctionCodeRequest().withFunctionName(updateFunctionPayloadRequest.getFunctionName())
                .withPublish(updateFunctionPayloadRequest.getPublish()).withS3Bucket(updateFunctionPayloadRequest.getS3Bucket())
                .withS3Key(updateFunctionPayloadRequest.getS3Key());
        // The object version is optional; without it the request names no version of the S3
        // object.
        if (updateFunctionPayloadRequest.getS3ObjectVersion() != null) {
            request.withS3ObjectVersion(updateFunctionPayloadRequest.getS3ObjectVersion());
        }
        UpdateFunctionCodeResult updateFunctionCodeResult = null;
        try {
            updateFunctionCodeResult = lambdaAsync.updateFunctionCode(request);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        }
        // Same key set as getFunction, so callers can parse the results of either method the same
        // way.
        JSONObject functionCodeObject = new JSONObject();
        functionCodeObject.put("codeSize", updateFunctionCodeResult.getCodeSize());
        functionCodeObject.put("description",updateFunctionCodeResult.getDescription());
        functionCodeObject.put("functionArn",updateFunctionCodeResult.getFunctionArn());
        functionCodeObject.put("functionName", updateFunctionCodeResult.getFunctionName());
        functionCodeObject.put("handler", updateFunctionCodeResult.getHandler());
        functionCodeObject.put("lastModified", updateFunctionCodeResult.getLastModified());
        functionCodeObject.put("memorySize", updateFunctionCodeResult.getMemorySize());
        functionCodeObject.put("role", updateFunctionCodeResult.getRole());
        functionCodeObject.put("runtime", updateFunctionCodeResult.getRuntime());
        functionCodeObject.put("timeout", updateFunctionCodeResult.getTimeout());
        functionCodeObject.put("version", updateFunctionCodeResult.getVersion());
        String result = functionCodeObject.toString();
        logger.log(Level.INFO, ()-> FUNCTION_NAME + updateFunctionPayloadRequest.getFunctionName() + RESULT + result);
        return result;
    }

    /**
     * Fields that are null, or lists that are null or empty, are left out of the request.
     */
    public String updateFunctionConfiguration(UpdateFunctionConfigRequest updateFunctionConfigRequest){
        // Starts from the name alone; each optional setting below is added only when the caller
        // supplied it.
        UpdateFunctionConfigurationRequest request =
                new UpdateFunctionConfigurationRequest().withFunctionName(updateFunctionConfigRequest.getFunctionName());
        String description = updateFunctionConfigRequest.getDescription();
        if (description != null){
            request.withDescription(description);
        }
        Map<String,String> environmentMap = updateFunctionConfigRequest.getEnvironment();
        // Only null is checked, so an empty map is still sent as an Environment with no variables,
        // unlike the lists further down, which are dropped when empty.
        if (environmentMap != null){
            Environment env = new Environment().withVariables(environmentMap);
            request.withEnvironment(env);
        }
        String handler = updateFunctionConfigRequest.getHandler();
        if (handler != null){
            request.withHandler(handler);
        }

        // Sent as a raw ARN string without checks.
        String kmsKeyArn = updateFunctionConfigRequest.getKmsKeyArn();
        if (kmsKeyArn != null){
            request.withKMSKeyArn(kmsKeyArn);
        }
        Integer memorySize = updateFunctionConfigRequest.getMemorySize();
        // An absent size is not sent, so the function keeps its own. Any value of 128 or less is
        // sent as exactly 128. For example 0 and 100 both become 128, and 256 stays 256.
        if (memorySize != null && memorySize > 128){
            request.withMemorySize(memorySize);
        }
        else if (memorySize != null){
            // must be >= 128
            request.withMemorySize(128);
        }

        String role = updateFunctionConfigRequest.getRole();
        if (role != null){
            request.withRole(role);
        }

        String runtime = updateFunctionConfigRequest.getRuntime();
        if (runtime != null){
            request.withRuntime(runtime);
        }

        // Clamped like the memory size so that a low value still produces a request.
        Integer timeout = updateFunctionConfigRequest.getTimeout();
        // An absent timeout is not sent either. Any value of 3 or less is sent as exactly 3. For
        // example 0 becomes 3, and 30 stays 30.
        if (timeout != null && timeout > 3){
            request.withTimeout(timeout);
        }
        else if (timeout != null){
            // must be >= 3
            request.withTimeout(3);
        }

        // The mode is passed as a raw string inside a TracingConfig, with no check of its value.
        String tracingMode = updateFunctionConfigRequest.getTracingConfig();
        if (tracingMode != null){
            TracingConfig tracingConfig = new TracingConfig().withMode(tracingMode);
            request.withTracingConfig(tracingConfig);
        }

        // A VpcConfig is built only when at least one list has entries; for example one security
        // group and an empty subnet list give a VpcConfig with only security groups set.
        VpcConfig vpcConfig = null;
        List<String> securityGroupIds = updateFunctionConfigRequest.getSecurityGroupList();
        if (securityGroupIds != null && !securityGroupIds.isEmpty()){
            vpcConfig = new VpcConfig().withSecurityGroupIds(securityGroupIds);
        }
        List<String> subnetIds = updateFunctionConfigRequest.getSubnetIdList();
        if (subnetIds != null && !subnetIds.isEmpty()){
            // The object is created by whichever list comes first, and the subnet ids are added to
            // it when security groups already made it.
            if (vpcConfig == null){
                vpcConfig = new VpcConfig().withSubnetIds(subnetIds);
            }
            else{
                vpcConfig.withSubnetIds(subnetIds);
            }
        }
        if (vpcConfig != null){
            request.withVpcConfig(vpcConfig);
        }

        UpdateFunctionConfigurationResult updateFunctionConfigurationResult = null;
        try {
            // Service errors keep their status code; other runtime exceptions from the client
            // propagate unchanged.
            updateFunctionConfigurationResult = lambdaAsync.updateFunctionConfiguration(request);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, ()-> MESSAGE + e.getMessage());
            throw new AWSException(MESSAGE + e.getMessage(), e.getStatusCode());
        }
        // The values come from the service's result, so they show the settings the service reports
        // after the update, not the values that were sent.
        JSONObject functionConfigObject = new JSONObject();
        functionConfigObject.put("codeSize", updateFunctionConfigurationResult.getCodeSize());
        functionConfigObject.put("description",updateFunctionConfigurationResult.getDescription());
        functionConfigObject.put("functionArn",updateFunctionConfigurationResult.getFunctionArn());
        functionConfigObject.put("functionName", updateFunctionConfigurationResult.getFunctionName());
        functionConfigObject.put("handler", updateFunctionConfigurationResult.getHandler());
        functionConfigObject.put("lastModified", updateFunctionConfigurationResult.getLastModified());
        functionConfigObject.put("memorySize", updateFunctionConfigurationResult.getMemorySize());
        functionConfigObject.put("role", updateFunctionConfigurationResult.getRole());
        functionConfigObject.put("runtime", updateFunctionConfigurationResult.getRuntime());
        functionConfigObject.put("timeout", updateFunctionConfigurationResult.getTimeout());
        functionConfigObject.put("version", updateFunctionConfigurationResult.getVersion());
        String result = functionConfigObject.toString();
        logger.log(Level.INFO, ()-> FUNCTION_NAME + updateFunctionConfigRequest.getFunctionName() + RESULT + result);
        return result;
    }

}
