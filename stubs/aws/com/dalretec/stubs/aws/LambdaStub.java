/* Stand-in for AWS Lambda: serves the REST JSON requests (/2015-03-31/functions...) that the SDK v1
 * client sends for the calls of com.dalretec.aws.api.lambda.Lambda: create, get, list, update code
 * (publish makes a numbered version), update configuration, delete and invoke. Functions are kept in
 * memory with their whole configuration; their code must be an object in the S3 stand-in, whose
 * size and SHA-256 they report. No function's code is ever run: invoke answers with the event
 * payload it was given, since running code would outgrow every caller. */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every function in memory under its plain name and serves each request under one lock, but
 * differs from AWS Lambda in fixed ways: every ARN carries account 000000000000 and us-east-1
 * whatever the caller's, a new function is Active at once rather than Pending, and the role is
 * only checked to be non-empty, never to exist.
 */
public class LambdaStub implements HttpHandler {
    private static final String PREFIX = "/2015-03-31/functions";
    private static final String ARN = "arn:aws:lambda:us-east-1:000000000000:function:";
    private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /** A function: its $LATEST configuration and its published versions. */
    private static final class Function {
        JSONObject latest;
        final List<JSONObject> versions = new ArrayList<>();
    }

    /** A Lambda error: HTTP status, error type and message. */
    private static final class LambdaError extends RuntimeException {
        final int status;
        final String type;

        LambdaError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private final S3Stub s3;
    private final Map<String, Function> functions = new TreeMap<>();

