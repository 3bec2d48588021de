/*
 * Dispatches a named SQS operation with a JSON payload to an SQS client built from account
 * credentials. execute creates a fresh client on each call and stores it in the sqsClient field,
 * which the private helpers then use. Each helper parses its payload with org.json, pulls the keys
 * it needs and hands them to the client. The helper returns the client's JSON string unchanged.
 * Any function name that is not matched yields a JSON reply rather than an exception.
 */
package com.dalretec.aws.api.SQS;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServices;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AWSSQS extends AWSServices {

    private static final Logger logger = Logger.getLogger(AWSSQS.class.getName());
    /**
     * Replaced on every execute call; the private helpers read it, so they work only after execute
     * has set it for the current request.
     */
    private SQS sqsClient = null;

    public AWSSQS() {
    }

    @Override
    public String execute(AWSAccountConfiguration accountConfiguration, AWSServiceConfiguration serviceConfiguration) {

        logger.log(Level.INFO, "SQS.execute -- function:" + serviceConfiguration.getServiceFunctionValue() +
                "-- payload:" + serviceConfiguration.getFunctionPayload());


        String result = null;

        // A new client is built per call from the account's key, secret and region, so credentials
        // can differ between calls on the same instance.
        sqsClient = new SQS(accountConfiguration.getAwsKeyValue(),
                accountConfiguration.getAwsSecretValue(),
                accountConfiguration.getAwsRegionValue());

        // Function names match case-sensitively; a name such as "CreateQueue" falls through to the
        // final branch.
        if (serviceConfiguration.getServiceFunctionValue().equals("createQueue")) {
            result = executeCreateQueue(serviceConfiguration.getFunctionPayloadValue());

        } else if (serviceConfiguration.getServiceFunctionValue().equals("sendMessage")) {
            result = executeSendMessage(serviceConfiguration.getFunctionPayloadValue());

        } else if (serviceConfiguration.getServiceFunctionValue().equals("deleteMessage")) {
            result = executeDeleteMessage(serviceConfiguration.getFunctionPayloadValue());

        } else if (serviceConfiguration.getServiceFunctionValue().equals("receiveMessage")) {
            result = executeReceiveMessage(serviceConfiguration.getFunctionPayloadValue());

        } else if (serviceConfiguration.getServiceFunctionValue().equals("deleteQueue")) {
            result = executeDeleteQueue(serviceConfiguration.getFunctionPayloadValue());

        } else {
            // An unmatched name gives a JSON reply such as {"function":"purge","message":" --
            // Unsupported function -- "} instead of throwing.
            JSONObject resultObj = new JSONObject()
                    .put("function", serviceConfiguration.getServiceFunctionValue())
                    .put("message", " -- Unsupported function -- ");
            result = resultObj.toString();
        }
        return result;
    }


    /**
     * All four keys are required: getString and getBoolean throw JSONException when a key is
     * absent or holds another type.
     */
    private String executeCreateQueue(final String payload) {
        JSONObject payloadObj = new JSONObject(payload);
        String queueName = payloadObj.getString("queueName");
        boolean isFIFO = payloadObj.getBoolean("isFIFO");
        String kmsKey = payloadObj.getString("kmsMasterKey");
        String keyReuseDuration = payloadObj.getString("reuseKeyDuration");

        return sqsClient.createQueue(queueName, isFIFO, kmsKey, keyReuseDuration);
    }


    /**
     * The payload must hold url and body. The groupId value, absent for a standard queue, is passed
     * to the client as the message group.
     */
    private String executeSendMessage(final String payload) {
        JSONObject payloadObj = new JSONObject(payload);
        String url = payloadObj.getString("url");
        String body = payloadObj.getString("body");
        String groupId = payloadObj.optString("groupId", null);

        return sqsClient.sendMessage(url, body, groupId);
    }

    private String executeDeleteMessage(final String payload) {
        JSONObject payloadObj = new JSONObject(payload);
        String url = payloadObj.getString("url");
        String handle = payloadObj.getString("handle");
        return sqsClient.deleteMessage(url, handle);
    }

    /**
     * url, max, waitTime and attributes are all required. An empty attributes array yields an
     * empty list, and the client then requests no attributes.
     */
    private String executeReceiveMessage(final String payload) {
        JSONObject payloadObj = new JSONObject(payload);
        String url = payloadObj.getString("url");
        int max = payloadObj.getInt("max");
        int waitTime = payloadObj.getInt("waitTime");
        JSONArray attributesArray = payloadObj.getJSONArray("attributes");

        List<String> attributesList = new ArrayList<String>();
        // Each element must be a string, for example "All" or "SentTimestamp"; getString throws
        // otherwise.
        for (int i = 0; i < attributesArray.length(); i++) {
            attributesList.add(attributesArray.getString(i));
        }
        return sqsClient.receiveMessage(url, max, waitTime, attributesList);
    }

    /**
     * The payload names the queue, not its URL; the client looks the URL up before deleting.
     */
    private String executeDeleteQueue(final String payload) {
        JSONObject payloadObj = new JSONObject(payload);
        String queueName = payloadObj.getString("queueName");
        return sqsClient.deleteQueue(queueName);
    }

}
