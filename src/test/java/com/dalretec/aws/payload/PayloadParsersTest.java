package com.dalretec.aws.payload;

import com.dalretec.aws.payload.lambda.CreateFunctionRequestPayload;
import com.dalretec.aws.payload.lambda.InvokeAsyncRequest;
import com.dalretec.aws.payload.lambda.InvokeRequestPayload;
import com.dalretec.aws.payload.lambda.UpdateFunctionConfigRequest;
import com.dalretec.aws.payload.s3.AclRequestPayload;
import com.dalretec.aws.payload.s3.PresignedPutUrlRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

import static com.dalretec.utils.JsonUtilsTest.assert400;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The payload parsers: their keys, their 400s, and the update-configuration merging rules. */
public class PayloadParsersTest {
    private static final String MISSING = "Missing one or more required parameters.";

    private static UpdateFunctionConfigRequest update(String more) {
        return UpdateFunctionConfigRequest.getPayload("{\"functionName\": \"f\"" + more + "}");
    }

    @Test
    public void missingKeysAndWrongTypesAre400() {
        assert400(MISSING, () -> CreateFunctionRequestPayload.getPayload("{\"functionName\": \"f\", "
                + "\"handler\": \"h\", \"s3Bucket\": \"b\", \"s3Key\": \"k\", \"runtime\": \"java17\"}"));
        assert400(" Msg=", () -> update(", \"timeout\": \"long\""));
        assert400(MISSING, () -> PresignedPutUrlRequest.getPayload("{\"bucketName\": \"b\", \"resourceKey\": \"k\", "
                + "\"expireTimeInMillis\": 1000, \"contentType\": \"text/plain\", \"isPublicRead\": \"yes\"}"));
    }

    @Test
    public void tracingConfigIsPassThroughOrActive() {
        assertEquals("Active", update(", \"tracingConfig\": \"Active\"").getTracingConfig());
        assertNull(update("").getTracingConfig());
        assert400("trancingConfig MUST BE", () -> update(", \"tracingConfig\": \"active\""));
    }

    @Test
    public void vpcConfigEntriesAreMergedIntoTwoLists() {
        UpdateFunctionConfigRequest request = update(", \"vpcConfig\": ["
                + "{\"securityGroupIds\": [\"sg1\", \"sg2\"], \"subnetIds\": [\"sn1\"]},"
                + "{\"securityGroupIds\": [\"sg3\"]}]");
        assertEquals(Arrays.asList("sg1", "sg2", "sg3"), request.getSecurityGroupList());
        assertEquals(Collections.singletonList("sn1"), request.getSubnetIdList());
        UpdateFunctionConfigRequest none = update("");
        assertNull(none.getSecurityGroupList());
        assertNull(none.getSubnetIdList());
    }

    @Test
    public void environmentEntriesAreMergedLaterWinning() {
        Map<String, String> expected = new HashMap<>();
        expected.put("A", "3");
        expected.put("B", "2");
        assertEquals(expected, update(", \"environment\": [{\"A\": \"1\"}, {\"B\": \"2\", \"A\": \"3\"}]").getEnvironment());
        assertNull(update(", \"environment\": []").getEnvironment());
        assertNull(update(", \"environment\": [{\"A\": \"1\"}, {\"B\": 2}]").getEnvironment());
    }

    @Test
    public void functionPayloadMustBeAJsonObject() {
        for (Function<String, String> parse : Arrays.<Function<String, String>>asList(
                p -> InvokeRequestPayload.getPayload(p).getFunctionPayload(),
                p -> InvokeAsyncRequest.getPayload(p).getFunctionPayload())) {
            assertEquals("{\"key\":\"value\"}", parse.apply("{\"functionName\": \"f\", \"functionPayload\": {\"key\": \"value\"}}"));
            assert400("'functionPayload' MUST BE", () -> parse.apply("{\"functionName\": \"f\", \"functionPayload\": \"{}\"}"));
            assert400("'functionPayload' MUST BE", () -> parse.apply("{\"functionName\": \"f\", \"functionPayload\": [1]}"));
            assert400(MISSING, () -> parse.apply("{\"functionName\": \"f\"}"));
        }
    }

    @Test
    public void aclPayloadKeys() {
        AclRequestPayload acl = AclRequestPayload.getPayload("{\"bucketName\": \"b\", \"granteeType\": \"canonical\", "
                + "\"granteeId\": \"id-1\", \"permission\": \"Read\"}");
        assertEquals(Arrays.asList("canonical", "id-1", "Read"),
                Arrays.asList(acl.getGranteeType(), acl.getGranteeId(), acl.getPermission()));
        assert400(MISSING, () -> AclRequestPayload.getPayload("{\"granteeType\": \"email\", \"granteeId\": \"a@b.c\"}"));
    }
}
