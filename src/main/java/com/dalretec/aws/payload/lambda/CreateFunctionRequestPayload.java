/*
 * Builds a create-function request object from a JSON request body. getPayload parses the string
 * once and reads each property through the JsonUtils helpers into a local. It passes each local to
 * the matching setter and returns the filled instance. The public setters also let a caller adjust
 * values after parsing. A missing timeout or memory size falls back to a fixed number, and a
 * missing description becomes null.
 */
package com.dalretec.aws.payload.lambda;

import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.DESCRIPTION;
import static com.dalretec.aws.constant.Constant.FUNCTION_NAME;
import static com.dalretec.aws.constant.Constant.HANDLER;
import static com.dalretec.aws.constant.Constant.MEMORY_SIZE;
import static com.dalretec.aws.constant.Constant.ROLE;
import static com.dalretec.aws.constant.Constant.RUNTIME;
import static com.dalretec.aws.constant.Constant.S3_BUCKET;
import static com.dalretec.aws.constant.Constant.S3_KEY;
import static com.dalretec.aws.constant.Constant.TIMEOUT;
import static com.dalretec.utils.JsonUtils.getJsonIntValue;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

/**
 * Holds one field per setting; two fields read JSON keys with different names, runtimeEnvironment
 * from runtime and memSize from memorySize.
 */
public class CreateFunctionRequestPayload {
  private String functionName;
  private String handler;
  private String s3Bucket;
  private String s3Key;
  private String role;
  private String runtimeEnvironment;
  /**
   * Primitive, so it always holds a number; getPayload stores 3 when the body has no timeout.
   */
  private int timeout;
  private String description;
  private int memSize;

  /**
   * Protected, so code outside this package that is not a subclass has to obtain instances through
   * getPayload.
   */
  protected CreateFunctionRequestPayload() {
    super();
  }

  public String getHandler() {
    return this.handler;
  }

  public void setHandler(String handler) {
    this.handler = handler;
  }

  public String getS3Bucket() {
    return this.s3Bucket;
  }

  public void setS3Bucket(String s3Bucket) {
    this.s3Bucket = s3Bucket;
  }

  public String getS3Key() {
    return this.s3Key;
  }

  public void setS3Key(String s3Key) {
    this.s3Key = s3Key;
  }

  public String getRole() {
    return this.role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public String getRuntimeEnvironment() {
    return this.runtimeEnvironment;
  }

  public void setRuntimeEnvironment(String runtimeEnvironment) {
    this.runtimeEnvironment = runtimeEnvironment;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getMemSize() {
    return this.memSize;
  }

  public void setMemSize(int memSize) {
    this.memSize = memSize;
  }

  public String getFunctionName() {
    return this.functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  /**
   * Reads the JSON text once into payloadObj and copies each property across into a freshly
   * created instance, which it returns.
   */
  public static CreateFunctionRequestPayload getPayload(String payload) {
    CreateFunctionRequestPayload createFunctionRequestPayload = new CreateFunctionRequestPayload();
    JSONObject payloadObj = getJsonObject(payload);

    // These six strings are read with the two-argument getJsonStringValue, which passes no
    // default, unlike description below.
    String functionName = getJsonStringValue(payloadObj, FUNCTION_NAME);
    createFunctionRequestPayload.setFunctionName(functionName);

    String handler = getJsonStringValue(payloadObj, HANDLER);
    createFunctionRequestPayload.setHandler(handler);

    String s3Bucket = getJsonStringValue(payloadObj, S3_BUCKET);
    createFunctionRequestPayload.setS3Bucket(s3Bucket);

    String s3Key = getJsonStringValue(payloadObj, S3_KEY);
    createFunctionRequestPayload.setS3Key(s3Key);

    String role = getJsonStringValue(payloadObj, ROLE);
    createFunctionRequestPayload.setRole(role);

    String runtimeEnvironment = getJsonStringValue(payloadObj, RUNTIME);
    createFunctionRequestPayload.setRuntimeEnvironment(runtimeEnvironment);

    // Example: a body without timeout yields 3, while {"timeout": 30} yields 30.
    int timeout = getJsonIntValue(payloadObj, TIMEOUT, 3);
    createFunctionRequestPayload.setTimeout(timeout);

    String description = getJsonStringValue(payloadObj, DESCRIPTION, null);
    createFunctionRequestPayload.setDescription(description);

    // Falls back to 128 when the body has no memorySize key; the value is stored in memSize.
    int memSize = getJsonIntValue(payloadObj, MEMORY_SIZE, 128);
    createFunctionRequestPayload.setMemSize(memSize);

    return createFunctionRequestPayload;
  }
}
