/*
 * Turns an asynchronous-invoke JSON body into a function name plus the function's input,
 * serialized back to JSON text. It rejects any body whose functionPayload is not a nested JSON
 * object.
 */
package com.dalretec.aws.payload.lambda;

import com.dalretec.exception.AWSException;

import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.FUNCTION_NAME;
import static com.dalretec.aws.constant.Constant.FUNCTION_PAYLOAD;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonObjectValue;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

public class InvokeAsyncRequest {
  private String functionName;
  private String functionPayload;

  protected InvokeAsyncRequest() {
    super();
  }

  public String getFunctionName() {
    return this.functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  public String getFunctionPayload() {
    return this.functionPayload;
  }

  public void setFunctionPayload(String functionPayload) {
    this.functionPayload = functionPayload;
  }

  public static InvokeAsyncRequest getPayload(String payload) {
    InvokeAsyncRequest invokeAsyncPayload = new InvokeAsyncRequest();
    JSONObject payloadObj = getJsonObject(payload);

    invokeAsyncPayload.setFunctionName(getJsonStringValue(payloadObj, FUNCTION_NAME));
    // Read as a raw value first so its type can be checked before the typed getJSONObject call
    // below.
    Object functionPayloadObj = getJsonObjectValue(payloadObj, FUNCTION_PAYLOAD);

    if(!(functionPayloadObj instanceof JSONObject)) {
      // Anything other than a nested object, for example "functionPayload": "abc" or an array, is
      // rejected with status 400.
      throw new AWSException("'functionPayload' MUST BE a JSON string instead just string.  JSON string starts with '{' and ends with '}'", 400);
    }

    // Serializes the nested object back to text, so {"functionPayload": {"a": 1}} stores the
    // string {"a":1}.
    String functionPayload = payloadObj.getJSONObject(FUNCTION_PAYLOAD).toString();
    invokeAsyncPayload.setFunctionPayload(functionPayload);

    return invokeAsyncPayload;
  }
}
