/* Stand-in for AWS S3: serves, path-style (/bucket/key), the REST XML requests that the SDK v1
 * client sends for the calls of com.dalretec.aws.api.S3.S3 (buckets, their location, ACLs,
 * versioning and versions; objects put, get, head, copy, delete, multi-delete and their ACLs) and
 * the uploads and downloads through presigned URLs. Everything is kept in memory. Signatures, in a
 * header or in the query string, are accepted unchecked; every request acts as the one owner. */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Routes each request under one lock, by method, path and query flags, to bucket or object
 * handling, and keeps each key's versions in a list whose last entry is the current one. Unlike
 * S3, every listing is one page with IsTruncated false, max-keys, marker and delimiter are never
 * read, and a list-type=2 request still gets the version 1 result.
 */
public class S3Stub implements HttpHandler {
    static final String OWNER_ID = "5374616e642d696e206f776e657220666f72207468652053332073746f7265";
    static final String OWNER_NAME = "stand-in";
    private static final String NS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
    private static final String GROUPS = "http://acs.amazonaws.com/groups/global/";
    private static final DateTimeFormatter ISO_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** A grantee (its xsi:type and its ID, EmailAddress or URI) and the permission granted. */
    record Grant(String type, String id, String permission) {
    }

    /** One version of a key: content and metadata, or a delete marker. */
    static final class Version {
        final String id;
        final byte[] data;
        final String etag;
        final String contentType;
        final Instant modified = Instant.now();
        final boolean marker;
        List<Grant> acl;

        Version(String id, byte[] data, String contentType, List<Grant> acl) {
            this.id = id;
            this.data = data;
            this.etag = data == null ? null : md5(data);
            this.contentType = contentType;
            this.acl = acl;
            this.marker = data == null;
        }
    }

    static final class Bucket {
        final String name;
        final String location;
        final Instant created = Instant.now();
        String versioning; // null (never set), Enabled or Suspended
        List<Grant> acl;
        /** Each key's versions, oldest first. */
        final TreeMap<String, List<Version>> keys = new TreeMap<>();

        Bucket(String name, String location, List<Grant> acl) {
            this.name = name;
            this.location = location;
            this.acl = acl;
        }

        Version current(String key) {
            List<Version> versions = keys.get(key);
            Version last = versions == null ? null : versions.get(versions.size() - 1);
            return last == null || last.marker ? null : last;
        }
    }

    /** An S3 error: its status, code and message, sent as S3's XML error body. */
    static final class S3Error extends RuntimeException {
        final int status;
        final String code;

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Reply {
        int status = 200;
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply header(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
            return this;
        }
    }

    private final Map<String, Bucket> buckets = new TreeMap<>();
    private long versionCounter;

