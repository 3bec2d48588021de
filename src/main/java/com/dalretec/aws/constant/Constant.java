/*
 * Central set of JSON property names that the request parsers look up, pulled into the payload
 * classes by static import so each key is spelled in one place. The values are matched
 * case-sensitively against incoming bodies, so editing a value changes what clients have to send,
 * while renaming a constant only changes Java code.
 */
package com.dalretec.aws.constant;

public class Constant {
  /**
   * Each constant's value is the literal JSON key; the Java name is only an alias and does not
   * always match the value letter for letter.
   */
  public static final String BUCKET_NAME = "bucketName";
  public static final String FOLDER_NAME = "folderName";
  public static final String FROM_BUCKET = "fromBucket";
  public static final String FROM_OBJECT = "fromObject";
  public static final String TO_BUCKET = "toBucket";
  public static final String TO_OBJECT = "toObject";
  public static final String OBJECT_NAME = "objectName";
  public static final String OBJECT_KEY = "objectKey";
  public static final String RESOURCE_KEY = "resourceKey";
  public static final String EXPIRE_TIME_IN_MILLS = "expireTimeInMillis";
  public static final String IS_PUBLIC_READ = "isPublicRead";
  public static final String CONTENT_TYPE = "contentType";
  public static final String GRANTEE_TYPE = "granteeType";
  public static final String GRANTEE_ID = "granteeId";
  public static final String GRANT_ID = "grantId";
  public static final String GRANT_TYPE = "grantType";
  public static final String GRANTS = "grants";
  public static final String GRANT = "grant";
  public static final String PERMISSION = "permission";
  public static final String OWNER = "owner";
  public static final String CREATE_DATE = "createDate";
  public static final String BUCKET_LIST = "bucketList";
  /**
   * FUNCTION_NAME through S3_KEY, together with DESCRIPTION and ENVIRONMENT, are the keys the
   * Lambda payload classes read from request bodies.
   */
  public static final String FUNCTION_NAME = "functionName";
  public static final String FUNCTION_PAYLOAD = "functionPayload";
  public static final String FUNCTION_ARN = "functionArn";
  /**
   * Unlike the camel-case keys around it, this value begins with capitals, so
   * UpdateFunctionConfigRequest picks up a KMS key only under the exact property KMSKeyArn.
   */
  public static final String KMS_KEY_ARN = "KMSKeyArn";
  public static final String MEMORY_SIZE = "memorySize";
  public static final String ROLE = "role";
  public static final String RUNTIME = "runtime";
  public static final String TIMEOUT = "timeout";
  public static final String HANDLER = "handler";
  public static final String S3_BUCKET = "s3Bucket";
  public static final String S3_KEY = "s3Key";
  public static final String DESCRIPTION = "description";
  public static final String ENVIRONMENT = "environment";
  public static final String VERSION = "version";
  public static final String LAST_MODIFIED = "lastModified";
  public static final String CODE_SIZE = "codeSize";
  public static final String SIZE = "size";
  public static final String LOCATION = "location";
  public static final String EMAIL = "email";
  public static final String CANONICAL = "canonical";
  public static final String OBJECTS = "objects";
  public static final String KEY = "key";
  public static final String KEYS = "keys";
  public static final String STATE = "state";
  public static final String VERSION_ID = "versionId";
  public static final String VERSIONS = "versions";

  private Constant() { /* Disable instantiation constructor */ }
}
