/*
 * Parses a JSON body describing new function code into a request with the function name, the S3
 * bucket and key of the code, an optional object version and a publish flag. getPayload reads each
 * property once through the JsonUtils helpers. The version becomes null and publish becomes false
 * when absent.
 */
package com.dalretec.aws.payload.lambda;

import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.FUNCTION_NAME;
import static com.dalretec.aws.constant.Constant.S3_BUCKET;
import static com.dalretec.aws.constant.Constant.S3_KEY;
import static com.dalretec.utils.JsonUtils.getJsonBooleanValue;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

public class UpdateFunctionPayloadRequest {
  private String functionName;
  private String s3Bucket;
  private String s3Key;
  private String s3ObjectVersion;
  /**
   * Boxed, but getPayload passes false as the default, so a body without publish gives false
   * rather than null.
   */
  private Boolean publish;

  protected UpdateFunctionPayloadRequest() {
    super();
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

  public String getS3ObjectVersion() {
    return this.s3ObjectVersion;
  }

  public void setS3ObjectVersion(String s3ObjectVersion) {
    this.s3ObjectVersion = s3ObjectVersion;
  }

  public Boolean getPublish() {
    return this.publish;
  }

  public void setPublish(Boolean publish) {
    this.publish = publish;
  }

  public String getFunctionName() {
    return this.functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  /**
   * Returns a new instance on each call; name, bucket and key use the two-argument reader with no
   * default.
   */
  public static UpdateFunctionPayloadRequest getPayload(String payload) {
    UpdateFunctionPayloadRequest updateFunctionRequestPayload = new UpdateFunctionPayloadRequest();
    JSONObject payloadObj = getJsonObject(payload);

    updateFunctionRequestPayload.setFunctionName(getJsonStringValue(payloadObj, FUNCTION_NAME));
    updateFunctionRequestPayload.setS3Bucket(getJsonStringValue(payloadObj, S3_BUCKET));
    updateFunctionRequestPayload.setS3Key(getJsonStringValue(payloadObj, S3_KEY));
    // Literal key, not from Constant; an absent version stays null, so callers can tell no version
    // from a chosen one.
    updateFunctionRequestPayload.setS3ObjectVersion(getJsonStringValue(payloadObj, "s3ObjectVersion", null));
    // Example: {"publish": true} sets true, while leaving the key out sets false.
    updateFunctionRequestPayload.setPublish(getJsonBooleanValue(payloadObj, "publish", false));

    return updateFunctionRequestPayload;
  }
}
