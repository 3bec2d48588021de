package com.dalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** R9: EC2 from key pair to terminate, through checkRequest against the EC2 stand-in. */
public class Ec2Test {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
    }

    private static StandIns.Run call(String function, JSONObject payload) {
        return StandIns.run("EC2", function, payload.toString());
    }

    private static JSONObject ok(String function, JSONObject payload) {
        StandIns.Run run = call(function, payload);
        assertEquals(function + ": " + run.response(), 200, run.code());
        return run.json();
    }

    private static void assertRefused(StandIns.Run run, String errorCode) {
        assertEquals(500, run.code());
        assertTrue(run.response(), run.response().contains("Error Code: " + errorCode + ";"));
    }

    private static JSONObject ids(String... ids) {
        return new JSONObject().put("instanceIds", new JSONArray(ids));
    }

    private static JSONObject launch(String keyName) {
        return new JSONObject().put("imageId", "ami-0123456789abcdef0").put("instanceType", "t3.small").put("instanceName", "r9-web")
                .put("min", 1).put("max", 2).put("keyPairName", keyName).put("availabilityZone", "us-east-1b")
                .put("userData", "").put("securityGroups", new JSONArray().put("web"));
    }

    /** The one state change reported, as "previous -> current"; states come as the SDK's text, e.g. "{Code: 16,Name: running}". */
    private static String change(JSONObject answer, String list) {
        JSONObject change = answer.getJSONArray(list).getJSONObject(0);
        return (change.get("previousState") + " -> " + change.get("currentState")).replaceAll("\\{Code: \\d+,Name: ([a-z-]+)}", "$1");
    }

    @Test
    public void keyPairIsCreatedOnceAndItsPrivateKeyReturned() throws Exception {
        StandIns.Run created = call("createKeyPair", new JSONObject().put("keyName", "r9-pair"));
        assertEquals(200, created.code());
        String pem = created.response();
        assertTrue(pem, pem.startsWith("-----BEGIN RSA PRIVATE KEY-----\n") && pem.endsWith("\n-----END RSA PRIVATE KEY-----"));
        Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        assertRefused(call("createKeyPair", new JSONObject().put("keyName", "r9-pair")), "InvalidKeyPair.Duplicate");
    }

    @Test
    public void instancesAreLaunchedDescribedStoppedStartedAndTerminated() {
        call("createKeyPair", new JSONObject().put("keyName", "r9-key"));
        assertRefused(call("runInstances", launch("r9-no-such-key")), "InvalidKeyPair.NotFound");

        JSONArray launched = ok("runInstances", launch("r9-key")).getJSONArray("instances");
        assertEquals(2, launched.length());
        JSONObject first = launched.getJSONObject(0);
        String id = first.getString("instanceId");
        assertTrue(id, id.matches("i-[0-9a-f]{17}"));
        assertEquals("pending", first.getString("state"));
        assertEquals("ami-0123456789abcdef0", first.getString("imageId"));
        assertEquals("t3.small", first.getString("instanceType"));
        assertEquals("r9-key", first.getString("keyName"));
        assertEquals("[{\"Name\":\"r9-web\"}]", first.getJSONArray("tags").toString());
        assertEquals("web", first.getJSONArray("securityGroups").getJSONObject(0).getString("groupName"));

        JSONArray described = ok("describeInstances", ids(id)).getJSONArray("instances");
        assertEquals(1, described.length());
        assertEquals("running", described.getJSONObject(0).getString("state"));
        assertEquals("r9-key", described.getJSONObject(0).getString("keyName"));

        assertEquals("running -> stopping", change(ok("stopInstances", ids(id)), "stoppedInstances"));
        assertEquals("stopped", ok("describeInstances", ids(id)).getJSONArray("instances").getJSONObject(0).getString("state"));
        assertEquals("stopped -> pending", change(ok("startInstances", ids(id)), "startedInstances"));
        assertEquals("running -> shutting-down", change(ok("terminateInstances", ids(id)), "terminatedInstances"));
        assertEquals("terminated", ok("describeInstances", ids(id)).getJSONArray("instances").getJSONObject(0).getString("state"));

        assertRefused(call("stopInstances", ids("i-0000000000000000f")), "InvalidInstanceID.NotFound");
    }
}
