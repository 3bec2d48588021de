/*
 * Wraps one AWS SDK v1 S3 client, built from static credentials, a region and an optional request
 * timeout, behind methods for buckets, objects, folders, ACLs, presigned URLs and versioning
 * settings. Methods call the shared client, turn the SDK result into a JSON string with org.json,
 * mostly log it at INFO and return it; downloadObject returns raw bytes instead. Service failures
 * are logged and rethrown as AWSException carrying the HTTP status S3 reported, while local I/O
 * and URI failures use 500. downloadObject falls back to generatePresignedGetUrl for objects over
 * 20 KB, so large content leaves as a time-limited link rather than bytes.
 */
package com.dalretec.aws.api.S3;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.EmailAddressGrantee;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Grantee;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.util.Throwables;
import com.dalretec.aws.payload.s3.AclRequestPayload;
import com.dalretec.aws.payload.s3.CopyObjectRequestPayload;
import com.dalretec.aws.payload.s3.PresignedPutUrlRequest;
import com.dalretec.aws.payload.s3.PresignedUrlRequest;
import com.dalretec.exception.AWSException;
import com.dalretec.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows user to perform Amazon S3 related tasks
 */
public class S3 {
    /**
     * Shared by all instances; successful results are logged at INFO and failures at SEVERE.
     */
    private final static Logger logger = Logger.getLogger(S3.class.getName());

    /**
     * Assigned only in the constructor and used by every method, so one S3 instance always talks
     * to one region with one fixed set of credentials.
     */
    private AmazonS3 amazonS3 = null;
    /**
     * Appended to folder names to form the key of the zero-length object that stands for a folder,
     * e.g. "docs" becomes key "docs/"; createFolder and deleteFolder must agree on it.
     */
    private final static String SUFFIX = "/";
    /**
     * Largest object size, in bytes, that downloadObject returns inline: 20480 = 20 × 1024. The
     * test is strictly greater-than, so an object of exactly 20480 bytes is still streamed.
     */
    private final static Long MAXSIZE = 20480L; //20KB
    /**
     * Lifetime of the GET link downloadObject hands out for large objects: 1000 × 60 × 30 =
     * 1,800,000 ms, i.e. 30 minutes from the moment of signing. Other callers of
     * generatePresignedGetUrl pass their own expiry and are not bound by it.
     */
    private final static Long MAX_EXPIRE_TIME_MILLIS = 1000 * 60 * 30L; //30 minutes
    /**
     * Chunk size of the buffer downloadObject reads the object stream into.
     */
    private final static int ONE_KB = 1024;

    /**
     * Fragments for log messages only; none of them appears in returned JSON.
     */
    private static final String RESULT = " -- result:";
    private static final String MESSAGE = " -- message:";
    private static final String FROM_BUCKET = " from bucket:";

    /**
     * Same as the four-argument constructor with a null timeout, so the ClientConfiguration
     * default timeout applies.
     */
    public S3(final String awsKey, final String awsSecret, final String awsRegion) {
        this(awsKey, awsSecret, awsRegion, null);
    }

    public S3(final String awsKey, final String awsSecret, final String awsRegion, final Integer requestTimeoutMilliSeconds) {
        // Checked before any SDK object is built, so null or empty credentials fail here with
        // status 403 rather than on the first request.
        if (StringUtil.isNullOrEmpty(awsKey) || StringUtil.isNullOrEmpty(awsSecret)) {
            throw new AWSException("AWS access key or AWS secret access key is empty.", 403);
        }

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsKey, awsSecret);
        Region region = null;
        try {
            // Regions.fromName accepts only the SDK's region names such as "us-east-1"; anything
            // else throws IllegalArgumentException, mapped to a 400 AWSException. region is
            // therefore non-null past this block, which the builder call below relies on.
            region = Region.getRegion(Regions.fromName(awsRegion));
        } catch (IllegalArgumentException e) {
            throw new AWSException("AWS region specified is invalid: awsRegion=" + awsRegion, 400);
        }
        ClientConfiguration clientConfiguration = new ClientConfiguration();