    public LambdaStub(S3Stub s3) {
        this.s3 = s3;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        String executed = null;
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(PREFIX)) {
                throw new LambdaError(404, "UnknownOperationException", "Unknown operation " + path);
            }
            String[] parts = path.substring(PREFIX.length()).replaceAll("^/+|/+$", "").split("/");
            String name = parts[0].isEmpty() ? null : URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String action = parts.length > 1 ? parts[1] : "";
            String method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (name == null && method.equals("POST")) {
                    status = 201;
                    body = create(new JSONObject(new String(raw, StandardCharsets.UTF_8))).toString();
                } else if (name == null && method.equals("GET")) {
                    JSONArray list = new JSONArray();
                    // One page holds all functions with no NextMarker, where AWS Lambda returns at
                    // most 50 per page.
                    functions.values().forEach(function -> list.put(function.latest));
                    body = new JSONObject().put("Functions", list).toString();
                } else if (name != null && action.isEmpty() && method.equals("GET")) {
                    JSONObject configuration = function(name).latest;
                    body = new JSONObject().put("Configuration", configuration).put("Code", new JSONObject()
                            .put("RepositoryType", "S3").put("Location", configuration.optString("CodeLocation"))).toString();
                } else if (name != null && action.isEmpty() && method.equals("DELETE")) {
                    functions.remove(function(name).latest.getString("FunctionName"));
                    status = 204;
                    body = "";
                } else if (action.equals("code") && method.equals("PUT")) {
                    body = updateCode(name, new JSONObject(new String(raw, StandardCharsets.UTF_8))).toString();
                } else if (action.equals("configuration") && method.equals("PUT")) {
                    body = updateConfiguration(name, new JSONObject(new String(raw, StandardCharsets.UTF_8))).toString();
                } else if (action.equals("invocations") && method.equals("POST")) {
                    executed = function(name).latest.getString("Version");
                    // DryRun is not told apart here: it gets 200 and the payload back, where AWS
                    // Lambda answers 204 with no body.
                    status = "Event".equals(exchange.getRequestHeaders().getFirst("X-Amz-Invocation-Type")) ? 202 : 200;
                    body = status == 200 ? new String(raw, StandardCharsets.UTF_8) : "";
                } else {
                    throw new LambdaError(404, "UnknownOperationException", "Unknown operation " + method + " " + path);
                }
            }
        } catch (LambdaError e) {
            status = e.status;
            body = error(exchange, e.type, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(exchange, "ServiceException", String.valueOf(e));
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        if (executed != null) {
            exchange.getResponseHeaders().set("X-Amz-Executed-Version", executed);
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    private JSONObject create(JSONObject request) {
        String name = required(request, "FunctionName");
        if (functions.containsKey(name)) {
            throw new LambdaError(409, "ResourceConflictException", "Function already exist: " + name);
        }
        required(request, "Role");
        required(request, "Runtime");
        required(request, "Handler");
        JSONObject latest = new JSONObject().put("FunctionName", name).put("FunctionArn", ARN + name)
                .put("Description", "").put("Timeout", 3).put("MemorySize", 128).put("Version", "$LATEST")
                .put("PackageType", "Zip").put("State", "Active").put("LastUpdateStatus", "Successful");
        merge(latest, request, "FunctionName", "Code", "Publish");
        code(latest, request.optJSONObject("Code") == null ? new JSONObject() : request.getJSONObject("Code"));
        Function function = new Function();
        function.latest = latest;
        functions.put(name, function);
        return request.optBoolean("Publish") ? publish(function) : latest;
    }

    private JSONObject updateCode(String name, JSONObject request) {
        Function function = function(name);
        code(function.latest, request);
        touch(function.latest);
        return request.optBoolean("Publish") ? publish(function) : function.latest;
    }

    private JSONObject updateConfiguration(String name, JSONObject request) {
        Function function = function(name);
        merge(function.latest, request, "FunctionName", "RevisionId");
        touch(function.latest);
        return function.latest;
    }

    /** Publishes $LATEST as the next numbered version and returns that version's configuration. */
    private JSONObject publish(Function function) {
        // A new version is added even when nothing changed since the last one, where AWS Lambda
        // hands back that last version instead.
        String number = String.valueOf(function.versions.size() + 1);
        JSONObject version = new JSONObject(function.latest.toString()).put("Version", number)
                .put("FunctionArn", function.latest.getString("FunctionArn") + ":" + number);
        function.versions.add(version);
        return version;
    }

    /** Takes the code from the S3 stand-in: its location, size and SHA-256. */
    private void code(JSONObject configuration, JSONObject code) {
        String bucket = required(code, "S3Bucket");
        String key = required(code, "S3Key");
        byte[] zip = s3.content(bucket, key, code.optString("S3ObjectVersion", null));
        if (zip == null) {
            throw new LambdaError(400, "InvalidParameterValueException",
                    "Error occurred while GetObject. S3 Error Code: NoSuchKey. S3 Error Message: The specified key does not exist.");
        }
        // A plain local path, where AWS Lambda gives a presigned URL that expires.
        configuration.put("CodeLocation", "https://127.0.0.1:" + AwsStubServer.S3_PORT + "/" + bucket + "/" + key);
        try {
            configuration.put("CodeSize", zip.length).put("CodeSha256",
                    Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(zip)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        touch(configuration);
    }

    /** Copies the request's settings into the configuration, checking the memory and timeout limits. */
    private static void merge(JSONObject configuration, JSONObject request, String... skipped) {
        int memory = request.optInt("MemorySize", configuration.getInt("MemorySize"));
        int timeout = request.optInt("Timeout", configuration.getInt("Timeout"));
        if (memory < 128 || memory > 10240) {
            throw new LambdaError(400, "InvalidParameterValueException", "1 validation error detected: Value '" + memory
                    + "' at 'memorySize' failed to satisfy constraint: Member must have value greater than or equal to 128");
        }
        if (timeout < 1 || timeout > 900) {
            throw new LambdaError(400, "InvalidParameterValueException", "1 validation error detected: Value '" + timeout
                    + "' at 'timeout' failed to satisfy constraint: Member must have value between 1 and 900");
        }
        for (String key : request.keySet()) {
            if (!List.of(skipped).contains(key)) {
                configuration.put(key, request.get(key));
            }
        }
        JSONObject vpc = configuration.optJSONObject("VpcConfig");
        if (vpc != null) {
            vpc.put("VpcId", vpc.optJSONArray("SubnetIds") == null ? "" : "vpc-0000stand1n");
        }
    }

    private static void touch(JSONObject configuration) {
        configuration.put("LastModified", MODIFIED.format(ZonedDateTime.now(ZoneOffset.UTC)))
                .put("RevisionId", UUID.randomUUID().toString());
    }

    private Function function(String name) {
        int colon = name.indexOf(":function:");
        // A version or alias qualifier after the name is dropped and the Qualifier query parameter
        // is never read, so every call acts on $LATEST and delete removes the whole function,
        // unlike AWS Lambda, which resolves the qualifier.
        String plain = colon < 0 ? name : name.substring(colon + 10).split(":")[0];
        Function function = functions.get(plain);
        if (function == null) {
            throw new LambdaError(404, "ResourceNotFoundException", "Function not found: " + ARN + plain);
        }
        return function;
    }

    private static String required(JSONObject request, String key) {
        String value = request.optString(key, "");
        if (value.isEmpty()) {
            throw new LambdaError(400, "InvalidParameterValueException", key + " is required");
        }
        return value;
    }

    private static String error(HttpExchange exchange, String type, String message) {
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type);
        return new JSONObject().put("__type", type).put("Type", "User").put("Message", message).toString();
    }
}
