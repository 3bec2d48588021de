/* Stand-in for Amazon SQS: the JSON protocol that the SDK's SQS client speaks (POST with
 * X-Amz-Target: AmazonSQS.<Action>, application/x-amz-json-1.0), for the actions the plug-in calls:
 * CreateQueue, GetQueueUrl, SendMessage, ReceiveMessage (with long polling and a visibility
 * timeout), DeleteMessage and DeleteQueue, on standard and FIFO queues, kept in memory. Queue URLs
 * are https://127.0.0.1:18443/<account>/<name>. */
package com.dalretec.stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves each request by reading the JSON body, dispatching on the action named in X-Amz-Target
 * through act to one method per action, and turning any runtime exception into a 400 answer.
 * Queues live in a concurrent map keyed by name. Each queue's messages, receipt handles and
 * deduplication entries are guarded by synchronizing on that queue. Send calls notifyAll, so a
 * long-polling receive wakes before its 200 ms recheck.
 */
public class SqsStub implements HttpHandler {
    static final String ACCOUNT = "000000000000";
    private static final long DEDUP_WINDOW_MS = 5 * 60 * 1000;

    /** An error answered as SQS does: the JSON __type and, for older callers, the query code. */
    static final class SqsError extends RuntimeException {
        final String type;
        final String queryCode;

        SqsError(String type, String queryCode, String message) {
            super(message);
            this.type = type;
            this.queryCode = queryCode;
        }
    }

    static final class Message {
        final String id = UUID.randomUUID().toString();
        String body, md5, groupId, dedupId, sequence, handle;
        long sent, firstReceived, visibleAt;
        int receives;
    }

    static final class Queue {
        final String name, url;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Set<String> handles = new HashSet<>();
        final Map<String, Object[]> dedup = new HashMap<>(); // id -> {time, message}
        long sequence = 10000000000000000L;

        Queue(String name) {
            this.name = name;
            this.url = "https://127.0.0.1:" + AwsStubServer.SQS_PORT + "/" + ACCOUNT + "/" + name;
        }

        boolean fifo() {
            return "true".equals(attributes.get("FifoQueue"));
        }
    }

