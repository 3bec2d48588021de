/*
 * Parses a JSON request for a presigned URL into a bucket, an object key and an expiry, each
 * exposed only through a getter. parsePayload is the step that subclasses override and extend.
 */
package com.dalretec.aws.payload.s3;

import com.dalretec.utils.JsonUtils;

import org.json.JSONObject;

public class PresignedUrlRequest {
    private String bucketName;
    private String objectName;
    private long expireTimeInMillis;

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectName() {
        return objectName;
    }

    public long getExpireTimeInMillis() {
        return expireTimeInMillis;
    }

    public static PresignedUrlRequest getPayload(String payload) {
        PresignedUrlRequest presignedUrlRequest = new PresignedUrlRequest();
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);
        return presignedUrlRequest.parsePayload(payloadObj);
    }

    public PresignedUrlRequest parsePayload(JSONObject payloadObj) {
        this.bucketName = JsonUtils.getJsonStringValue(payloadObj, "bucketName");
        // The object name comes from the JSON key resourceKey, not objectName, so callers must
        // send that key.
        this.objectName = JsonUtils.getJsonStringValue(payloadObj, "resourceKey");
        this.expireTimeInMillis = JsonUtils.getJsonLongValue(payloadObj, "expireTimeInMillis");
        return this;
    }
}