        // A null timeout leaves the configuration default untouched; the Supplier form of log
        // builds the message only when FINE is enabled.
        if (requestTimeoutMilliSeconds != null) {
            logger.log(Level.FINE, () -> "Setting timeout " + requestTimeoutMilliSeconds);
            clientConfiguration.withRequestTimeout(requestTimeoutMilliSeconds);
        }
        // The region is handed to the builder as its name string; static credentials mean the key
        // pair cannot change for the lifetime of this client.
        this.amazonS3 = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withRegion(region.toString())
                .withClientConfiguration(clientConfiguration)
                .build();
    }

    /**
     * Create S3 bucket.  A S3 bucket must unique name across all S3 users
     *
     * @param bucketName - bucket name to be created
     * @return json string including created bucket info.
     * @throws AWSException - if bucket already exists or caught AmazonServiceException
     */
    public String createBucket(final String bucketName) {
        Bucket b = null;
        try {
            // Existence is checked first so an existing bucket gives a 409 with a clear message;
            // the check and the create are separate calls, and any service error from createBucket
            // itself goes through the catch below.
            if (this.amazonS3.doesBucketExistV2(bucketName)) {
                logger.log(Level.INFO, () -> "bucket:" + bucketName + " is ALREADY EXISTED");
                throw new AWSException("bucket:" + bucketName + " is ALREADY EXISTED", 409);
            }

            b = this.amazonS3.createBucket(bucketName);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, () -> "FAILED to createBucket name:" + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }
        // b is non-null here because every failure path above throws. The owner and creation date
        // come from the Bucket the SDK returned; org.json drops a key whose value is null.
        JSONObject bucketInfo = new JSONObject();
        bucketInfo.put("bucketName", b.getName());
        bucketInfo.put("owner", b.getOwner());
        bucketInfo.put("createDate", b.getCreationDate());

        String result = bucketInfo.toString();
        String msg = "createBucket:" + result;
        logger.log(Level.INFO, msg);

        return result;
    }

    /**
     * List all bucket names belong to this S3 account
     *
     * @return json string including all bucket names under this S3 account
     */
    public String listBucket() {
        List<Bucket> buckets = null;
        try {
            // listBuckets returns every bucket owned by the credentials' account, not only those
            // in this client's region.
            buckets = this.amazonS3.listBuckets();
        } catch (AmazonServiceException e) {
            String msg = "FAILED to listBucke " + e.getMessage();
            logger.log(Level.SEVERE, msg);
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "Bucket list size:" + buckets.size();
        logger.log(Level.INFO, msg);
        JSONObject bucketList = new JSONObject();
        JSONArray bucketsListObj = new JSONArray();
        // Only names are kept, in the order the SDK returned them; an account with no buckets
        // yields {"bucketList":[]}.
        for (Bucket aBucket : buckets) {
            bucketsListObj.put(aBucket.getName());
        }
        bucketList.put("bucketList", bucketsListObj);

        String bucketListJson = bucketList.toString();
        msg = "listBucket:" + bucketListJson;
        logger.log(Level.INFO, msg);

        return bucketListJson;
    }

    /**
     * Delete bucket including all objects in the bucket.
     *
     * @param bucketName  - bucket name to be deleted
     * @return json string including deleted bucket info.
     * @throws AWSException - if caught AmazonServiceException
     */
    public String deepDeleteBucket(final String bucketName) {
        JSONObject deleteBucket = new JSONObject();
        JSONArray deleteObjects = new JSONArray();

        try {
            // Objects are listed one page at a time; each pass records and deletes the keys of the
            // current page, then fetches the next page while isTruncated is true, so buckets
            // larger than one page are emptied too.
            ObjectListing objectListing = this.amazonS3.listObjects(bucketName);
            while (true) {
                Iterator<S3ObjectSummary> iterator = objectListing.getObjectSummaries().iterator();
                while (iterator.hasNext()) {
                    S3ObjectSummary summary = iterator.next();

                    // Each summary is recorded before its delete call; if a delete fails midway
                    // the exception means the JSON built so far is never returned, while keys
                    // already deleted stay deleted.
                    JSONObject objectDetails = new JSONObject();
                    objectDetails.put("key", summary.getKey());
                    objectDetails.put("etag", summary.getETag());
                    objectDetails.put("lastModified", summary.getLastModified());
                    objectDetails.put("owner", summary.getOwner());
                    objectDetails.put("size", summary.getSize());
                    objectDetails.put("storageClass", summary.getStorageClass());

                    deleteObjects.put(objectDetails);

                    // One DeleteObject request per key. On a versioned bucket this only adds a
                    // delete marker, and the deleteBucket call below then fails while versions
                    // remain; deleteBucketVersions handles that case.
                    this.amazonS3.deleteObject(bucketName, summary.getKey());
                }

                if (objectListing.isTruncated()) {
                   // listNextBatchOfObjects continues from the previous listing's marker, so keys
                   // already deleted are not listed again.
                   objectListing = this.amazonS3.listNextBatchOfObjects(objectListing);
                } else {
                    //gone through objects
                    break;
                }
            }

            // Reached only after the last page; the response JSON is filled in only once the
            // bucket itself has been deleted.
            this.amazonS3.deleteBucket(bucketName);
            deleteBucket.put("bucketName", bucketName);
            deleteBucket.put("objects", deleteObjects);

        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to delete bucket:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }
        String deleteBucketResult = deleteBucket.toString();

        String msg = "deepDeleteBucket:" + bucketName + RESULT + deleteBucketResult;
        logger.log(Level.INFO, msg);

        return deleteBucketResult;
    }

    /**
     * Delete bucket if it is empty including all versions and all delete makers in the bucket
     *
     * @param bucketName  - bucket name to be deleted
     * @return json string including deleted bucket info.
     * @throws AWSException - if caught AmazonServiceException
     */
    public String deleteEmptyBucket(final String bucketName) {
        JSONObject bucketJsonObj = new JSONObject();
        bucketJsonObj.put("bucketName", bucketName);
        String bucketLocation = null;
        try {
            // The location is fetched before deleting, both to report it and so a missing or
            // inaccessible bucket fails before any delete is tried. S3 refuses to delete a bucket
            // that still holds objects, so a non-empty bucket ends in the catch with the status S3
            // returned.
            bucketLocation = this.amazonS3.getBucketLocation(bucketName);

            bucketJsonObj.put("location", bucketLocation);
            this.amazonS3.deleteBucket(bucketName);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to delete bucket:" + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "deleteEmptyBucket bucketName:" + bucketName + " -- bucket location:" + bucketLocation;
        logger.log(Level.INFO, msg);

        return bucketJsonObj.toString();
    }

    /**
     * Delete bucket's objects, versions and delete markers
     *
     * @param bucketName  - bucket name to be deleted
     * @return json string including deleted bucket info.
     * @throws AWSException - if caught AmazonServiceException
     */
    public String deleteBucketVersions(final String bucketName) {
        JSONObject deleteVersions = new JSONObject();
        try {
            logger.log(Level.INFO, " - removing objects from bucket");
            // First pass: deletes each current object page by page without recording it. On a
            // versioned bucket each delete leaves a delete marker, which the version pass below
            // then removes.
            ObjectListing objectListing = this.amazonS3.listObjects(bucketName);
            while (true) {
                Iterator<S3ObjectSummary> iterator = objectListing.getObjectSummaries().iterator();
                while (iterator.hasNext()) {
                    S3ObjectSummary summary = iterator.next();
                    this.amazonS3.deleteObject(bucketName, summary.getKey());
                }

                if (objectListing.isTruncated()) {
                    objectListing = this.amazonS3.listNextBatchOfObjects(objectListing);
                } else {
                    break;
                }
            }

            logger.log(Level.INFO, " - removing versions from bucket");
            // Second pass: the version listing includes both object versions and delete markers,
            // each with its own version id, so deleting every listed id clears both.
            VersionListing versionListing = this.amazonS3.listVersions(new ListVersionsRequest().withBucketName(bucketName));
            deleteVersions.put("bucketName", bucketName);
            JSONArray deleteVersionObjects = new JSONArray();
            while (true) {
                Iterator<S3VersionSummary> iterator = versionListing.getVersionSummaries().iterator();
                while (iterator.hasNext()) {
                    S3VersionSummary vs = iterator.next();

                    String key = vs.getKey();
                    String verId = vs.getVersionId();
                    // Deleting a specific version id removes it permanently instead of adding
                    // another marker; each pair is recorded, e.g.
                    // {"key":"a.txt","versionId":"..."}.
                    this.amazonS3.deleteVersion(bucketName, key, verId);

                    JSONObject versionDetail = new JSONObject();
                    versionDetail.put("key", key);
                    versionDetail.put("versionId", verId);
                    deleteVersionObjects.put(versionDetail);
                }

                if (versionListing.isTruncated()) {
                    versionListing = this.amazonS3.listNextBatchOfVersions(versionListing);
                } else {
                    break;
                }
            }

            // The bucket itself is not deleted here; deleteEmptyBucket can remove it once both
            // passes have emptied it. The returned JSON lists only the version pass, not the
            // objects from the first pass.
            deleteVersions.put("versions", deleteVersionObjects);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to delete bucket versions:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String deletedVersions = deleteVersions.toString();
        String msg = "deleteBucketVersion for bucket:" + bucketName + RESULT + deletedVersions;
        logger.log(Level.INFO, msg);

        return deletedVersions;
    }

    /**
     * Set Bucket ACL
     *
     * @param bucketName  - bucket name
     * @param aclRequestPayload -  acl request
     * @return json string including acl details
     * @throws AWSException - if bucket does NOT exist or caught AmazonServiceException
     */
    public String setBucketACL(final String bucketName, final AclRequestPayload aclRequestPayload) {
        Grantee grantee = null;
        JSONObject bucketAclObj = new JSONObject();
        bucketAclObj.put("bucketName", bucketName);
        try {
            // The current ACL is read and extended rather than replaced, so existing grants, the
            // owner's included, are kept; setBucketAcl then writes the whole list back.
            AccessControlList acl = this.amazonS3.getBucketAcl(bucketName);
            if ("email".equals(aclRequestPayload.getGranteeType())) {
                grantee = new EmailAddressGrantee(aclRequestPayload.getGranteeId());
            } else {
                // Any other grantee type is taken as canonical, as setObjectACL does.
                grantee = new CanonicalGrantee(aclRequestPayload.getGranteeId());
            }

            // Permission.valueOf needs the exact enum constant name, e.g. "Read" or "FullControl";
            // any other text throws IllegalArgumentException, which the AmazonServiceException
            // catch does not handle.
            Permission bucketPermission = Permission.valueOf(aclRequestPayload.getPermission());
            acl.grantPermission(grantee, bucketPermission);
            this.amazonS3.setBucketAcl(bucketName, acl);

            //return acl
            List<Grant> grantedAcl = this.amazonS3.getBucketAcl(bucketName).getGrantsAsList();
            // The ACL is read again after the write so the response shows the grants S3 actually
            // stored, one object per grant with grantee identifier, grantee type and permission
            // text.
            JSONArray grantList = new JSONArray();
            for (Grant grant : grantedAcl) {
                JSONObject grantObj = new JSONObject();
                grantObj.put("grantId", grant.getGrantee().getIdentifier());
                grantObj.put("grantType", grant.getGrantee().getTypeIdentifier());
                grantObj.put("permission", grant.getPermission().toString());
                grantList.put(grantObj);
            }
            bucketAclObj.put("grants", grantList);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to setBucketACL:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "setBucketACL to bucket:" + bucketName + RESULT + bucketAclObj.toString();
        logger.log(Level.INFO, msg);

        return bucketAclObj.toString();
    }

    /**
     * Get Bucket ACL
     *
     * @param bucketName  - bucket name
     * @return json string including acl details
     * @throws AWSException - if bucket does NOT exist or caught AmazonServiceException
     */
    public String getBucketACL(final String bucketName) {
        JSONObject bucketAclObj = new JSONObject();
        bucketAclObj.put("bucketName", bucketName);
        try {
            // Read-only counterpart of setBucketACL; it emits the same grant objects under the
            // same "grants" key.
            AccessControlList acl = this.amazonS3.getBucketAcl(bucketName);
            List<Grant> grantedAcl = acl.getGrantsAsList();
            JSONArray grantList = new JSONArray();
            for (Grant grant : grantedAcl) {
                JSONObject grantObj = new JSONObject();
                grantObj.put("grantId", grant.getGrantee().getIdentifier());
                grantObj.put("grantType", grant.getGrantee().getTypeIdentifier());
                grantObj.put("permission", grant.getPermission().toString());
                grantList.put(grantObj);
            }

            bucketAclObj.put("grants", grantList);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to getBucketACL. Message:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "getBucketACL for bucketName:" + bucketName + RESULT + bucketAclObj.toString();
        logger.log(Level.INFO, msg);

        return bucketAclObj.toString();
    }

    /**
     * List objects keys in a bucket
     *
     * @param bucketName  - bucket name
     * @return json string including object keys in the bucket
     * @throws AWSException - if bucket does NOT exist or caught AmazonServiceException
     */
    public String listObjects(final String bucketName) {
        ObjectListing ol = null;

        try  {
            // A single listObjects call returns at most one page (S3 caps a page at 1000 keys);
            // isTruncated is not checked, so only that first page of keys appears in the result.
            ol = this.amazonS3.listObjects(bucketName);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to listObjects. Message:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        // Only keys are reported; a bucket with no objects yields an empty "objects" array.
        List<S3ObjectSummary> objects = ol.getObjectSummaries();

        JSONObject listObjectsResult = new JSONObject();
        listObjectsResult.put("bucketName", bucketName);
        JSONArray listObjectJson = new JSONArray();
        for (S3ObjectSummary os : objects) {
            listObjectJson.put(os.getKey());
        }

        listObjectsResult.put("objects", listObjectJson);

        String objectListJsonString = listObjectsResult.toString();

        String msg = "objects for bucket:" + bucketName + " are:" + objectListJsonString;
        logger.log(Level.INFO, msg);
        return objectListJsonString;
    }

    /**
     * Download Object from a bucket
     *
     * @param bucketName  - bucket name
     * @return the object content, or the bytes of a json string with a presigned GET url if the object is too big
     * @throws AWSException - if bucket or object does NOT exist or caught AmazonServiceException or IOException
     */
    public byte[] downloadObject(final String bucketName, final String objectName) {
        byte[] downloadResult;
        S3Object s3Object;
        S3ObjectInputStream s3is = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // getObject opens the content stream before the size is known, so the stream is open
            // on both the inline path and the presigned-URL path.
            s3Object = this.amazonS3.getObject(bucketName, objectName);
            s3is = s3Object.getObjectContent();
            // The size comes from the object's metadata, not from reading the stream. Example:
            // 30000 bytes exceeds 20480, so the caller gets a link; 20480 bytes or fewer are read
            // into memory and returned.
            long contentLength = s3Object.getObjectMetadata().getContentLength();
            if (contentLength > MAXSIZE) {
                //if size > MAXSIZE, provide an access URL instead of the content
                String msg = "download object at bucketName:" + bucketName + ", keyName:" + objectName + " is too big:" +
                        contentLength + " -- Limit in stream download is: " + MAXSIZE + " bytes";
                logger.log(Level.INFO, msg);
                // The link is signed for MAX_EXPIRE_TIME_MILLIS, 30 minutes from now; callers must
                // tell the two result kinds apart themselves, since both come back as a byte
                // array.
                String presignedUrl = generatePresignedGetUrl(bucketName, objectName, MAX_EXPIRE_TIME_MILLIS);

                msg = "downloadObject using presign URL for bucket:" + bucketName + ", keyName:" + objectName;
                logger.log(Level.INFO, msg);

                return presignedUrl.getBytes();
            }

            // Copies the stream in chunks of up to 1024 bytes until read returns -1; e.g. a
            // 2500-byte object is typically read as 1024, 1024 and 452 bytes, though read may
            // return fewer per call.
            byte[] readBuf = new byte[ONE_KB];
            int readLen = 0;
            while((readLen = s3is.read(readBuf)) > 0) {
                baos.write(readBuf, 0, readLen);
            }

            downloadResult = baos.toByteArray();

        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to download Object:" + objectName + FROM_BUCKET + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to download Object:" + objectName + FROM_BUCKET + bucketName + MESSAGE + e.getMessage());
            // Stream read failures carry no S3 status code, so 500 is used.
            throw new AWSException(e.getMessage(), e, 500);
        } finally {
            // Closes the content stream on every path once the object has been fetched, the
            // presigned URL one included.
            if (s3is != null) {
                try {
                    s3is.close();
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }

        }

        return downloadResult;
    }

    /**
     * Copy Object
     *
     * @param copyObjectRequestPayload -payload includes to/from bucket and object names
     * @return json string including new ojbect keys in the bucket
     * @throws AWSException - if bucket or object does NOT exist or caught AmazonServiceException
     */
    public String copyObject(final CopyObjectRequestPayload copyObjectRequestPayload) {
        CopyObjectResult copyResult = null;
        try {
           // Source and destination may be in different buckets; S3 performs the copy server-side,
           // so no object content passes through this process.
           copyResult = this.amazonS3.copyObject(copyObjectRequestPayload.getFromBucket(), copyObjectRequestPayload.getFromObject(),
                    copyObjectRequestPayload.getToBucket(), copyObjectRequestPayload.getToObject());
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to copyObject from:" + copyObjectRequestPayload.getFromObject() + FROM_BUCKET +
                    copyObjectRequestPayload.getFromBucket() + " To bucket:" + copyObjectRequestPayload.getToBucket() + " to Key"
                    + ":" + copyObjectRequestPayload.getToObject() + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        // The result is an array of single-key objects in a fixed order: bucketName, objectName,
        // then whichever of expirationTime, modifiedDate and eTag the SDK supplied, e.g.
        // [{"bucketName":"b"},{"objectName":"k"},{"eTag":"..."}].
        JSONArray objectInfo = new JSONArray();

        JSONObject bucketName = new JSONObject();
        bucketName.put("bucketName", copyObjectRequestPayload.getToBucket());
        objectInfo.put(bucketName);

        JSONObject name = new JSONObject();
        name.put("objectName", copyObjectRequestPayload.getToObject());
        objectInfo.put(name);

        // Each optional field is added only when present, so consumers cannot rely on a fixed
        // array length or position beyond the first two entries.
        if (copyResult != null) {
            if (copyResult.getExpirationTime() != null) {
                JSONObject expirationTime = new JSONObject();
                expirationTime.put("expirationTime", copyResult.getExpirationTime().toString());
                objectInfo.put(expirationTime);
            }

            if (copyResult.getLastModifiedDate() != null) {
                JSONObject modifiedDate = new JSONObject();
                modifiedDate.put("modifiedDate", copyResult.getLastModifiedDate().toString());
                objectInfo.put(modifiedDate);
            }

            if (copyResult.getETag() != null) {
                JSONObject etag = new JSONObject();
                etag.put("eTag", copyResult.getETag());
                objectInfo.put(etag);
            }
        }

        String msg = "New Object info:" + objectInfo.toString();
        logger.log(Level.INFO, msg);

        return objectInfo.toString();
    }

    /**
     * Delete Object from a bucket
     *
     * @param bucketName  - bucket name
     * @param objectName - object name
     * @return a json string includes deleteObject request details
     * @throws AWSException - if bucket or object does NOT exist or caught AmazonServiceException
     */
    public String deleteObject(final String bucketName, final String objectName) {
        JSONObject objectInfo = new JSONObject();
        JSONObject deleteObjectJson = new JSONObject();
        deleteObjectJson.put("bucketName", bucketName);

        objectInfo.put("bucketName", bucketName);
        try {
            // Metadata is read first so a missing object fails with the service's 404, since S3
            // does not report an error when deleting an absent key; it also supplies the size and
            // content type reported back.
            ObjectMetadata objectMetadata = this.amazonS3.getObjectMetadata(bucketName, objectName);
            // getUrl builds the object's URL locally from bucket and key without a request;
            // converting it to a URI can throw URISyntaxException, mapped to 500 below.
            String url = this.amazonS3.getUrl(bucketName, objectName).toURI().toString();

            objectInfo.put("url", url);
            objectInfo.put("contentLength", objectMetadata.getContentLength());
            objectInfo.put("contentType", objectMetadata.getContentType());

            this.amazonS3.deleteObject(bucketName, objectName);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to deleteObject:" + objectName + FROM_BUCKET + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        } catch (URISyntaxException e) {
            logger.log(Level.SEVERE, "Failed to deleteObject:" + objectName + FROM_BUCKET + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, 500);
        }

        String objectInfoString = objectInfo.toString();
        String msg = "deleteObject. bucketName:" + bucketName + ", objectName:" + objectName +  RESULT + objectInfoString;
        logger.log(Level.INFO, msg);

        return objectInfoString;
    }

    /**
     * Delete multiple objects from a bucket
     *
     * @param bucketName  - bucket name
     * @param objectKeys - object keys
     * @return a json string includes deleteObjects request details
     * @throws AWSException - if bucket or object does NOT exist or caught AmazonServiceException
     */
    public String deleteMultipleObjects(final String bucketName, final List<String> objectKeys) {
        JSONObject deleteObjects = new JSONObject();
        deleteObjects.put("bucketName", bucketName);
        List<DeleteObjectsRequest.KeyVersion> keyVersions = new ArrayList<>();
        // Each key becomes a KeyVersion without a version id, so on a versioned bucket the current
        // version only gets a delete marker. S3 accepts at most 1000 keys per DeleteObjects
        // request, and the whole list is sent as one request.
        for (String key : objectKeys) {
            keyVersions.add(new DeleteObjectsRequest.KeyVersion(key));
        }
        String msg = "deleteMultipleObjects. bucket:" + bucketName + ", objects:" + objectKeys;
        logger.log(Level.INFO, msg);
        try {
            DeleteObjectsRequest dor = new DeleteObjectsRequest(bucketName).withKeys(keyVersions);
            DeleteObjectsResult deleteResult = this.amazonS3.deleteObjects(dor);

            // Only keys S3 confirms as deleted are reported. In SDK v1 a request in which some
            // keys fail raises MultiObjectDeleteException, an AmazonServiceException, so partial
            // failures go to the catch and no JSON is returned.
            List <DeleteObjectsResult.DeletedObject> deleteObjectsList = deleteResult.getDeletedObjects();
            JSONArray deletedList = new JSONArray();

            for (DeleteObjectsResult.DeletedObject object : deleteObjectsList) {
                logger.log(Level.INFO, "deleted:" + object.getKey());
                deletedList.put(object.getKey());
            }
            deleteObjects.put("deletedObjects", deletedList);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to deleteMultipleObjects:" + objectKeys + FROM_BUCKET + bucketName + MESSAGE + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String result = deleteObjects.toString();
        msg = "deleteMultipleObjects - bucketName:" + bucketName + ", objectKeys:" + objectKeys.toString() +  RESULT + result;
        logger.log(Level.INFO, msg);
        return result;
    }

    /**
     * CreateFolder from a bucket
     *
     * @param bucketName  - bucket name
     * @param folderName - folder name
     * @return a json string includes folder/bucket info that just been created
     * @throws AWSException - if bucket or folder already exists or caught AmazonServiceException
     */
    public String createFolder(final String bucketName, final String folderName) {
        // The marker key is folderName plus "/", e.g. "docs" checks "docs/". This check runs
        // before the try, so an AmazonServiceException raised by it propagates without being
        // turned into AWSException.
        if (this.amazonS3.doesObjectExist(bucketName, folderName + SUFFIX)) {
            String msg = "folderName:" + folderName + " already exists";
            logger.log(Level.INFO, () -> msg);
            throw new AWSException(msg, 409);
        }

        // create meta-data for your folder and set content-length to 0
        ObjectMetadata metadata = new ObjectMetadata();
        // Declaring a zero length lets the SDK send the empty stream without buffering it to learn
        // its size.
        metadata.setContentLength(0);

        // create empty content
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);
        // create a PutObjectRequest passing the folder name suffixed by /
        PutObjectRequest putObjectRequest =
                new PutObjectRequest(bucketName,
                        folderName + SUFFIX, emptyContent, metadata);
        // send request to S3 to create folder
        try {
            // A folder is just this zero-length object; S3 has no real directories, and keys such
            // as "docs/a.txt" can exist with or without it.
            this.amazonS3.putObject(putObjectRequest);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to putObject:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        JSONObject result = new JSONObject();
        result.put("bucketName", bucketName);
        result.put("folderName", folderName);

        return result.toString();
    }

    /**
     * DeleteFolder from a bucket
     *
     * @param bucketName  - bucket name
     * @param folderName - folder name
     * @return a json string includes folder/bucket info that just been deleted
     * @throws AWSException -  caught AmazonServiceException
     */
    public String deleteFolder(final String bucketName, final String folderName) {
        try {
            // Only the marker object "<folder>/" is removed; objects whose keys start with that
            // prefix remain. S3 reports no error for a missing key, so deleting an absent folder
            // also returns success.
            this.amazonS3.deleteObject(bucketName, folderName + SUFFIX);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "Failed to deleteFolder:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        JSONObject deletedFolder = new JSONObject();
        deletedFolder.put("bucketName", bucketName);
        deletedFolder.put("folderName", folderName);

        String msg = "deleted folder:" + folderName + " under bucketName:" + bucketName +  RESULT + deletedFolder.toString();
        logger.log(Level.INFO, msg);

        return deletedFolder.toString();
    }

    /**
     * Generate a presigned PUT url with expire time in millis
     *
     * @param presignedPutUrlRequest  - request body for presignedPutUrlRequest
     * @return a json string which content the presigned PUT url to allow End-Point to perform Put Object (file upload)
     */
    public String generatePresignedPutUrl(final PresignedPutUrlRequest presignedPutUrlRequest) {
        // Expiry is absolute: now plus the requested lifetime, e.g. 600000 ms gives a URL that
        // stops working ten minutes after signing. The value is not capped here.
        long millis = Calendar.getInstance().getTimeInMillis();
        Date expires = new Date(millis + presignedPutUrlRequest.getExpireTimeInMillis());
        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(presignedPutUrlRequest.getBucketName(), presignedPutUrlRequest.getObjectName());

        // The content type is both signed into the request and added as a Content-Type parameter,
        // so the uploader must send that same Content-Type header for the signature to match.
        generatePresignedUrlRequest.withMethod(HttpMethod.PUT)
                .withExpiration(expires)
                .withContentType(presignedPutUrlRequest.getContentType())
                .addRequestParameter ("Content-Type", presignedPutUrlRequest.getContentType() );

        // With publicRead, x-amz-acl=public-read joins the signed parameters, asking S3 to store
        // the uploaded object with the public-read canned ACL.
        if (presignedPutUrlRequest.isPublicRead()) {
            generatePresignedUrlRequest.addRequestParameter( "x-amz-acl", CannedAccessControlList.PublicRead.toString());
        }

        // Signing happens locally with the client's credentials; no request reaches S3, so neither
        // the bucket nor the key needs to exist yet.
        URL result = this.amazonS3.generatePresignedUrl(generatePresignedUrlRequest);

        String signedUrl = null;
        try {
           signedUrl = result.toURI().toString();

           String msg = "presigned PUT url generated for bucket:" + presignedPutUrlRequest.getBucketName() +
                   ", resourceKey:" + presignedPutUrlRequest.getObjectName();
           logger.log(Level.INFO, msg);
        } catch (URISyntaxException ex) {
            logger.log(Level.SEVERE, "FAILED to generate PUT presigned url for bucket:" + presignedPutUrlRequest.getBucketName() +
                ", resourceKey:" + presignedPutUrlRequest.getObjectName());
            // URI conversion failures are rethrown through the SDK's Throwables.failure rather
            // than as AWSException with a status code.
            throw Throwables.failure(ex);
        }

        JSONObject signedUrlObj = new JSONObject().put("signedUrl", signedUrl);

        return signedUrlObj.toString();
    }

    /**
     * Generate a presigned GET url with expire time in millis
     *
     * @param bucketName  - the bucket name
     * @param objectName  - object key
     * @param expireTimeInMillis  - the expire time for presigned Get url
     * @return a json string which content the presigned GET url to allow End-Point to perform Get Object (file download)
     */
    public String generatePresignedGetUrl(final String bucketName, final String objectName, long expireTimeInMillis) {
        // Same expiry rule as the PUT variant: now plus expireTimeInMillis; downloadObject passes
        // 30 minutes. A zero or negative value yields an expiry at or before now.
        long millis = Calendar.getInstance().getTimeInMillis();
        Date expires = new Date(millis + expireTimeInMillis);
        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(bucketName, objectName);

        generatePresignedUrlRequest.withMethod(HttpMethod.GET)
                .withExpiration(expires);

        // Local signing only, as for PUT URLs; a URL for a missing key is still produced and fails
        // only when used.
        URL result = this.amazonS3.generatePresignedUrl(generatePresignedUrlRequest);

        String signedUrl = null;
        try {
            signedUrl = result.toURI().toString();

            String msg = "presigned GET url generated for bucket:" + bucketName + ", resourceKey:" + objectName;
            logger.log(Level.INFO, msg);
        } catch (URISyntaxException ex) {
            logger.log(Level.SEVERE, "FAILED to generate GET presigned url for bucket:" + bucketName +
                    ", resourceKey:" + objectName);
            throw Throwables.failure(ex);
        }

        JSONObject signedUrlObj = new JSONObject().put("signedUrl", signedUrl);

        return signedUrlObj.toString();
    }

    /**
     * Generate a presigned GET url with expire time in millis
     *
     * @param generatePresignedUrlPayload  - request body for presignedGetUrlRequest.
     * @return a json string which content the presigned GET url to allow End-Point to perform Get Object (file download)
     */
    public String generatePresignedGetUrl(final PresignedUrlRequest generatePresignedUrlPayload) {
        // Unpacks the payload and delegates, so both overloads share expiry handling, logging and
        // the {"signedUrl":...} result shape.
        return generatePresignedGetUrl(generatePresignedUrlPayload.getBucketName(), generatePresignedUrlPayload.getObjectName(), generatePresignedUrlPayload.getExpireTimeInMillis());
    }

    /**
     * setObjectACL
     *
     * @param bucketName  - the bucket name
     * @param objectKey  - object key
     * @param aclRequestPayload - aclRequestPayload
     * @return a json string including the object's acl grants
     */
    public String setObjectACL(final String bucketName, final String objectKey, final AclRequestPayload aclRequestPayload) {
        Grantee grantee = null;
        JSONObject objectAclObj = new JSONObject();
        objectAclObj.put("bucketName", bucketName);
        objectAclObj.put("objectKey", objectKey);
        try {
            // As in setBucketACL, the current ACL is extended rather than replaced; if the client
            // returns no ACL, a fresh empty list is started instead.
            AccessControlList acl = this.amazonS3.getObjectAcl(bucketName, objectKey);

            if (acl == null) {
                acl = new AccessControlList();
            }
            // Only "email" and "canonical" are recognised; any other value, null included, falls
            // back to a canonical grantee after an INFO log.
            if ("email".equals(aclRequestPayload.getGranteeType())) {
                grantee = new EmailAddressGrantee(aclRequestPayload.getGranteeId());
            } else if ("canonical".equals(aclRequestPayload.getGranteeType())) {
                grantee = new CanonicalGrantee(aclRequestPayload.getGranteeId());
            } else {
                String msg = "Unsupport granteeType:" + aclRequestPayload.getGranteeType() + " -- default to 'canonical'";
                logger.log(Level.INFO, msg);

                grantee = new CanonicalGrantee(aclRequestPayload.getGranteeId());
            }

            // Same exact-name rule as setBucketACL: an unknown permission name throws
            // IllegalArgumentException outside the AmazonServiceException catch.
            Permission objectPermission = Permission.valueOf(aclRequestPayload.getPermission());
            String msg = "bucketPermission:" + objectPermission;
            logger.log(Level.INFO, msg);
            acl.grantPermission(grantee, objectPermission);

            this.amazonS3.setObjectAcl(bucketName, objectKey, acl);

            //return acl
            List<Grant> grantedAcl = this.amazonS3.getObjectAcl(bucketName, objectKey).getGrantsAsList();
            // Built from a second read taken after the write, so the reply reflects what S3
            // stored.
            JSONArray grantList = new JSONArray();
            for (Grant grant : grantedAcl) {
                JSONObject grantObj = new JSONObject();
                grantObj.put("grantId", grant.getGrantee().getIdentifier());
                grantObj.put("grantType", grant.getGrantee().getTypeIdentifier());
                grantObj.put("permission", grant.getPermission().toString());
                grantList.put(grantObj);
            }

            // Object ACL results use the key "grant", while the bucket ACL methods use "grants";
            // getObjectACL matches this one.
            objectAclObj.put("grant", grantList);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to setObjectACL:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "setObjectACL to bucket:" + bucketName + ", objectKey:" + objectKey +  RESULT + objectAclObj.toString();
        logger.log(Level.INFO, msg);

        return objectAclObj.toString();
    }

    /**
     * getObjectACL
     *
     * @param bucketName  - the bucket name
     * @param objectKey  - object key
     * @return a json string including the object's acl grants
     */
    public String getObjectACL(final String bucketName, final String objectKey) {
        JSONObject objectAclObj = new JSONObject();
        objectAclObj.put("bucketName", bucketName);
        objectAclObj.put("objectKey", objectKey);
        try {
            // A missing bucket or key surfaces as an AmazonServiceException with the status S3
            // returns and is mapped below.
            List<Grant> grantedAcl = this.amazonS3.getObjectAcl(bucketName, objectKey).getGrantsAsList();

            JSONArray grantList = new JSONArray();
            for (Grant grant : grantedAcl) {
                JSONObject grantObj = new JSONObject();
                grantObj.put("grantId", grant.getGrantee().getIdentifier());
                grantObj.put("grantType", grant.getGrantee().getTypeIdentifier());
                grantObj.put("permission", grant.getPermission().toString());
                grantList.put(grantObj);
            }

            objectAclObj.put("grant", grantList);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to getObjectACL:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String msg = "getObjectACL to bucket:" + bucketName + ", objectKey:" + objectKey +  RESULT + objectAclObj.toString();
        logger.log(Level.INFO, msg);

        return objectAclObj.toString();
    }

    /**
     * get BucketVersioningConfiguration
     *
     * @param bucketName  - the bucket name
     * @return a json string including the bucket's versioning state and MFA delete setting
     */
    public String getBucketVersioningConfiguration(final String bucketName) {
        JSONObject bucketVersioningObj = new JSONObject();

        try {
            // Status comes back as the SDK's text value such as "Off", "Enabled" or "Suspended"; a
            // bucket that never had versioning turned on reports "Off".
            BucketVersioningConfiguration bucketVersioningConfiguration = this.amazonS3.getBucketVersioningConfiguration(bucketName);

            bucketVersioningObj.put("state", bucketVersioningConfiguration.getStatus());
            bucketVersioningObj.put("isMfaDeleteEnabled", bucketVersioningConfiguration.isMfaDeleteEnabled());
            bucketVersioningObj.put("bucketName", bucketName);
        } catch (AmazonServiceException e) {
            logger.log(Level.SEVERE, "FAILED to getBucketVersioningConfiguration.  message:" + e.getMessage());
            throw new AWSException(e.getMessage(), e, e.getStatusCode());
        }

        String response = bucketVersioningObj.toString();
        String msg = "getBucketVersioningConfiguration. response:" + response;
        logger.log(Level.INFO, msg);

        return response;
    }
}
