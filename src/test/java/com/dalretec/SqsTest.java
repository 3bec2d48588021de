/*
 * Walks SQS queues through the assertion path. A standard queue and a FIFO queue each go from
 * create through send, receive and message delete to queue delete, and a third test checks the
 * FIFO naming rule. The ok helper fails, showing the function name and the answer, unless the
 * response code is 200, and otherwise parses the answer. create, receive and assertDeleted build
 * their payloads on top of ok. Errors from the SQS service come back as response code 500, with
 * the service's error name in the answer.
 */
package com.dalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** R7: SQS queues from create to delete, through checkRequest against the SQS stand-in. */
public class SqsTest {
    private static final String QUEUES = "https://127.0.0.1:18443/000000000000/";

    @BeforeClass
    public static void start() throws Exception {
        // Starts the local services before any call is made.
        StandIns.start();
    }

    private static JSONObject ok(String function, JSONObject payload) {
        StandIns.Run run = StandIns.run("SQS", function, payload.toString());
        assertEquals(function + ": " + run.response(), 200, run.code());
        return run.json();
    }

    private static JSONObject create(String name, boolean fifo) {
        // Every create here uses these queue settings; only the name and isFIFO vary.
        return ok("createQueue", new JSONObject().put("queueName", name).put("isFIFO", fifo)
                .put("kmsMasterKey", "").put("reuseKeyDuration", "300"));
    }

    private static JSONArray receive(String url) {
        // Asks for up to 10 messages with a 1 s wait and all attributes, so the checks can read
        // ApproximateReceiveCount, MessageGroupId and SequenceNumber.
        return ok("receiveMessage", new JSONObject().put("url", url).put("max", 10).put("waitTime", 1)
                .put("attributes", new JSONArray().put("All"))).getJSONArray("messages");
    }

    /** After deleteQueue, the URL it answered names no queue any more, and the name can't be deleted again. */
    private static void assertDeleted(String name, String url) {
        assertEquals(url, ok("deleteQueue", new JSONObject().put("queueName", name)).getString("url"));
        StandIns.Run gone = StandIns.run("SQS", "receiveMessage", new JSONObject().put("url", url).put("max", 1)
                .put("waitTime", 0).put("attributes", new JSONArray()).toString());
        // A receive on the deleted URL fails with 500 and QueueDoesNotExist.
        assertEquals(500, gone.code());
        assertTrue(gone.response(), gone.response().contains("QueueDoesNotExist"));
        // Deleting the same name again also fails with 500.
        assertEquals(500, StandIns.run("SQS", "deleteQueue", new JSONObject().put("queueName", name).toString()).code());
    }

    @Test
    public void standardQueueFromCreateToDelete() {
        String url = create("r7-standard", false).getString("url");
        assertEquals(QUEUES + "r7-standard", url);
        // Creating an existing queue with the same settings answers with the same URL rather than
        // an error.
        assertEquals(url, create("r7-standard", false).getString("url"));

        JSONObject sent = ok("sendMessage", new JSONObject().put("url", url).put("body", "hello standard").put("groupId", ""));
        // A standard queue gives no sequence number.
        assertFalse(sent.has("sequenceNumber"));
        JSONArray messages = receive(url);
        assertEquals(1, messages.length());
        JSONObject message = messages.getJSONObject(0);
        assertEquals(sent.getString("messageId"), message.getString("messageId"));
        assertEquals("hello standard", message.getString("body"));
        // This is the first delivery, so the receive count is 1.
        assertEquals("1", message.getJSONObject("attributes").getString("ApproximateReceiveCount"));

        String handle = message.getString("handle");
        // deleteMessage echoes back the handle it deleted.
        assertEquals(handle, ok("deleteMessage", new JSONObject().put("url", url).put("handle", handle)).getString("handle"));
        StandIns.Run unknown = StandIns.run("SQS", "deleteMessage", new JSONObject().put("url", url).put("handle", "no-such-handle").toString());
        assertEquals(500, unknown.code());
        assertTrue(unknown.response(), unknown.response().contains("ReceiptHandleIsInvalid"));
        // groupId may be left out for a standard queue.
        assertTrue(ok("sendMessage", new JSONObject().put("url", url).put("body", "no group")).has("messageId"));

        assertDeleted("r7-standard", url);
    }

    @Test
    public void fifoQueueFromCreateToDelete() {
        String url = create("r7-orders.fifo", true).getString("url");
        assertEquals(QUEUES + "r7-orders.fifo", url);

        JSONObject first = ok("sendMessage", new JSONObject().put("url", url).put("body", "order 1").put("groupId", "customer-7"));
        JSONObject second = ok("sendMessage", new JSONObject().put("url", url).put("body", "order 2").put("groupId", "customer-7"));
        assertEquals("customer-7", first.getString("groupId"));
        // Sequence numbers are compared as strings, and the second send must have the larger one.
        assertTrue(first.getString("sequenceNumber").compareTo(second.getString("sequenceNumber")) < 0);

        JSONArray messages = receive(url);
        // Both messages of the group arrive in one receive, in the order they were sent.
        assertEquals(2, messages.length());
        assertEquals("order 1", messages.getJSONObject(0).getString("body"));
        assertEquals("order 2", messages.getJSONObject(1).getString("body"));
        JSONObject attributes = messages.getJSONObject(0).getJSONObject("attributes");
        assertEquals("customer-7", attributes.getString("MessageGroupId"));
        assertEquals(first.getString("sequenceNumber"), attributes.getString("SequenceNumber"));
        for (int i = 0; i < messages.length(); i++) {
            // Deletes each received message by its handle, and each call is checked for 200.
            ok("deleteMessage", new JSONObject().put("url", url).put("handle", messages.getJSONObject(i).getString("handle")));
        }

        assertDeleted("r7-orders.fifo", url);
    }

    /** A FIFO queue needs a name ending in .fifo, and only a FIFO queue may have one. */
    @Test
    public void createQueueKeepsTheFifoNameRule() {
        // A FIFO queue whose name lacks the .fifo suffix is refused with code 200 and an error
        // field in the answer, unlike the service errors elsewhere.
        assertEquals("if isFIFO is true queue name must end with '.fifo'", create("r7-orders", true).getString("error"));

        StandIns.Run standardNamedFifo = StandIns.run("SQS", "createQueue", new JSONObject().put("queueName", "r7-plain.fifo")
                .put("isFIFO", false).put("kmsMasterKey", "").put("reuseKeyDuration", "300").toString());
        // The opposite case comes back as a service error: 500 with InvalidParameterValue.
        assertEquals(500, standardNamedFifo.code());
        assertTrue(standardNamedFifo.response(), standardNamedFifo.response().contains("InvalidParameterValue"));
    }
}
