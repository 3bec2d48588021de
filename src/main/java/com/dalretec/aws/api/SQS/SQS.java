/*
 * Wraps an AWS SDK SQS client that is built once from static credentials and a region. Each public
 * method builds a request from its arguments and makes one or two SDK calls, then serializes
 * selected result fields into a JSON string. The only input check in this class is the FIFO name
 * test in createQueue, which returns an error object. Failures from the service surface as SDK
 * exceptions to the caller. receiveMessage returns each message's receipt handle, which is the
 * value deleteMessage expects.
 */
package com.dalretec.aws.api.SQS;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQS {

    private static final Logger logger = Logger.getLogger(SQS.class.getName());

    /**
     * Built once in the constructor and shared by every method of the instance.
     */
    private AmazonSQS sqs = null;

    /**
     * Builds an instance of AWS client for SQS.
     *
     * @param awsKey    AWS key.
     * @param awsSecret AWS secret.
     * @param awsRegion AWS region.
     */
    public SQS(String awsKey, String awsSecret, String awsRegion) {

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsKey, awsSecret);

        // withRegion takes a region name such as "us-east-1"; the built client sends every request
        // to that region.
        sqs = AmazonSQSClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(awsRegion).build();

    }

    /**
     * A FIFO queue needs a name ending in ".fifo". When isFIFO is false, no FIFO attributes are
     * set. The KMS attributes are added only when a key is given.
     */
    public String createQueue(String queueName, boolean isFIFO, String kmsKey, String reuseDuration) {
        Map<String, String> attributes = new HashMap<String, String>();

        // For example, "orders.fifo" with isFIFO true gets both FIFO attributes. "orders" with
        // isFIFO true returns {"error":...} without calling SQS.
        if (isFIFO && queueName.endsWith(".fifo")) {
            attributes.put("FifoQueue", "true");
            // Messages are sent without a deduplication id, so the queue derives it from the body.
            attributes.put("ContentBasedDeduplication", "true");
        } else if (isFIFO && !queueName.endsWith(".fifo")) {

            JSONObject errorObj = new JSONObject();
            errorObj.put("error", "if isFIFO is true queue name must end with '.fifo'");
            logger.log(Level.SEVERE, "error:" + errorObj.toString());
            return errorObj.toString();
        }

        // reuseDuration is sent only alongside a key, and its string is passed unchanged as
        // seconds, e.g. "300".
        if (kmsKey != null) {
            attributes.put("KmsMasterKeyId", kmsKey);
            if (reuseDuration != null) {
                attributes.put("KmsDataKeyReusePeriodSeconds", reuseDuration);
            }
        }

        // Errors from this call propagate as SDK exceptions; only the name check above returns an
        // error object.
        CreateQueueResult createQueueResult = sqs.createQueue(new CreateQueueRequest(queueName).withAttributes(attributes));

        String queueUrl = createQueueResult.getQueueUrl();

        JSONObject createQueueObject = new JSONObject();
        createQueueObject.put("name", queueName);
        createQueueObject.put("url", queueUrl);

        return createQueueObject.toString();
    }

    public String sendMessage(String queueUrl, String messageBody, String groupId) {

        // No per-message delay is sent: FIFO queues refuse one.
        SendMessageRequest sendMessageRequest = new SendMessageRequest().withMessageBody(messageBody).withQueueUrl(queueUrl);

        // A message group id is required by FIFO queues. Standard queues get the message without
        // one when groupId is null or empty.
        if (groupId != null && !groupId.isEmpty()) {
            sendMessageRequest.withMessageGroupId(groupId);
        }

        SendMessageResult sendMessageResult = sqs.sendMessage(sendMessageRequest);

        String messageId = sendMessageResult.getMessageId();
        // For a standard queue the SDK gives no sequence number. org.json's put drops a null
        // value, so the key is then absent from the reply.
        String sequenceNumber = sendMessageResult.getSequenceNumber();

        JSONObject sendMessageObj = new JSONObject();
        sendMessageObj.put("url", queueUrl);
        sendMessageObj.put("messageId", messageId);
        sendMessageObj.put("sequenceNumber", sequenceNumber);
        // An empty groupId is echoed here even though it was not sent with the message.
        if (groupId != null) {
            sendMessageObj.put("groupId", groupId);
        }

        return sendMessageObj.toString();
    }

    /**
     * messageHandle is the receipt handle that receiveMessage returns in each message's "handle"
     * field, not the message id.
     */
    public String deleteMessage(String queueUrl, String messageHandle) {
        DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest().withQueueUrl(queueUrl).withReceiptHandle(messageHandle);
        sqs.deleteMessage(deleteMessageRequest);

        JSONObject resultObj = new JSONObject();
        resultObj.put("url", queueUrl);
        resultObj.put("handle", messageHandle);
        return resultObj.toString();
    }


    public String receiveMessage(String queueUrl, int maxMessage, int waitTime, List<String> attributeList) {
        ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest().withQueueUrl(queueUrl);

        // Only values above 1 are set, so 1, 0 or a negative value leave the service default of
        // one message. With maxMessage 5, up to five come back; SQS rejects values above 10.
        if (maxMessage > 1) {
            receiveMessageRequest.withMaxNumberOfMessages(maxMessage);
        }
        if (attributeList != null && attributeList.size() > 0) {
            receiveMessageRequest.withAttributeNames(attributeList);
        }

        // A positive waitTime turns on long polling for up to that many seconds; otherwise the
        // queue's own receive wait setting applies.
        if (waitTime > 0) {
            receiveMessageRequest.withWaitTimeSeconds(waitTime);
        }

        ReceiveMessageResult receiveMessageResult = sqs.receiveMessage(receiveMessageRequest);

        final List<Message> messages = receiveMessageResult.getMessages();

        JSONArray messagesArray = new JSONArray();

        // When no message arrives, the loop does not run and the reply is {"messages":[]}.
        for (final Message message : messages) {

            JSONObject aMessageObj = new JSONObject();
            aMessageObj.put("messageId", message.getMessageId());
            aMessageObj.put("handle", message.getReceiptHandle());
            aMessageObj.put("body", message.getBody());


            JSONObject attributeEntryObj = new JSONObject();
            // Holds only the system attributes named in the request, and is empty when none were
            // asked for.
            for (final Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
                attributeEntryObj.put(entry.getKey(), entry.getValue());
            }
            aMessageObj.put("attributes", attributeEntryObj);
            messagesArray.put(aMessageObj);
        }

        JSONObject messagesObject = new JSONObject();
        messagesObject.put("messages", messagesArray);

        return messagesObject.toString();

    }

    public String deleteQueue(String queueName) {
        // Resolving the URL by name first means a missing queue fails here with an SDK exception,
        // before any delete is sent.
        String queueUrl = sqs.getQueueUrl(queueName).getQueueUrl();

        sqs.deleteQueue(queueUrl);

        JSONObject resultObj = new JSONObject();
        resultObj.put("queueName", queueName);
        resultObj.put("url", queueUrl);
        return resultObj.toString();

    }

    public String listQueues(String queueNamePrefix) {

        ListQueuesRequest listQueuesRequest = new ListQueuesRequest();
        // A null prefix leaves the filter unset, so queues of any name are listed.
        if (queueNamePrefix != null) {
            listQueuesRequest.withQueueNamePrefix(queueNamePrefix);
        }
        ListQueuesResult listQueuesResult = sqs.listQueues(listQueuesRequest);

        List<String> queueUrlsList = listQueuesResult.getQueueUrls();

        JSONArray queueUrlsListObj = new JSONArray(queueUrlsList);

        JSONObject resultObj = new JSONObject();
        resultObj.put("queues", queueUrlsListObj);
        return resultObj.toString();


    }
}
