/*
 * Builds a mutable holder of source and destination bucket and object names from a JSON request
 * string. The static getPayload parses the string once through JsonUtils, then reads the keys
 * fromBucket, fromObject, toBucket and toObject and stores each value through its setter. Callers
 * read the result back through the getters.
 */
package com.dalretec.aws.payload.s3;

import com.dalretec.utils.JsonUtils;

import org.json.JSONObject;

public class CopyObjectRequestPayload {
    private String fromBucket;
    private String fromObject;
    private String toBucket;
    private String toObject;

    public String getFromBucket() {
        return fromBucket;
    }

    public void setFromBucket(String fromBucket) {
        this.fromBucket = fromBucket;
    }

    public String getFromObject() {
        return fromObject;
    }

    public void setFromObject(String fromObject) {
        this.fromObject = fromObject;
    }

    public String getToBucket() {
        return toBucket;
    }

    public void setToBucket(String toBucket) {
        this.toBucket = toBucket;
    }

    public String getToObject() {
        return toObject;
    }

    public void setToObject(String toObject) {
        this.toObject = toObject;
    }

    /**
     * The JSON keys must match these four names exactly. Each value is stored exactly as
     * JsonUtils.getJsonStringValue returns it, so what an absent key yields is decided by that
     * helper.
     */
    public static CopyObjectRequestPayload getPayload(String payload) {
        CopyObjectRequestPayload copyObjectRequestPayload = new CopyObjectRequestPayload();
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);
        String fromBucket = JsonUtils.getJsonStringValue(payloadObj, "fromBucket");
        copyObjectRequestPayload.setFromBucket(fromBucket);
        String fromObject = JsonUtils.getJsonStringValue(payloadObj, "fromObject");
        copyObjectRequestPayload.setFromObject(fromObject);
        String toBucket = JsonUtils.getJsonStringValue(payloadObj, "toBucket");
        copyObjectRequestPayload.setToBucket(toBucket);
        String toObject = JsonUtils.getJsonStringValue(payloadObj, "toObject");
        copyObjectRequestPayload.setToObject(toObject);
        return copyObjectRequestPayload;
    }
}
