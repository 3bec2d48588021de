/*
 * Parses the JSON body of a function-configuration update into a request in which every optional
 * setting left out of the body stays null. getPayload reads the scalar settings directly and
 * validates tracingConfig. It then hands environment variables to getEnvironment and each
 * vpcConfig entry to getSecurityGroupList and getSubnetList, flattening their results into two
 * lists. A JSONException inside the environment or vpcConfig section is caught and turns that
 * whole section into null instead of failing the request. An invalid tracingConfig raises an
 * AWSException with status 400.
 */
package com.dalretec.aws.payload.lambda;

import com.dalretec.exception.AWSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.DESCRIPTION;
import static com.dalretec.aws.constant.Constant.ENVIRONMENT;
import static com.dalretec.aws.constant.Constant.FUNCTION_NAME;
import static com.dalretec.aws.constant.Constant.HANDLER;
import static com.dalretec.aws.constant.Constant.KMS_KEY_ARN;
import static com.dalretec.aws.constant.Constant.MEMORY_SIZE;
import static com.dalretec.aws.constant.Constant.ROLE;
import static com.dalretec.aws.constant.Constant.RUNTIME;
import static com.dalretec.aws.constant.Constant.TIMEOUT;
import static com.dalretec.utils.JsonUtils.getJsonIntValue;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

/**
 * Parsed update-configuration request. memorySize and timeout are boxed and stay null when the
 * payload has none.
 */
public class UpdateFunctionConfigRequest {
  private String functionName;
  private String description;
  private String handler;
  private String kmsKeyArn;
  private Integer memorySize;
  private String role;
  private String runtime;
  private Integer timeout;
  /**
   * Built from the environment array; null when that array is absent, empty or malformed.
   */
  private Map<String, String> environment;
  /**
   * Flattened from every vpcConfig entry, like subnetIdList; null when vpcConfig is missing or
   * malformed, empty when it is present but yields no ids.
   */
  private List<String> securityGroupList;
  private List<String> subnetIdList;
  private String tracingConfig;

  protected UpdateFunctionConfigRequest() {
    super();
  }

  public String getFunctionName() {
    return this.functionName;
  }

