/*
 * Reads typed values out of org.json objects and turns lookup or parse failures into AWSException
 * with status 400. Each getter has two overloads. The required form logs at SEVERE and throws with
 * the missing-parameters prefix when the key is absent or the value has the wrong type. The
 * defaulted form returns the default only when the key is absent. If the key is present but
 * unreadable, it throws with just the " Msg=" prefix and logs nothing. getJsonObject is the usual
 * entry point: it parses the raw payload, and the getters then read from the result.
 */
package com.dalretec.utils;

import com.dalretec.exception.AWSException;
import com.dalretec.message.Message;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private JsonUtils() {
    }

    private static final Logger logger = Logger.getLogger(JsonUtils.class.getName());

    private static final String MSG_PREFIX = " Msg=";
    /**
     * Built once, so every required-key failure reads as MISSING_PARAMETERS_ERROR + " Msg=" + the
     * org.json message.
     */
    private static final String MISSING_PARAMETERS_PREFIX = Message.MISSING_PARAMETERS_ERROR + MSG_PREFIX;

    /**
     * Only JSONException is caught, so a null payloadObj raises NullPointerException instead of
     * AWSException. org.json may coerce a numeric string such as "42" to 42.
     */
    public static long getJsonLongValue(JSONObject payloadObj, String jsonKey) {
        long jsonValue; //no validation, exception has to be thrown

        try {
            jsonValue = payloadObj.getLong(jsonKey);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, MISSING_PARAMETERS_PREFIX + e.getMessage());
            throw new AWSException(MISSING_PARAMETERS_PREFIX + e.getMessage(), 400);
        }
        return jsonValue;
    }

    /**
     * has() is true even for a key mapped to JSON null. Such a key, or one with a non-numeric
     * value, throws instead of returning defaultValue. Example: {"n":"x"} with default 5 throws,
     * while {} returns 5.
     */
    public static long getJsonLongValue(JSONObject payloadObj, String jsonKey, long defaultValue) {
        long jsonValue = defaultValue;
        if (payloadObj.has(jsonKey)) {
            try {
                jsonValue = payloadObj.getLong(jsonKey);
            } catch (Exception e) {
                throw new AWSException(MSG_PREFIX + e.getMessage(), 400);
            }
        }
        return jsonValue;
    }

    /**
     * Same contract as the long getter, reading through getInt.
     */
    public static int getJsonIntValue(JSONObject payloadObj, String jsonKey) {
        int jsonValue; //no validation, exception has to be thrown

        try {
            jsonValue = payloadObj.getInt(jsonKey);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, MISSING_PARAMETERS_PREFIX + e.getMessage());
            throw new AWSException(MISSING_PARAMETERS_PREFIX + e.getMessage(), 400);
        }
        return jsonValue;
    }

    /**
     * Same absent-versus-unreadable split as the long overload.
     */
    public static int getJsonIntValue(JSONObject payloadObj, String jsonKey, int defaultValue) {
        int jsonValue = defaultValue;
        if (payloadObj.has(jsonKey)) {
            try {
                jsonValue = payloadObj.getInt(jsonKey);
            } catch (Exception e) {
                throw new AWSException(MSG_PREFIX + e.getMessage(), 400);
            }
        }
        return jsonValue;
    }

    /**
     * Reads through getBoolean, so a value that is not a boolean fails with the missing-parameters
     * message as well.
     */
    public static boolean getJsonBooleanValue(JSONObject payloadObj, String jsonKey) {
        boolean jsonValue; //no validation, exception has to be thrown

        try {
            jsonValue = payloadObj.getBoolean(jsonKey);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, MISSING_PARAMETERS_PREFIX + e.getMessage());
            throw new AWSException(MISSING_PARAMETERS_PREFIX + e.getMessage(), 400);
        }
        return jsonValue;
    }

    /**
     * Falls back to defaultValue only on an absent key; a present but non-boolean value throws.
     */
    public static boolean getJsonBooleanValue(JSONObject payloadObj, String jsonKey, boolean defaultValue) {
        boolean jsonValue = defaultValue;
        if (payloadObj.has(jsonKey)) {
            try {
                jsonValue = payloadObj.getBoolean(jsonKey);
            } catch (Exception e) {
                throw new AWSException(MSG_PREFIX + e.getMessage(), 400);
            }
        }
        return jsonValue;
    }

    /**
     * A present key whose value getString rejects is reported the same way as an absent key.
     */
    public static String getJsonStringValue(JSONObject payloadObj, String jsonKey) {
        String jsonValue = null; //no validation, exception has to be thrown

        try {
            jsonValue = payloadObj.getString(jsonKey);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, MISSING_PARAMETERS_PREFIX + e.getMessage());
            throw new AWSException(MISSING_PARAMETERS_PREFIX + e.getMessage(), 400);
        }
        return jsonValue;
    }

    /**
     * The default is returned unchanged and may be null.
     */
    public static String getJsonStringValue(JSONObject payloadObj, String jsonKey, String defaultValue) {
        String jsonValue = defaultValue;
        if (payloadObj.has(jsonKey)) {
            try {
                jsonValue = payloadObj.getString(jsonKey);
            } catch (Exception e) {
                throw new AWSException(MSG_PREFIX + e.getMessage(), 400);
            }
        }
        return jsonValue;
    }

    /**
     * Returns the raw stored value without conversion, so a JSON null comes back as
     * JSONObject.NULL rather than Java null.
     */
    public static Object getJsonObjectValue(JSONObject payloadObj, String jsonKey) {
        Object jsonValue = null; //no validation, exception has to be thrown

        try {
            jsonValue = payloadObj.get(jsonKey);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, MISSING_PARAMETERS_PREFIX + e.getMessage());
            throw new AWSException(MISSING_PARAMETERS_PREFIX + e.getMessage(), 400);
        }
        return jsonValue;
    }

    /**
     * A present key is read through get, so a JSON null returns JSONObject.NULL instead of
     * defaultValue.
     */
    public static Object getJsonObjectValue(JSONObject payloadObj, String jsonKey, Object defaultValue) {
        Object jsonValue = defaultValue;
        if (payloadObj.has(jsonKey)) {
            try {
                jsonValue = payloadObj.get(jsonKey);
            } catch (Exception e) {
                throw new AWSException(MSG_PREFIX + e.getMessage(), 400);
            }
        }
        return jsonValue;
    }

    /**
     * Parses the payload text into a JSONObject. Malformed or empty JSON raises JSONException and
     * is reported as EMPTY_PAYLOAD_ERROR. Any other exception is reported as NULL_PAYLOAD_ERROR.
     * Both cases keep the cause and use status 400.
     */
    public static JSONObject getJsonObject(String payload) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, Message.EMPTY_PAYLOAD_ERROR + MSG_PREFIX + e.getMessage());
            throw new AWSException(Message.EMPTY_PAYLOAD_ERROR + MSG_PREFIX + e.getMessage(), e, 400);
        } catch (Exception e) {
            logger.log(Level.SEVERE, Message.NULL_PAYLOAD_ERROR + MSG_PREFIX + e.getMessage());
            throw new AWSException(Message.NULL_PAYLOAD_ERROR + MSG_PREFIX + e.getMessage(), e, 400);
        }

        return jsonObject;
    }

}