    private final Map<String, Queue> queues = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        int status = 200;
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (target == null || !target.startsWith("AmazonSQS.")) {
                throw new SqsError("InvalidAction", "InvalidAction", "Unknown action: " + target);
            }
            answer = act(target.substring("AmazonSQS.".length()), request);
        } catch (SqsError e) {
            status = 400;
            answer = new JSONObject().put("__type", "com.amazonaws.sqs#" + e.type).put("message", e.getMessage());
            exchange.getResponseHeaders().add("x-amzn-query-error", e.queryCode + ";Sender");
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("__type", "com.amazonaws.sqs#InvalidParameterValue").put("message", String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.0");
        exchange.getResponseHeaders().add("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject act(String action, JSONObject in) throws SqsError {
        switch (action) {
            case "CreateQueue":
                return new JSONObject().put("QueueUrl", createQueue(in.getString("QueueName"), in.optJSONObject("Attributes")).url);
            case "GetQueueUrl":
                return new JSONObject().put("QueueUrl", queueNamed(in.getString("QueueName")).url);
            case "SendMessage":
                return send(queueAt(in), in);
            case "ReceiveMessage":
                return receive(queueAt(in), in);
            case "DeleteMessage":
                return deleteMessage(queueAt(in), in.getString("ReceiptHandle"));
            case "DeleteQueue":
                Queue queue = queueAt(in);
                // The queue is removed at once and its name is free again, whereas SQS may take up
                // to 60 seconds to delete a queue and refuses that name for 60 seconds afterwards.
                queues.remove(queue.name);
                return new JSONObject();
            default:
                // SendMessageBatch, ChangeMessageVisibility, PurgeQueue, ListQueues and other
                // actions that SQS serves fail here.
                throw new SqsError("UnsupportedOperation", "AWS.SimpleQueueService.UnsupportedOperation", action + " is not served by this stand-in");
        }
    }

    private synchronized Queue createQueue(String name, JSONObject given) {
        Map<String, String> attributes = new LinkedHashMap<>();
        if (given != null) {
            given.keySet().forEach(key -> attributes.put(key, given.get(key).toString()));
        }
        boolean fifo = "true".equals(attributes.get("FifoQueue"));
        if (fifo && !name.matches("[A-Za-z0-9_-]{1,75}\\.fifo")) {
            throw invalid("The name of a FIFO queue can only include alphanumeric characters, hyphens, or underscores, must end with .fifo suffix and be 1 to 80 in length.");
        }
        if (!fifo && !name.matches("[A-Za-z0-9_-]{1,80}")) {
            throw invalid("Can only include alphanumeric characters, hyphens, or underscores. 1 to 80 in length");
        }
        if (attributes.containsKey("ContentBasedDeduplication") && !fifo) {
            throw new SqsError("InvalidAttributeName", "InvalidAttributeName", "Unknown Attribute ContentBasedDeduplication.");
        }
        Queue queue = queues.get(name);
        if (queue != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (!entry.getValue().equals(queue.attributes.getOrDefault(entry.getKey(), entry.getValue()))) {
                    throw new SqsError("QueueNameExists", "QueueAlreadyExists", "A queue already exists with the same name and a different value for attribute " + entry.getKey());
                }
            }
            return queue;
        }
        queue = new Queue(name);
        // Only VisibilityTimeout gets a default, and messages never expire here, whereas SQS also
        // sets defaults such as MessageRetentionPeriod and drops messages older than it.
        queue.attributes.put("VisibilityTimeout", "30");
        queue.attributes.putAll(attributes);
        queues.put(name, queue);
        return queue;
    }

    private Queue queueNamed(String name) {
        Queue queue = queues.get(name);
        if (queue == null) {
            throw new SqsError("QueueDoesNotExist", "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
        }
        return queue;
    }

    private Queue queueAt(JSONObject in) {
        String url = in.getString("QueueUrl");
        Queue queue = queueNamed(url.substring(url.lastIndexOf('/') + 1));
        if (!queue.url.equals(url)) {
            throw new SqsError("QueueDoesNotExist", "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
        }
        return queue;
    }

    private JSONObject send(Queue queue, JSONObject in) {
        Message message = new Message();
        // MessageAttributes, the 256 KiB body limit and the queue's own DelaySeconds attribute are
        // all ignored here, though SQS honours all three.
        message.body = in.getString("MessageBody");
        message.md5 = md5(message.body);
        message.groupId = in.has("MessageGroupId") ? in.getString("MessageGroupId") : null;
        message.dedupId = in.has("MessageDeduplicationId") ? in.getString("MessageDeduplicationId") : null;
        long now = System.currentTimeMillis();
        message.sent = now;
        message.visibleAt = now + 1000L * in.optInt("DelaySeconds", 0);
        synchronized (queue) {
            if (queue.fifo()) {
                if (message.groupId == null) {
                    throw new SqsError("MissingParameter", "MissingParameter", "The request must contain the parameter MessageGroupId.");
                }
                if (!message.groupId.matches("[!-~]{1,128}")) {
                    throw invalid("Value " + message.groupId + " for parameter MessageGroupId is invalid. Reason: MessageGroupId must be 1 to 128 characters.");
                }
                if (in.has("DelaySeconds")) {
                    throw invalid("Value " + in.get("DelaySeconds") + " for parameter DelaySeconds is invalid. Reason: The request include parameter that is not valid for this queue type.");
                }
                if (message.dedupId == null) {
                    if (!"true".equals(queue.attributes.get("ContentBasedDeduplication"))) {
                        throw invalid("The queue should either have ContentBasedDeduplication enabled or MessageDeduplicationId provided explicitly");
                    }
                    message.dedupId = sha256(message.body);
                }
                queue.dedup.values().removeIf(entry -> (long) entry[0] < now - DEDUP_WINDOW_MS);
                Object[] earlier = queue.dedup.get(message.dedupId);
                if (earlier != null) {
                    Message first = (Message) earlier[1];
                    return new JSONObject().put("MessageId", first.id).put("MD5OfMessageBody", first.md5).put("SequenceNumber", first.sequence);
                }
                message.sequence = String.valueOf(++queue.sequence) + "000";
                queue.dedup.put(message.dedupId, new Object[] {now, message});
            } else if (message.groupId != null || message.dedupId != null) {
                throw invalid("Value " + (message.groupId != null ? message.groupId + " for parameter MessageGroupId" : message.dedupId + " for parameter MessageDeduplicationId")
                        + " is invalid. Reason: The request include parameter that is not valid for this queue type.");
            }
            queue.messages.add(message);
            queue.notifyAll();
        }
        return new JSONObject().put("MessageId", message.id).put("MD5OfMessageBody", message.md5).putOpt("SequenceNumber", message.sequence);
    }

    private JSONObject receive(Queue queue, JSONObject in) {
        int max = in.optInt("MaxNumberOfMessages", 1);
        int wait = in.optInt("WaitTimeSeconds", 0);
        if (max < 1 || max > 10) {
            throw invalid("Value " + max + " for parameter MaxNumberOfMessages is invalid. Reason: Must be between 1 and 10, if provided.");
        }
        if (wait < 0 || wait > 20) {
            throw invalid("Value " + wait + " for parameter WaitTimeSeconds is invalid. Reason: Must be >= 0 and <= 20, if provided.");
        }
        Set<String> names = new HashSet<>();
        for (String key : new String[] {"AttributeNames", "MessageSystemAttributeNames"}) {
            JSONArray list = in.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                names.add(list.getString(i));
            }
        }
        long deadline = System.currentTimeMillis() + 1000L * wait;
        JSONArray out = new JSONArray();
        synchronized (queue) {
            while (true) {
                long now = System.currentTimeMillis();
                int visibility = in.optInt("VisibilityTimeout", Integer.parseInt(queue.attributes.get("VisibilityTimeout")));
                Set<String> blockedGroups = new HashSet<>();
                // Delivery follows send order even on standard queues, and a short poll sees every
                // visible message, whereas SQS orders standard queues only on a best-effort basis
                // and may sample a subset of its servers when WaitTimeSeconds is 0.
                for (Message m : queue.messages) {
                    if (out.length() == max) {
                        break;
                    }
                    boolean visible = m.visibleAt <= now;
                    if (queue.fifo() && (!visible || blockedGroups.contains(m.groupId))) {
                        blockedGroups.add(m.groupId); // a FIFO group waits behind its in-flight message
                        continue;
                    }
                    if (visible) {
                        m.receives++;
                        m.firstReceived = m.firstReceived == 0 ? now : m.firstReceived;
                        m.visibleAt = now + 1000L * visibility;
                        m.handle = UUID.randomUUID() + "#" + m.id;
                        queue.handles.add(m.handle);
                        out.put(describe(m, names, queue.fifo()));
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (out.length() > 0 || left <= 0 || !queues.containsValue(queue)) {
                    break;
                }
                try {
                    queue.wait(Math.min(left, 200));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return out.length() == 0 ? new JSONObject() : new JSONObject().put("Messages", out);
    }

    private static JSONObject describe(Message m, Set<String> names, boolean fifo) {
        Map<String, Object> all = new LinkedHashMap<>();
        // This SenderId is fixed, where SQS reports the ID of the sender's account or principal.
        all.put("SenderId", "AIDASTANDIN00000000000");
        all.put("SentTimestamp", String.valueOf(m.sent));
        all.put("ApproximateReceiveCount", String.valueOf(m.receives));
        all.put("ApproximateFirstReceiveTimestamp", String.valueOf(m.firstReceived));
        if (fifo) {
            all.put("MessageGroupId", m.groupId);
            all.put("MessageDeduplicationId", m.dedupId);
            all.put("SequenceNumber", m.sequence);
        }
        JSONObject attributes = new JSONObject();
        all.forEach((name, value) -> {
            if (names.contains("All") || names.contains(name)) {
                attributes.put(name, value);
            }
        });
        JSONObject out = new JSONObject().put("MessageId", m.id).put("ReceiptHandle", m.handle)
                .put("MD5OfBody", m.md5).put("Body", m.body);
        return attributes.isEmpty() ? out : out.put("Attributes", attributes);
    }

    private JSONObject deleteMessage(Queue queue, String handle) {
        synchronized (queue) {
            if (!queue.handles.contains(handle)) {
                throw new SqsError("ReceiptHandleIsInvalid", "ReceiptHandleIsInvalid", "The input receipt handle \"" + handle + "\" is not a valid receipt handle.");
            }
            for (Iterator<Message> it = queue.messages.iterator(); it.hasNext();) {
                if (handle.endsWith("#" + it.next().id)) {
                    it.remove();
                }
            }
        }
        return new JSONObject();
    }

    private static SqsError invalid(String message) {
        return new SqsError("InvalidParameterValue", "InvalidParameterValue", message);
    }

    static String md5(String text) {
        return hex("MD5", text);
    }

    private static String sha256(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