    /** The content of an object (a given version, or the current one), or null; for LambdaStub. */
    public synchronized byte[] content(String bucketName, String key, String versionId) {
        Bucket bucket = buckets.get(bucketName);
        Version version = bucket == null ? null : find(bucket, key, versionId);
        return version == null || version.marker ? null : version.data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Headers headers = exchange.getRequestHeaders();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String encoding = headers.getFirst("Content-Encoding");
            String sha = headers.getFirst("x-amz-content-sha256");
            if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
                body = unchunk(body);
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), bucket, key, query, headers, body);
            }
        } catch (S3Error e) {
            reply = error(e.status, e.code, e.getMessage());
        } catch (Exception e) {
            reply = error(500, "InternalError", String.valueOf(e));
        }
        reply.headers.putIfAbsent("x-amz-request-id", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply route(String method, String name, String key, Map<String, String> query, Headers headers, byte[] body)
            throws Exception {
        if (name.isEmpty()) {
            return xml(listBuckets());
        }
        if (key.isEmpty()) {
            switch (method) {
                case "PUT":
                    if (query.containsKey("acl")) {
                        bucket(name).acl = aclFrom(headers, body);
                    } else if (query.containsKey("versioning")) {
                        // Only the Status element is read; an MFADelete setting in the body is
                        // ignored.
                        bucket(name).versioning = between(new String(body, StandardCharsets.UTF_8), "Status");
                    } else {
                        createBucket(name, headers, body);
                    }
                    return new Reply().header("Location", "/" + name);
                case "GET":
                    Bucket bucket = bucket(name);
                    if (query.containsKey("acl")) {
                        return xml(acl(bucket.acl));
                    } else if (query.containsKey("location")) {
                        return xml("<LocationConstraint" + NS + ">" + esc(bucket.location) + "</LocationConstraint>");
                    } else if (query.containsKey("versioning")) {
                        return xml("<VersioningConfiguration" + NS + ">"
                                + (bucket.versioning == null ? "" : "<Status>" + bucket.versioning + "</Status>")
                                + "</VersioningConfiguration>");
                    } else if (query.containsKey("versions")) {
                        return xml(list(bucket, query, true));
                    }
                    return xml(list(bucket, query, false));
                case "HEAD":
                    bucket(name);
                    // This is always us-east-1, where S3 answers with the region the bucket was
                    // created in.
                    return new Reply().header("x-amz-bucket-region", "us-east-1");
                case "DELETE":
                    if (!bucket(name).keys.isEmpty()) {
                        throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
                    }
                    buckets.remove(name);
                    Reply gone = new Reply();
                    gone.status = 204;
                    return gone;
                default:
                    if (method.equals("POST") && query.containsKey("delete")) {
                        return xml(deleteObjects(bucket(name), body));
                    }
                    throw new S3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        }
        Bucket bucket = bucket(name);
        String versionId = query.get("versionId");
        switch (method) {
            case "PUT":
                if (query.containsKey("acl")) {
                    object(bucket, key, versionId).acl = aclFrom(headers, body);
                    return new Reply();
                }
                String source = headers.getFirst("x-amz-copy-source");
                if (source != null) {
                    return copy(bucket, key, source, headers);
                }
                String canned = query.getOrDefault("x-amz-acl", headers.getFirst("x-amz-acl"));
                // Only the Content-Type and ACL are kept. x-amz-meta-* user metadata and headers
                // such as Cache-Control are dropped, and Content-MD5 is never compared. S3 stores
                // that metadata and rejects a mismatched digest with BadDigest.
                Version version = put(bucket, key, body, headers.getFirst("Content-Type"), canned(canned));
                return new Reply().header("ETag", quote(version.etag)).header("x-amz-version-id", versionHeader(bucket, version));
            case "GET":
            case "HEAD":
                Version found = object(bucket, key, versionId);
                if (query.containsKey("acl")) {
                    return xml(acl(found.acl));
                }
                // Range and conditional headers such as If-Match or If-None-Match are not read.
                // The whole object always comes back with 200, even though Accept-Ranges
                // advertises bytes, where S3 would answer 206, 304 or 412.
                Reply reply = new Reply().header("ETag", quote(found.etag))
                        .header("Last-Modified", HTTP_DATE.format(found.modified))
                        .header("Content-Type", found.contentType == null ? "binary/octet-stream" : found.contentType)
                        .header("Content-Length", String.valueOf(found.data.length))
                        .header("Accept-Ranges", "bytes")
                        .header("x-amz-version-id", versionHeader(bucket, found));
                reply.body = found.data;
                return reply;
            case "DELETE":
                Reply deleted = delete(bucket, key, versionId, new Reply());
                deleted.status = 204;
                return deleted;
            default:
                throw new S3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void createBucket(String name, Headers headers, byte[] body) {
        // No bucket-name rules are checked, where S3 rejects a bad name with InvalidBucketName.
        if (buckets.containsKey(name)) {
            throw new S3Error(409, "BucketAlreadyOwnedByYou",
                    "Your previous request to create the named bucket succeeded and you already own it.");
        }
        String location = between(new String(body, StandardCharsets.UTF_8), "LocationConstraint");
        buckets.put(name, new Bucket(name, location == null ? "" : location, canned(headers.getFirst("x-amz-acl"))));
    }

    private Bucket bucket(String name) {
        Bucket bucket = buckets.get(name);
        if (bucket == null) {
            throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        return bucket;
    }

    private static Version find(Bucket bucket, String key, String versionId) {
        if (versionId == null) {
            return bucket.current(key);
        }
        for (Version version : bucket.keys.getOrDefault(key, List.of())) {
            if (version.id.equals(versionId)) {
                return version;
            }
        }
        return null;
    }

    private static Version object(Bucket bucket, String key, String versionId) {
        Version version = find(bucket, key, versionId);
        // A delete marker asked for by versionId gets 404 NoSuchVersion here, where S3 answers 405
        // with x-amz-delete-marker. A key whose current version is a marker gets 404 without that
        // header, which S3 would include.
        if (version == null || version.marker) {
            throw new S3Error(404, versionId == null ? "NoSuchKey" : "NoSuchVersion",
                    versionId == null ? "The specified key does not exist." : "The specified version does not exist.");
        }
        return version;
    }

    /** Stores a new version: a fresh id when versioning is enabled, else the one "null" version. */
    private Version put(Bucket bucket, String key, byte[] data, String contentType, List<Grant> acl) {
        boolean versioned = "Enabled".equals(bucket.versioning);
        Version version = new Version(versioned ? nextVersionId() : "null", data, contentType, acl);
        List<Version> versions = bucket.keys.computeIfAbsent(key, k -> new ArrayList<>());
        if (!versioned) {
            versions.removeIf(old -> old.id.equals("null"));
        }
        versions.add(version);
        return version;
    }

    /** Deletes one version, or the key: on a versioned bucket that adds a delete marker. */
    private Reply delete(Bucket bucket, String key, String versionId, Reply reply) {
        List<Version> versions = bucket.keys.get(key);
        if (versionId != null) {
            if (versions != null) {
                versions.removeIf(version -> version.id.equals(versionId));
            }
            reply.header("x-amz-version-id", versionId);
        } else if (bucket.versioning != null) {
            if (versions != null || "Enabled".equals(bucket.versioning)) {
                Version marker = put(bucket, key, null, null, List.of());
                reply.header("x-amz-delete-marker", "true").header("x-amz-version-id", marker.id);
            }
        } else {
            bucket.keys.remove(key);
        }
        if (versions != null && versions.isEmpty()) {
            bucket.keys.remove(key);
        }
        return reply;
    }

    private Reply copy(Bucket bucket, String key, String source, Headers headers) {
        int question = source.indexOf("?versionId=");
        String versionId = question < 0 ? null : source.substring(question + 11);
        String path = URLDecoder.decode((question < 0 ? source : source.substring(0, question)).replace("+", "%2B"),
                StandardCharsets.UTF_8);
        path = path.startsWith("/") ? path.substring(1) : path;
        int slash = path.indexOf('/');
        if (slash < 0) {
            throw new S3Error(400, "InvalidArgument", "Copy Source must mention the source bucket and key");
        }
        Version from = object(bucket(path.substring(0, slash)), path.substring(slash + 1), versionId);
        boolean replace = "REPLACE".equals(headers.getFirst("x-amz-metadata-directive"));
        Version copied = put(bucket, key, from.data, replace ? headers.getFirst("Content-Type") : from.contentType,
                canned(headers.getFirst("x-amz-acl")));
        return xml("<CopyObjectResult" + NS + "><LastModified>" + iso(copied.modified) + "</LastModified><ETag>"
                + esc(quote(copied.etag)) + "</ETag></CopyObjectResult>")
                .header("x-amz-version-id", versionHeader(bucket, copied));
    }

    private String deleteObjects(Bucket bucket, byte[] body) throws Exception {
        Element root = parse(body);
        boolean quiet = "true".equals(text(root, "Quiet"));
        StringBuilder xml = new StringBuilder("<DeleteResult" + NS + ">");
        NodeList objects = root.getElementsByTagName("Object");
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            String key = text(object, "Key");
            String versionId = text(object, "VersionId");
            Reply reply = delete(bucket, key, versionId, new Reply());
            if (!quiet) {
                xml.append("<Deleted><Key>").append(esc(key)).append("</Key>");
                if (versionId != null) {
                    xml.append("<VersionId>").append(esc(versionId)).append("</VersionId>");
                }
                if (reply.headers.containsKey("x-amz-delete-marker")) {
                    xml.append("<DeleteMarker>true</DeleteMarker><DeleteMarkerVersionId>")
                            .append(reply.headers.get("x-amz-version-id")).append("</DeleteMarkerVersionId>");
                }
                xml.append("</Deleted>");
            }
        }
        return xml.append("</DeleteResult>").toString();
    }

    private String listBuckets() {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + NS + ">" + owner("Owner") + "<Buckets>");
        for (Bucket bucket : buckets.values()) {
            xml.append("<Bucket><Name>").append(esc(bucket.name)).append("</Name><CreationDate>")
                    .append(iso(bucket.created)).append("</CreationDate></Bucket>");
        }
        return xml.append("</Buckets></ListAllMyBucketsResult>").toString();
    }

    /** A bucket's listing: current objects (ListBucketResult) or every version and delete marker. */
    private static String list(Bucket bucket, Map<String, String> query, boolean versions) {
        String prefix = query.getOrDefault("prefix", "");
        boolean url = "url".equals(query.get("encoding-type"));
        String root = versions ? "ListVersionsResult" : "ListBucketResult";
        StringBuilder xml = new StringBuilder("<" + root + NS + "><Name>" + esc(bucket.name) + "</Name><Prefix>" + esc(encode(prefix, url))
                + "</Prefix><MaxKeys>1000</MaxKeys>" + (url ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>false</IsTruncated>");
        bucket.keys.forEach((key, all) -> {
            for (int i = all.size() - 1; key.startsWith(prefix) && i >= (versions ? 0 : all.size() - 1); i--) {
                Version version = all.get(i);
                String element = !versions ? "Contents" : version.marker ? "DeleteMarker" : "Version";
                if (!versions && version.marker) {
                    continue;
                }
                xml.append('<').append(element).append("><Key>").append(esc(encode(key, url))).append("</Key>");
                if (versions) {
                    xml.append("<VersionId>").append(esc(version.id)).append("</VersionId><IsLatest>").append(i == all.size() - 1)
                            .append("</IsLatest>");
                }
                xml.append("<LastModified>").append(iso(version.modified)).append("</LastModified>");
                if (!version.marker) {
                    xml.append("<ETag>").append(esc(quote(version.etag))).append("</ETag><Size>").append(version.data.length)
                            .append("</Size><StorageClass>STANDARD</StorageClass>");
                }
                xml.append(owner("Owner")).append("</").append(element).append('>');
            }
        });
        return xml.append("</").append(root).append('>').toString();
    }

    private static String acl(List<Grant> grants) {
        StringBuilder xml = new StringBuilder("<AccessControlPolicy" + NS + ">" + owner("Owner") + "<AccessControlList>");
        for (Grant grant : grants) {
            String field = "Group".equals(grant.type()) ? "URI" : "AmazonCustomerByEmail".equals(grant.type()) ? "EmailAddress" : "ID";
            xml.append("<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"")
                    .append(grant.type()).append("\"><").append(field).append('>').append(esc(grant.id()))
                    .append("</").append(field).append('>');
            if (OWNER_ID.equals(grant.id())) {
                xml.append("<DisplayName>" + OWNER_NAME + "</DisplayName>");
            }
            xml.append("</Grantee><Permission>").append(grant.permission()).append("</Permission></Grant>");
        }
        return xml.append("</AccessControlList></AccessControlPolicy>").toString();
    }

    /** The grants of an ACL put: a canned ACL header, else the AccessControlPolicy body. */
    private static List<Grant> aclFrom(Headers headers, byte[] body) throws Exception {
        if (headers.getFirst("x-amz-acl") != null || body.length == 0) {
            return canned(headers.getFirst("x-amz-acl"));
        }
        List<Grant> grants = new ArrayList<>();
        NodeList list = parse(body).getElementsByTagName("Grant");
        for (int i = 0; i < list.getLength(); i++) {
            Element grant = (Element) list.item(i);
            Element grantee = (Element) grant.getElementsByTagName("Grantee").item(0);
            String type = grantee.getAttribute("xsi:type");
            String id = text(grantee, "Group".equals(type) ? "URI" : "AmazonCustomerByEmail".equals(type) ? "EmailAddress" : "ID");
            grants.add(new Grant(type, id, text(grant, "Permission")));
        }
        return grants;
    }

    /** The owner's FULL_CONTROL plus the groups a canned ACL names. */
    private static List<Grant> canned(String canned) {
        List<Grant> grants = new ArrayList<>(List.of(new Grant("CanonicalUser", OWNER_ID, "FULL_CONTROL")));
        if ("public-read".equals(canned) || "public-read-write".equals(canned)) {
            grants.add(new Grant("Group", GROUPS + "AllUsers", "READ"));
        }
        if ("public-read-write".equals(canned)) {
            grants.add(new Grant("Group", GROUPS + "AllUsers", "WRITE"));
        }
        if ("authenticated-read".equals(canned)) {
            grants.add(new Grant("Group", GROUPS + "AuthenticatedUsers", "READ"));
        }
        return grants;
    }

    private static String versionHeader(Bucket bucket, Version version) {
        return bucket.versioning == null ? null : version.id;
    }

    private String nextVersionId() {
        return String.format("v%08d.", ++versionCounter) + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String owner(String element) {
        return "<" + element + "><ID>" + OWNER_ID + "</ID><DisplayName>" + OWNER_NAME + "</DisplayName></" + element + ">";
    }

    private static Reply xml(String body) {
        Reply reply = new Reply().header("Content-Type", "application/xml");
        reply.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply error(int status, String code, String message) {
        Reply reply = xml("<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId></Error>");
        reply.status = status;
        return reply;
    }

    /** Decodes an aws-chunked body: "hex-size;chunk-signature=...\r\n" data "\r\n", up to size 0. */
    static byte[] unchunk(byte[] body) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            StringBuilder line = new StringBuilder();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    return out.toByteArray();
                }
                line.append((char) c);
            }
            String size = line.toString().trim().split(";")[0];
            if (size.isEmpty()) {
                continue;
            }
            int length = Integer.parseInt(size, 16);
            if (length == 0) {
                return out.toByteArray();
            }
            out.write(in.readNBytes(length));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                query.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Element parse(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String between(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">");
        return start < 0 || end < start ? null : xml.substring(start + tag.length() + 2, end).trim();
    }

    private static String encode(String text, boolean url) {
        return url ? URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20") : text;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quote(String etag) {
        return "\"" + etag + "\"";
    }

    private static String iso(Instant instant) {
        return ISO_DATE.format(instant);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
