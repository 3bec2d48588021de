/*
 * Exercises the S3 functions through the assertion path. A direct S3 client from Calls sets up
 * state and checks it, so each answer can be compared with what the bucket actually holds. Each
 * test uses its own bucket names, so no test depends on another running first. bucket starts a
 * payload holding the bucket name and leaves it open for callers to add fields. text makes ASCII
 * bodies of an exact size, and has finds one grant in an answer's grant list.
 */
package com.dalretec;

import static com.dalretec.Calls.ok;
import static com.dalretec.Calls.s3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** R3 to R6: S3 buckets, ACLs, objects, folders and presigned URLs, through checkRequest against the S3 stand-in. */
public class S3Test {

    private static String bucket(String name) throws Exception {
        s3().createBucket(name);
        // There is no closing brace, so callers append either } or more fields ending in }.
        return "{\"bucketName\": \"" + name + "\"";
    }

    private static byte[] text(int size) {
        // Repeats the 16-character pattern enough times, then cuts it to size. For 20481 that is
        // 20481/16+1 = 1281 repeats, or 20496 characters, cut to 20481. Each character is one byte
        // in US-ASCII.
        return "0123456789abcdef".repeat(size / 16 + 1).substring(0, size).getBytes(StandardCharsets.US_ASCII);
    }

