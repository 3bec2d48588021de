package com.dalretec.utils;

import com.dalretec.exception.AWSException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import static com.dalretec.utils.JsonUtils.getJsonBooleanValue;
import static com.dalretec.utils.JsonUtils.getJsonIntValue;
import static com.dalretec.utils.JsonUtils.getJsonLongValue;
import static com.dalretec.utils.JsonUtils.getJsonObject;
import static com.dalretec.utils.JsonUtils.getJsonObjectValue;
import static com.dalretec.utils.JsonUtils.getJsonStringValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The 400 paths of JsonUtils: bad payloads, missing keys, wrong types. */
public class JsonUtilsTest {
    private static final JSONObject OBJ = new JSONObject(
            "{\"s\": \"text\", \"i\": 5, \"l\": 5000000000, \"b\": true, \"n\": null}");

    /** Asserts a 400 AWSException whose message starts with the prefix; gives it back. */
    public static AWSException assert400(String prefix, ThrowingRunnable call) {
        AWSException e = assertThrows(AWSException.class, call);
        assertEquals(400, e.getStatusCode());
        assertTrue(e.getMessage(), e.getMessage().startsWith(prefix));
        return e;
    }

    @Test
    public void payloadsThatAreNotJsonObjectsAre400() {
        assertTrue(assert400("The required payload is either empty or INVALID.",
                () -> getJsonObject("{\"a\": ")).getCause() instanceof JSONException);
        assert400("The required payload is either empty or INVALID.", () -> getJsonObject(""));
        assert400("The required payload is either NULL or INVALID.", () -> getJsonObject(null));
    }

    @Test
    public void requiredValuesMissingOrOfAnotherTypeAre400() {
        String missing = "Missing one or more required parameters.";
        assertEquals("text", getJsonStringValue(OBJ, "s"));
        assertEquals(5, getJsonIntValue(OBJ, "i"));
        assertEquals(5000000000L, getJsonLongValue(OBJ, "l"));
        assertEquals(true, getJsonBooleanValue(OBJ, "b"));
        assert400(missing, () -> getJsonStringValue(OBJ, "x"));
        assert400(missing, () -> getJsonIntValue(OBJ, "x"));
        assert400(missing, () -> getJsonLongValue(OBJ, "x"));
        assert400(missing, () -> getJsonBooleanValue(OBJ, "x"));
        assert400(missing, () -> getJsonObjectValue(OBJ, "x"));
        assert400(missing, () -> getJsonStringValue(OBJ, "i"));
        assert400(missing, () -> getJsonIntValue(OBJ, "s"));
        assert400(missing, () -> getJsonLongValue(OBJ, "b"));
        assert400(missing, () -> getJsonBooleanValue(OBJ, "i"));
    }

    @Test
    public void defaultsOnlyForAbsentKeys() {
        assertEquals("d", getJsonStringValue(OBJ, "x", "d"));
        assertEquals(7, getJsonIntValue(OBJ, "x", 7));
        assertEquals(7L, getJsonLongValue(OBJ, "x", 7L));
        assertEquals(true, getJsonBooleanValue(OBJ, "x", true));
        assertEquals("d", getJsonObjectValue(OBJ, "x", "d"));
        assertSame(JSONObject.NULL, getJsonObjectValue(OBJ, "n", "d"));
        assert400(" Msg=", () -> getJsonStringValue(OBJ, "n", "d"));
        assert400(" Msg=", () -> getJsonIntValue(OBJ, "s", 7));
        assert400(" Msg=", () -> getJsonLongValue(OBJ, "s", 7L));
        assert400(" Msg=", () -> getJsonBooleanValue(OBJ, "s", true));
    }
}
