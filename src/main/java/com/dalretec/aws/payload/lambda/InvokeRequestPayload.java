/*
 * Turns an invoke JSON body into a function name and the function's input as JSON text. It fails
 * with status 400 unless functionPayload holds a nested JSON object.
 */
package com.dalretec.aws.payload.lambda;

import com.dalretec.exception.AWSException;

import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.FUNCTION_NAME;
import static com.dalretec.aws.constant.Constant.FUNCTION_PAYLOAD;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonObjectValue;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

public class InvokeRequestPayload {
  private String functionName;
  private String functionPayload;

  protected InvokeRequestPayload() {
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

  public static InvokeRequestPayload getPayload(String payload) {
    InvokeRequestPayload invokeRequestPayload = new InvokeRequestPayload();
    JSONObject payloadObj = getJsonObject(payload);

    invokeRequestPayload.setFunctionName(getJsonStringValue(payloadObj, FUNCTION_NAME));
    // Fetched untyped so the instanceof test can tell an object apart from a string, number or
    // array under the same key.
    Object functionPayloadObj = getJsonObjectValue(payloadObj, FUNCTION_PAYLOAD);

    if(!(functionPayloadObj instanceof JSONObject)) {
      // A plain string such as "functionPayload": "hello" ends here as a client error rather than
      // being passed on as input.
      throw new AWSException("'functionPayload' MUST BE a JSON string instead just string.  JSON string starts with '{' and ends with '}'", 400);
    }

    // Safe to call getJSONObject now because the check above proved the type; toString turns {"x":
    // true} into the text {"x":true}.
    String functionPayload = payloadObj.getJSONObject(FUNCTION_PAYLOAD).toString();
    invokeRequestPayload.setFunctionPayload(functionPayload);

    return invokeRequestPayload;
  }
}