  public void setFunctionName(String functionName) {
    this.functionName = functionName;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getHandler() {
    return this.handler;
  }

  public void setHandler(String handler) {
    this.handler = handler;
  }

  public String getKmsKeyArn() {
    return this.kmsKeyArn;
  }

  public void setKmsKeyArn(String kmsKeyArn) {
    this.kmsKeyArn = kmsKeyArn;
  }

  public Integer getMemorySize() {
    return this.memorySize;
  }

  public void setMemorySize(Integer memorySize) {
    this.memorySize = memorySize;
  }

  public String getRole() {
    return this.role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public String getRuntime() {
    return this.runtime;
  }

  public void setRuntime(String runtime) {
    this.runtime = runtime;
  }

  public Integer getTimeout() {
    return this.timeout;
  }

  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }

  public Map<String, String> getEnvironment() {
    return this.environment;
  }

  public void setEnvironment(Map<String, String> environment) {
    this.environment = environment;
  }

  public List<String> getSecurityGroupList() {
    return this.securityGroupList;
  }

  public void setSecurityGroupList(List<String> securityGroupList) {
    this.securityGroupList = securityGroupList;
  }

  public List<String> getSubnetIdList() {
    return this.subnetIdList;
  }

  public void setSubnetIdList(List<String> subnetIdList) {
    this.subnetIdList = subnetIdList;
  }

  public String getTracingConfig() {
    return this.tracingConfig;
  }

  public void setTracingConfig(String tracingConfig) {
    this.tracingConfig = tracingConfig;
  }

  /**
   * Returns a new instance filled from the body; only tracingConfig is validated, the other values
   * are stored as read.
   */
  public static UpdateFunctionConfigRequest getPayload(String payload) {
    UpdateFunctionConfigRequest updateFunctionConfigRequest = new UpdateFunctionConfigRequest();
    JSONObject payloadObj = getJsonObject(payload);

    updateFunctionConfigRequest.setFunctionName(getJsonStringValue(payloadObj, FUNCTION_NAME));
    // Both lists start empty and are filled from vpcConfig; the catch below replaces both with
    // null, so an empty list means vpcConfig was present but gave no ids.
    List<String> securityGroupList = new ArrayList<>();
    List<String> subnetIdList = new ArrayList<>();
    updateFunctionConfigRequest.setDescription(getJsonStringValue(payloadObj, DESCRIPTION, null));

    Map<String, String> env = getEnvironment(payloadObj);
    updateFunctionConfigRequest.setEnvironment(env);
    updateFunctionConfigRequest.setHandler(getJsonStringValue(payloadObj, HANDLER, null));
    updateFunctionConfigRequest.setKmsKeyArn(getJsonStringValue(payloadObj, KMS_KEY_ARN, null));
    // An absent memorySize or timeout stays null, so the update leaves the function's own.
    updateFunctionConfigRequest.setMemorySize(payloadObj.has(MEMORY_SIZE) ? getJsonIntValue(payloadObj, MEMORY_SIZE, 0) : null);
    updateFunctionConfigRequest.setRole(getJsonStringValue(payloadObj, ROLE, null));
    updateFunctionConfigRequest.setRuntime(getJsonStringValue(payloadObj, RUNTIME, null));
    // The 3 is only a fallback handed to getJsonIntValue; when timeout is absent the field is
    // null, as with memorySize.
    updateFunctionConfigRequest.setTimeout(payloadObj.has(TIMEOUT) ? getJsonIntValue(payloadObj, TIMEOUT, 3) : null);
    // Read with a literal key rather than a Constant entry.
    String tracingConfig = getJsonStringValue(payloadObj, "tracingConfig", null);

    // Only the exact, case-sensitive values PassThrough and Active pass; for example active fails
    // with status 400, while an absent value skips the check.
    if(tracingConfig != null && !(tracingConfig.equals("PassThrough") || tracingConfig.equals("Active"))) {
      throw new AWSException("trancingConfig MUST BE either 'PassThrough' or 'Active'", 400);
    }

    updateFunctionConfigRequest.setTracingConfig(tracingConfig);

    try {
      // org.json's getJSONArray throws JSONException when vpcConfig is missing or not an array,
      // which the catch turns into null lists.
      JSONArray vpcConfigArray = payloadObj.getJSONArray("vpcConfig");

      // Ids from all entries are concatenated in order, e.g.
      // [{"securityGroupIds":["sg1"],"subnetIds":["s1"]},{"subnetIds":["s2"]}] gives groups [sg1]
      // and subnets [s1, s2]; the second entry's missing group key returns null and is skipped.
      for(int i = 0; i < vpcConfigArray.length(); i++) {
        JSONObject vpcConfigSub = vpcConfigArray.getJSONObject(i);

        if(vpcConfigSub != null) {
          List<String> groupList = getSecurityGroupList(vpcConfigSub);

          if(groupList != null) {
            securityGroupList.addAll(groupList);
          }

          List<String> subnetList = getSubnetList(vpcConfigSub);

          if(subnetList != null) {
            subnetIdList.addAll(subnetList);
          }
        }
      }
    } catch(JSONException e) {
      // Any JSONException in the loop, such as an entry that is not an object, also lands here and
      // discards ids already collected from earlier entries.
      securityGroupList = null;
      subnetIdList = null;
    }

    updateFunctionConfigRequest.setSecurityGroupList(securityGroupList);
    updateFunctionConfigRequest.setSubnetIdList(subnetIdList);

    return updateFunctionConfigRequest;
  }

  /**
   * Returns the string ids under securityGroupIds, or null when that key is missing, is not an
   * array, or holds an element getString rejects, so a partly read list is never returned.
   */
  private static List<String> getSecurityGroupList(JSONObject vpcConfigSub) {
    List<String> securityGroupList = new ArrayList<>();

    try {
      JSONArray securityGroupArray = vpcConfigSub.getJSONArray("securityGroupIds");

      for(int sgIndex = 0; sgIndex < securityGroupArray.length(); sgIndex++) {
        securityGroupList.add(securityGroupArray.getString(sgIndex));
      }
    } catch(JSONException e) {
      securityGroupList = null;
    }

    return securityGroupList;
  }

  /**
   * Same contract as getSecurityGroupList, reading subnetIds instead.
   */
  private static List<String> getSubnetList(JSONObject vpcConfigSub) {
    List<String> subnetIdList = new ArrayList<>();

    try {
      JSONArray subnetIdsArray = vpcConfigSub.getJSONArray("subnetIds");

      for(int subnetIndex = 0; subnetIndex < subnetIdsArray.length(); subnetIndex++) {
        subnetIdList.add(subnetIdsArray.getString(subnetIndex));
      }
    } catch(JSONException e) {
      subnetIdList = null;
    }

    return subnetIdList;
  }

  /**
   * Expects an array of objects holding string pairs and merges them into one map, later entries
   * overwriting earlier ones: [{"A":"1"},{"B":"2","A":"3"}] gives {A=3, B=2}.
   */
  private static Map<String, String> getEnvironment(JSONObject payloadObj) {
    Map<String, String> environment = null;

    try {
      JSONArray environmentArray = payloadObj.getJSONArray(ENVIRONMENT);

      for(int i = 0; i < environmentArray.length(); i++) {
        JSONObject keyPairObj = environmentArray.getJSONObject(i);
        Set<String> keys = keyPairObj.keySet();

        for(String key : keys) {
          // Created lazily, so an empty array or entries with no keys leave the result null rather
          // than an empty map.
          if(environment == null) {
            environment = new HashMap<>();
          }

          environment.put(key, keyPairObj.getString(key));
        }
      }
    } catch(JSONException e) {
      // A missing or non-array environment, or any pair that org.json's getString rejects, makes
      // the whole map null and drops pairs already read.
      environment = null;
    }

    return environment;
  }
}
