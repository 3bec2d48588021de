/*
 * Parses a JSON request for a presigned upload URL. It adds a content type and a public-read flag
 * to the bucket, key and expiry that the parent class reads.
 */
package com.dalretec.aws.payload.s3;

import com.dalretec.utils.JsonUtils;

import org.json.JSONObject;

public class PresignedPutUrlRequest extends PresignedUrlRequest {
    private String contentType;
    private boolean isPublicRead;

    public String getContentType() {
        return contentType;
    }

    public boolean isPublicRead() {
        return isPublicRead;
    }

    public static PresignedPutUrlRequest getPayload(String payload) {
        PresignedPutUrlRequest presignedPutUrlRequest = new PresignedPutUrlRequest();
        JSONObject payloadObj = JsonUtils.getJsonObject(payload);
        return presignedPutUrlRequest.parsePayload(payloadObj);
    }

    @Override
    public PresignedPutUrlRequest parsePayload(JSONObject payloadObj) {
        // The parent fills bucket, object and expiry first. Returning this with the narrower type
        // lets getPayload return the subclass without a cast.
        super.parsePayload(payloadObj);
        this.contentType = JsonUtils.getJsonStringValue(payloadObj, "contentType");
        this.isPublicRead = JsonUtils.getJsonBooleanValue(payloadObj, "isPublicRead");
        return this;
    }
}