    private static boolean has(JSONArray grants, String id, String type, String permission) {
        JSONObject wanted = new JSONObject().put("grantId", id).put("grantType", type).put("permission", permission);
        for (int i = 0; i < grants.length(); i++) {
            // similar compares keys and values without regard to key order, so a grant matches
            // only if it has exactly these three fields with these values.
            if (grants.getJSONObject(i).similar(wanted)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bucketsAreCreatedListedAndDeletedWhenEmpty() throws Exception {
        String payload = "{\"bucketName\": \"r3-plain\"}";
        assertEquals("r3-plain", new JSONObject(ok("S3", "createBucket", payload)).getString("bucketName"));
        // A second create with the same name is refused with 409.
        assertEquals(409, StandIns.run("S3", "createBucket", payload).code());
        assertTrue(ok("S3", "listBucket", "{}").contains("\"r3-plain\""));

        s3().putObject("r3-plain", "left", "over");
        // A bucket that still holds an object is refused with 409 and stays in place.
        assertEquals(409, StandIns.run("S3", "deleteEmptyBucket", payload).code());
        s3().deleteObject("r3-plain", "left");
        // In us-east-1 the delete answer gives the location as US.
        assertEquals("US", new JSONObject(ok("S3", "deleteEmptyBucket", payload)).getString("location"));
        assertFalse(ok("S3", "listBucket", "{}").contains("\"r3-plain\""));
        // Deleting a bucket that is already gone gives 404.
        assertEquals(404, StandIns.run("S3", "deleteEmptyBucket", payload).code());
    }

    @Test
    public void deepDeleteRemovesTheObjectsAndTheBucket() throws Exception {
        String payload = bucket("r3-deep") + "}";
        s3().putObject("r3-deep", "a.txt", "alpha");
        s3().putObject("r3-deep", "b/c.txt", "gamma!");
        JSONArray objects = new JSONObject(ok("S3", "deepDeleteBucket", payload)).getJSONArray("objects");
        assertEquals(2, objects.length());
        // b/c.txt is the second entry, and its size of 6 is the byte length of gamma!.
        assertEquals("b/c.txt", objects.getJSONObject(1).getString("key"));
        assertEquals(6, objects.getJSONObject(1).getInt("size"));
        assertFalse(s3().doesBucketExistV2("r3-deep"));
    }

    @Test
    public void versionsAreReportedAndDeletedKeepingTheBucket() throws Exception {
        String payload = bucket("r3-versions") + "}";
        // A bucket that never had versioning set reports Off.
        assertEquals("Off", new JSONObject(ok("S3", "getBucketVersioningConfiguration", payload)).getString("state"));
        s3().setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest("r3-versions",
                new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED)));
        assertEquals("Enabled", new JSONObject(ok("S3", "getBucketVersioningConfiguration", payload)).getString("state"));

        s3().putObject("r3-versions", "doc", "first");
        s3().putObject("r3-versions", "doc", "second");
        // Two versions and the delete marker the first pass leaves.
        assertEquals(3, new JSONObject(ok("S3", "deleteBucketVersions", payload)).getJSONArray("versions").length());
        // Every version and marker is gone but the bucket is kept, so deleteEmptyBucket can remove
        // it afterwards.
        assertTrue(s3().listVersions("r3-versions", "").getVersionSummaries().isEmpty());
        ok("S3", "deleteEmptyBucket", payload);
    }

    @Test
    public void grantsAddedToBucketsAndObjectsAreKept() throws Exception {
        String payload = bucket("r4-acl");
        JSONArray grants = new JSONObject(ok("S3", "setBucketACL",
                payload + ", \"granteeType\": \"canonical\", \"granteeId\": \"reader-id\", \"permission\": \"Read\"}")).getJSONArray("grants");
        // The owner's FULL_CONTROL grant comes first, followed by the added READ grant.
        assertEquals(2, grants.length());
        assertEquals("FULL_CONTROL", grants.getJSONObject(0).getString("permission"));
        assertTrue(has(new JSONObject(ok("S3", "getBucketACL", payload + "}")).getJSONArray("grants"), "reader-id", "id", "READ"));

        s3().putObject(new PutObjectRequest("r4-acl", "page", new ByteArrayInputStream(new byte[] {1}), new ObjectMetadata())
                .withCannedAcl(CannedAccessControlList.PublicRead));
        String object = payload + ", \"objectKey\": \"page\"";
        // The object ACL answer names its list grant, not grants. The PublicRead canned ACL gives
        // the AllUsers group READ, identified by URI.
        assertTrue(has(new JSONObject(ok("S3", "getObjectACL", object + "}")).getJSONArray("grant"),
                "http://acs.amazonaws.com/groups/global/AllUsers", "uri", "READ"));
        ok("S3", "setObjectACL", object + ", \"granteeType\": \"email\", \"granteeId\": \"ops@example.com\", \"permission\": \"WriteAcp\"}");
        JSONArray objectGrants = new JSONObject(ok("S3", "getObjectACL", object + "}")).getJSONArray("grant");
        // There are three grants: the owner and AllUsers from the canned ACL, plus the email grant
        // just added. An email grantee with WriteAcp comes back as emailAddress with WRITE_ACP.
        assertEquals(3, objectGrants.length());
        assertTrue(has(objectGrants, "ops@example.com", "emailAddress", "WRITE_ACP"));
        assertEquals(404, StandIns.run("S3", "getBucketACL", "{\"bucketName\": \"r4-none\"}").code());
    }

    @Test
    public void objectsAreListedDownloadedCopiedAndDeleted() throws Exception {
        String payload = bucket("r5-objects");
        s3().createBucket("r5-copies");
        s3().putObject("r5-objects", "note.json", "{\"n\": 1}");
        s3().putObject("r5-objects", "x", "x");
        s3().putObject("r5-objects", "y", "y");
        // The listing is a plain array of key names: note.json, x, y.
        assertEquals("[\"note.json\",\"x\",\"y\"]", new JSONObject(ok("S3", "listObjects", payload + "}")).getJSONArray("objects").toString());
        // A small object is answered inline as its own text, not wrapped in JSON.
        assertEquals("{\"n\": 1}", ok("S3", "downloadObject", payload + ", \"objectName\": \"note.json\"}"));

        JSONArray copied = new JSONArray(ok("S3", "copyObject",
                "{\"fromBucket\": \"r5-objects\", \"fromObject\": \"note.json\", \"toBucket\": \"r5-copies\", \"toObject\": \"copy.json\"}"));
        String etag = s3().getObjectMetadata("r5-objects", "note.json").getETag();
        // copyObject answers with a JSON array, and one of its entries must carry the source
        // object's ETag.
        assertTrue(copied.toString(), copied.toString().contains(new JSONObject().put("eTag", etag).toString()));
        assertEquals("{\"n\": 1}", s3().getObjectAsString("r5-copies", "copy.json"));

        JSONObject deleted = new JSONObject(ok("S3", "deleteObject", payload + ", \"objectName\": \"note.json\"}"));
        // A contentLength of 8 is the byte length of {"n": 1}.
        assertEquals(8, deleted.getInt("contentLength"));
        // A second delete of the same key gives 404.
        assertEquals(404, StandIns.run("S3", "deleteObject", payload + ", \"objectName\": \"note.json\"}").code());
        assertEquals("[\"x\",\"y\"]", new JSONObject(ok("S3", "deleteMultipleObjects", payload + ", \"keys\": [\"x\", \"y\"]}"))
                .getJSONArray("deletedObjects").toString());
        assertTrue(s3().listObjects("r5-objects").getObjectSummaries().isEmpty());
    }

    /** The rule under downloadObject: up to 20480 bytes come inline, a larger object as a presigned URL that serves it. */
    @Test
    public void downloadsAbove20KBComeAsAPresignedUrl() throws Exception {
        String payload = bucket("r5-large");
        s3().putObject("r5-large", "limit", new String(text(20480), StandardCharsets.US_ASCII));
        s3().putObject("r5-large", "over", new String(text(20481), StandardCharsets.US_ASCII));
        // At exactly 20480 bytes the object still comes inline, so the answer is the body itself.
        assertEquals(20480, ok("S3", "downloadObject", payload + ", \"objectName\": \"limit\"}").length());
        String url = new JSONObject(ok("S3", "downloadObject", payload + ", \"objectName\": \"over\"}")).getString("signedUrl");
        // Calls.https answers with the status and then the body bytes, and fetching the signed URL
        // gives back all 20481 bytes.
        assertArrayEquals(text(20481), (byte[]) Calls.https("GET", url, null, null)[1]);
    }

    @Test
    public void foldersAreCreatedOnceAndDeleted() throws Exception {
        String payload = bucket("r5-folders") + ", \"folderName\": \"reports\"}";
        assertEquals("reports", new JSONObject(ok("S3", "createFolder", payload)).getString("folderName"));
        // A folder is stored as an object whose key is the folder name plus a slash.
        assertTrue(s3().doesObjectExist("r5-folders", "reports/"));
        // Creating a folder that already exists gives 409.
        assertEquals(409, StandIns.run("S3", "createFolder", payload).code());
        ok("S3", "deleteFolder", payload);
        assertFalse(s3().doesObjectExist("r5-folders", "reports/"));
    }

    @Test
    public void presignedUrlsUploadAndDownload() throws Exception {
        // The URL expires after 60000 ms, which is one minute. The put and get URL requests share
        // this payload and close it differently.
        String payload = bucket("r6-presigned") + ", \"resourceKey\": \"up.txt\", \"expireTimeInMillis\": 60000";
        String put = new JSONObject(ok("S3", "generatePresignedPutUrl", payload + ", \"contentType\": \"text/plain\", \"isPublicRead\": true}"))
                .getString("signedUrl");
        // The upload sends text/plain, the content type the URL was requested with.
        assertEquals(200, Calls.https("PUT", put, "text/plain", "uploaded".getBytes(StandardCharsets.UTF_8))[0]);
        assertEquals("text/plain", s3().getObjectMetadata("r6-presigned", "up.txt").getContentType());
        // Setting isPublicRead to true leaves an ACL that names the AllUsers group.
        assertTrue(s3().getObjectAcl("r6-presigned", "up.txt").toString().contains("AllUsers"));

        String get = new JSONObject(ok("S3", "generatePresignedGetUrl", payload + "}")).getString("signedUrl");
        assertEquals("uploaded", new String((byte[]) Calls.https("GET", get, null, null)[1], StandardCharsets.UTF_8));
    }
}
