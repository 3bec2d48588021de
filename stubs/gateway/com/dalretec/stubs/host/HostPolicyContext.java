/* Stand-in for the gateway: the host's part of one policy run, that is its context variables, a
 * JSON message format and the target messages ("response" at first). */
package com.dalretec.stubs.host;

import com.dalretec.policy.assertion.ext.message.CustomJsonData;
import com.dalretec.policy.assertion.ext.message.CustomMessage;
import com.dalretec.policy.assertion.ext.message.CustomMessageAccessException;
import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;
import com.dalretec.policy.assertion.ext.message.format.CustomMessageFormat;
import com.dalretec.policy.assertion.ext.message.format.CustomMessageFormatRegistry;
import com.dalretec.policy.assertion.ext.message.format.NoSuchMessageFormatException;
import com.dalretec.policy.assertion.ext.targetable.CustomMessageTargetableSupport;
import com.dalretec.policy.variable.NoSuchVariableException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;

public class HostPolicyContext implements CustomPolicyContext {

    /** A message of the policy: only its body is kept. */
    public static class HostMessage implements CustomMessage {
        private String body;

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "HostMessage[" + body + "]";
        }
    }

    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, HostMessage> messages = new HashMap<>();

    /** The JSON format: a body is text that parses as one JSON value. */
    private final CustomMessageFormat<CustomJsonData> jsonFormat = new CustomMessageFormat<CustomJsonData>() {
        @Override
        public CustomJsonData createBody(Object content) throws CustomMessageAccessException {
            if (content == null) {
                throw new CustomMessageAccessException("no content", null);
            }
            String text = content.toString();
            try {
                JSONTokener tokener = new JSONTokener(text);
                tokener.nextValue();
                if (tokener.nextClean() != 0) {
                    throw new JSONException("text after the JSON value");
                }
            } catch (JSONException e) {
                throw new CustomMessageAccessException("not JSON: " + text, e);
            }
            return () -> text;
        }

        @Override
        public void overwrite(CustomMessage message, CustomJsonData body) {
            ((HostMessage) message).body = body.getJsonData();
        }
    };

    public HostPolicyContext(Map<String, ?> variables) {
        this.variables.putAll(variables);
        messages.put("response", new HostMessage());
    }

    @Override
    public Object getVariable(String name) {
        return variables.get(name);
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    @Override
    public CustomMessageFormatRegistry getFormats() {
        return new CustomMessageFormatRegistry() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> CustomMessageFormat<T> getFormat(Class<T> formatClass) throws NoSuchMessageFormatException {
                if (formatClass != CustomJsonData.class) {
                    throw new NoSuchMessageFormatException(formatClass.getName());
                }
                return (CustomMessageFormat<T>) jsonFormat;
            }
        };
    }

    @Override
    public HostMessage getTargetMessage(CustomMessageTargetableSupport target) throws NoSuchVariableException {
        HostMessage message = messages.get(target.getTargetMessageVariable());
        if (message == null) {
            throw new NoSuchVariableException(target.getTargetMessageVariable());
        }
        return message;
    }
}
