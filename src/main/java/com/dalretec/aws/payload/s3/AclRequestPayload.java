package com.dalretec.aws.payload.s3;

import com.dalretec.utils.JsonUtils;

import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.GRANTEE_ID;
import static com.dalretec.aws.constant.Constant.GRANTEE_TYPE;
import static com.dalretec.aws.constant.Constant.PERMISSION;

/**
 * One grant to add to a bucket or object ACL: the grantee's type ("email" or "canonical"), its id
 * and the permission name.
 */
public class AclRequestPayload {
    private String granteeType;
    private String granteeId;
    private String permission;

    public String getGranteeType() {
        return granteeType;
    }

    public String getGranteeId() {
        return granteeId;
    }

    public String getPermission() {
        return permission;
    }

    public static AclRequestPayload getPayload(String payload) {
        AclRequestPayload aclRequestPayload = new AclRequestPayload();
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);
        aclRequestPayload.granteeType = JsonUtils.getJsonStringValue(payloadObj, GRANTEE_TYPE);
        aclRequestPayload.granteeId = JsonUtils.getJsonStringValue(payloadObj, GRANTEE_ID);
        aclRequestPayload.permission = JsonUtils.getJsonStringValue(payloadObj, PERMISSION);
        return aclRequestPayload;
    }
}
