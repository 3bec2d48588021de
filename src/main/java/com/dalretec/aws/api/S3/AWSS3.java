package com.dalretec.aws.api.S3;

import com.dalretec.aws.payload.s3.AclRequestPayload;
import com.dalretec.aws.payload.s3.CopyObjectRequestPayload;
import com.dalretec.aws.payload.s3.PresignedPutUrlRequest;
import com.dalretec.aws.payload.s3.PresignedUrlRequest;
import com.dalretec.exception.AWSException;
import com.dalretec.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.dalretec.aws.constant.Constant.BUCKET_NAME;
import static com.dalretec.aws.constant.Constant.FOLDER_NAME;
import static com.dalretec.aws.constant.Constant.KEYS;
import static com.dalretec.aws.constant.Constant.OBJECT_KEY;
import static com.dalretec.aws.constant.Constant.OBJECT_NAME;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;

/**
 * Maps JSON payload strings onto S3 client calls, in the way of AWSLambda.
 */
public class AWSS3 {

    private static final Logger logger = Logger.getLogger(AWSS3.class.getName());
    private static final String PAYLOAD = "payload:";
    private S3 s3Client = null;

    public AWSS3(String key, String secret, String region, Integer requestTimeoutMilliSeconds) {
        this.s3Client = new S3(key, secret, region, requestTimeoutMilliSeconds);
        logger.log(Level.INFO, () -> "Creating AWSS3 client ..." +
                "key=" + key +
                ", region=" + region +
                ", timeout=" + requestTimeoutMilliSeconds);
    }

    private static JSONObject parse(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);
        return JsonUtils.getJsonObject(payload);
    }

    public String createBucket(String payload) {
        return s3Client.createBucket(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    /**
     * The payload is not read.
     */
    public String listBucket(String payload) {
        return s3Client.listBucket();
    }

    public String deleteEmptyBucket(String payload) {
        return s3Client.deleteEmptyBucket(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    public String deepDeleteBucket(String payload) {
        return s3Client.deepDeleteBucket(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    public String deleteBucketVersions(String payload) {
        return s3Client.deleteBucketVersions(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    public String getBucketVersioningConfiguration(String payload) {
        return s3Client.getBucketVersioningConfiguration(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    public String setBucketACL(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.setBucketACL(getJsonStringValue(payloadObj, BUCKET_NAME), AclRequestPayload.getPayload(payload));
    }

    public String getBucketACL(String payload) {
        return s3Client.getBucketACL(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    public String setObjectACL(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.setObjectACL(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, OBJECT_KEY), AclRequestPayload.getPayload(payload));
    }

    public String getObjectACL(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.getObjectACL(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, OBJECT_KEY));
    }

    public String listObjects(String payload) {
        return s3Client.listObjects(getJsonStringValue(parse(payload), BUCKET_NAME));
    }

    /**
     * The object's bytes as UTF-8 text, or the presigned URL JSON that S3 gives for a large object.
     */
    public String downloadObject(String payload) {
        JSONObject payloadObj = parse(payload);
        byte[] content = s3Client.downloadObject(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, OBJECT_NAME));
        return new String(content, StandardCharsets.UTF_8);
    }

    public String copyObject(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);
        return s3Client.copyObject(CopyObjectRequestPayload.getPayload(payload));
    }

    public String deleteObject(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.deleteObject(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, OBJECT_NAME));
    }

    public String deleteMultipleObjects(String payload) {
        JSONObject payloadObj = parse(payload);
        String bucketName = getJsonStringValue(payloadObj, BUCKET_NAME);
        Object keys = JsonUtils.getJsonObjectValue(payloadObj, KEYS);
        if (!(keys instanceof JSONArray)) {
            throw new AWSException("'keys' MUST BE a JSON array of object keys", 400);
        }
        List<String> objectKeys = new ArrayList<>();
        for (Object key : (JSONArray) keys) {
            objectKeys.add(key.toString());
        }
        return s3Client.deleteMultipleObjects(bucketName, objectKeys);
    }

    public String createFolder(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.createFolder(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, FOLDER_NAME));
    }

    public String deleteFolder(String payload) {
        JSONObject payloadObj = parse(payload);
        return s3Client.deleteFolder(getJsonStringValue(payloadObj, BUCKET_NAME), getJsonStringValue(payloadObj, FOLDER_NAME));
    }

    public String generatePresignedPutUrl(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);
        return s3Client.generatePresignedPutUrl(PresignedPutUrlRequest.getPayload(payload));
    }

    public String generatePresignedGetUrl(String payload) {
        logger.log(Level.INFO, () -> PAYLOAD + payload);
        return s3Client.generatePresignedGetUrl(PresignedUrlRequest.getPayload(payload));
    }
}
