/*
 * Drives Lambda calls through the assertion path and checks the answers field by field. One test
 * takes a function from create through get, list, a code update with publish, a configuration
 * update and delete. Another checks the memory and timeout floors, and a third checks that invoke
 * and invokeAsync answer with the function's response. The code objects are put in S3 once before
 * any test, and each test creates its own function name, so the only thing the tests share is the
 * bucket.
 */
package com.dalretec;

import static com.dalretec.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalretec.aws.api.lambda.Lambda;
import com.dalretec.aws.payload.lambda.InvokeRequestPayload;
import com.dalretec.exception.AWSException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** R1 and R2: Lambda functions and their invocation, through checkRequest against the Lambda stand-in. */
public class LambdaTest {

    @BeforeClass
    public static void code() throws Exception {
        // createFunction and updateFunctionCode read their code from this bucket, and the object
        // sizes set the codeSize values checked below.
        Calls.s3().createBucket("lambda-code");
        // The object holds seven characters, so a function made from v1.zip reports codeSize 7.
        Calls.s3().putObject("lambda-code", "v1.zip", "zip one");
        // The object holds fourteen characters, which gives codeSize 14 after the code update.
        Calls.s3().putObject("lambda-code", "v2.zip", "zip number two");
    }

    private static void create(String name) {
        // The name is pasted into the JSON text unescaped, so it must hold no quote or backslash.
        // Timeout 10 and memory 256 are the values the later checks expect to stay when an update
        // leaves them out.
        ok("Lambda", "createFunction", "{\"functionName\": \"" + name + "\", \"handler\": \"index.handler\", \"s3Bucket\": \"lambda-code\","
                + " \"s3Key\": \"v1.zip\", \"role\": \"arn:aws:iam::123456789012:role/r\", \"runtime\": \"nodejs20.x\","
                + " \"timeout\": 10, \"memorySize\": 256, \"description\": \"first\"}");
    }

    private static JSONObject configure(String name, int memory, int timeout) {
        // Environment is sent as an array of one-key objects. Memory and timeout are inserted
        // exactly as given, so callers can send values below the floors.
        return new JSONObject(ok("Lambda", "updateFunctionConfiguration", "{\"functionName\": \"" + name + "\", \"description\": \"second\","
                + " \"handler\": \"main.run\", \"memorySize\": " + memory + ", \"timeout\": " + timeout + ", \"tracingConfig\": \"Active\","
                + " \"environment\": [{\"STAGE\": \"test\"}]}"));
    }

    @Test
    public void functionsAreCreatedReadListedUpdatedAndDeleted() {
        create("r1-fn");
        JSONObject got = new JSONObject(ok("Lambda", "getFunction", "{\"functionName\": \"r1-fn\"}"));
        assertEquals("arn:aws:lambda:us-east-1:000000000000:function:r1-fn", got.getString("functionArn"));
        assertEquals(7, got.getInt("codeSize"));
        assertEquals(256, got.getInt("memorySize"));
        assertEquals(10, got.getInt("timeout"));
        assertEquals("first", got.getString("description"));
        // Before any publish, the function is read at $LATEST.
        assertEquals("$LATEST", got.getString("version"));
        assertTrue(ok("Lambda", "listFunctions", "{}").contains("\"functionName\":\"r1-fn\""));

        JSONObject published = new JSONObject(ok("Lambda", "updateFunctionCode",
                "{\"functionName\": \"r1-fn\", \"s3Bucket\": \"lambda-code\", \"s3Key\": \"v2.zip\", \"publish\": true}"));
        // Setting publish to true makes the code update publish a numbered version, here 1.
        assertEquals("1", published.getString("version"));
        assertEquals(14, published.getInt("codeSize"));

        JSONObject configured = configure("r1-fn", 512, 30);
        assertEquals("second", configured.getString("description"));
        assertEquals("main.run", configured.getString("handler"));
        assertEquals(512, configured.getInt("memorySize"));
        assertEquals(30, configured.getInt("timeout"));
        // A configuration update leaves the code alone: the size is still 14, from v2.zip.
        assertEquals(14, new JSONObject(ok("Lambda", "getFunction", "{\"functionName\": \"r1-fn\"}")).getInt("codeSize"));

        assertEquals("r1-fn", new JSONObject(ok("Lambda", "deleteFunction", "{\"functionName\": \"r1-fn\"}")).getString("functionName"));
        // StandIns.run is used here instead of ok because a 404 is expected, and the code is read
        // from aws.responseCode.
        assertEquals(404, StandIns.run("Lambda", "getFunction", "{\"functionName\": \"r1-fn\"}").code());
    }

    /**
     * The rules under updateFunctionConfiguration: memory and timeout left out are not changed,
     * memory below 128 MB is sent as 128, a timeout below 3 s as 3.
     */
    @Test
    public void configurationUpdatesKeepTheMemoryAndTimeoutFloors() {
        create("r1-floors");
        JSONObject described = new JSONObject(ok("Lambda", "updateFunctionConfiguration", "{\"functionName\": \"r1-floors\", \"description\": \"only\"}"));
        assertEquals(256, described.getInt("memorySize"));
        assertEquals(10, described.getInt("timeout"));
        JSONObject configured = configure("r1-floors", 64, 1);
        assertEquals(128, configured.getInt("memorySize"));
        assertEquals(3, configured.getInt("timeout"));
    }

    @Test
    public void invokeAndInvokeAsyncAnswerWithTheFunctionsResponse() {
        create("r2-echo");
        String payload = "{\"functionName\": \"r2-echo\", \"functionPayload\": {\"order\": 42}}";
        // The r2-echo function answers with the payload it received, so sending order 42 gets
        // order 42 back.
        assertEquals(42, new JSONObject(ok("Lambda", "invoke", payload)).getInt("order"));
        assertEquals(42, new JSONObject(ok("Lambda", "invokeAsync", payload)).getInt("order"));
        assertEquals(404, StandIns.run("Lambda", "invokeAsync", "{\"functionName\": \"r2-none\", \"functionPayload\": {}}").code());

        // A failed invokeAsync leaves nothing behind for the next call on the same client.
        Lambda lambda = new Lambda("stand-in-key", "stand-in-secret", "us-east-1");
        // When the Lambda client is called directly, the unknown function comes out as an
        // AWSException rather than a response code.
        assertThrows(AWSException.class, () -> lambda.invokeAsync(InvokeRequestPayload.getPayload("{\"functionName\": \"r2-none\", \"functionPayload\": {}}")));
        assertEquals(42, new JSONObject(lambda.invokeAsync(InvokeRequestPayload.getPayload(payload))).getInt("order"));
    }
}
