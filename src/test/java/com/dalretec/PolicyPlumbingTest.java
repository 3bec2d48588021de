/*
 * Checks what the assertion does around any service call, rather than the call itself.
 * Placeholders in the payload and in the account settings are filled from context variables. The
 * answer is written both to the named variable and to the target message, and bad settings map to
 * fixed response codes. A service's own error code is passed on, and a missing target message
 * falsifies the assertion while aws.responseCode still records the call.
 */
package com.dalretec;

import static com.dalretec.StandIns.account;
import static com.dalretec.StandIns.run;
import static com.dalretec.StandIns.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.policy.assertion.ext.targetable.CustomMessageTargetableSupport;
import com.dalretec.stubs.host.ExampleHost;
import com.dalretec.stubs.host.HostPolicyContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** R10: what checkRequest does around every call: variables, where the answer goes, and aws.responseCode. */
public class PolicyPlumbingTest {
    /**
     * Lists r10-bucket, which the class setup fills with a single object named kept.
     */
    private static final String LIST = "{\"bucketName\": \"r10-bucket\"}";

    @BeforeClass
    public static void bucket() throws Exception {
        Calls.s3().createBucket("r10-bucket");
        Calls.s3().putObject("r10-bucket", "kept", "k");
    }

    @Test
    public void variablesAreResolvedAndTheAnswerGoesToTheNamedVariable() throws Exception {
        AWSServiceConfiguration service = service("S3", "listObjects", "{\"bucketName\": \"${which}\"}");
        service.setFunctionResponse("listing");
        Map<String, Object> variables = new HashMap<>();
        variables.put("which", "r10-bucket");
        variables.put("secret", "stand-in-secret");
        // The secret comes from the secret variable, so this call only succeeds if account fields
        // are resolved as well as the payload.
        StandIns.Run run = run(account("stand-in-key", "${secret}", "us-east-1"), service, variables);

        assertEquals(200, run.code());
        assertEquals(CustomAssertionStatus.NONE, run.status);
        String answer = (String) run.context.getVariable("listing");
        assertEquals("[\"kept\"]", new JSONObject(answer).getJSONArray("objects").toString());
        // The target message body holds the same text as the listing variable.
        assertEquals(answer, run.message());
    }

    @Test
    public void badSettingsAreRefusedWithTheirCodes() throws Exception {
        Map<String, Object> timeout = new HashMap<>();
        timeout.put("gateway.aws.requestTimeoutMillis", "soon");
        // A request timeout variable that is not a number fails the run with 500 and a message
        // saying it must be a number.
        StandIns.Run slow = run(account("stand-in-key", "stand-in-secret", "us-east-1"), service("S3", "listObjects", LIST), timeout);
        assertEquals(500, slow.code());
        assertTrue(slow.response(), slow.response().contains("must be number"));

        // Function names are matched by case, so listobjects is refused with 400.
        assertEquals(400, run("S3", "listobjects", LIST).code());
        // An empty key gives 403, and an unknown region gives 400.
        assertEquals(403, run(account("", "stand-in-secret", "us-east-1"), service("S3", "listObjects", LIST), new HashMap<>()).code());
        assertEquals(400, run(account("stand-in-key", "stand-in-secret", "mars-north-1"), service("S3", "listObjects", LIST), new HashMap<>()).code());
    }

    @Test
    public void theServicesOwnErrorCodeIsPassedOn() throws Exception {
        StandIns.Run run = run("Lambda", "getFunction", "{\"functionName\": \"r10-missing\"}");
        assertEquals(404, run.code());
        assertTrue(run.response(), new JSONObject(run.response()).getString("error").contains("ResourceNotFoundException"));
        assertEquals(run.response(), run.message());
    }

    @Test
    public void aMissingTargetMessageFalsifiesTheAssertion() {
        AWSAssertion assertion = new AWSAssertion();
        assertion.initAWSAssertion(account("stand-in-key", "stand-in-secret", "us-east-1"), service("S3", "listObjects", LIST));
        assertion.setDestinationTarget(new CustomMessageTargetableSupport("nope"));
        HostPolicyContext context = new HostPolicyContext(new HashMap<>());
        // The call itself succeeds, so aws.responseCode is 200, but writing to the target nope
        // fails and the status is FALSIFIED.
        assertEquals(CustomAssertionStatus.FALSIFIED, ExampleHost.check(assertion, context));
        assertEquals(200, context.getVariable("aws.responseCode"));
    }
}
