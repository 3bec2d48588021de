package com.dalretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** R8: Kinesis streams from create to delete, through checkRequest against kinesalite. */
public class KinesisTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
    }

    private static JSONObject ok(String function, JSONObject payload) {
        StandIns.Run run = StandIns.run("Kinesis", function, payload.toString());
        assertEquals(function + ": " + run.response(), 200, run.code());
        return run.json();
    }

    private static JSONObject stream(String name) {
        return new JSONObject().put("streamName", name);
    }

    /** createStreamAsync answers at once (CREATING); the stream is then listed, and deleted. */
    @Test
    public void streamIsCreatedAsyncListedAndDeleted() throws Exception {
        JSONObject created = ok("createStreamAsync", stream("r8-async").put("shardCount", 1));
        assertEquals("CREATING", created.getString("streamStatus"));
        assertEquals("arn:aws:kinesis:us-east-1:000000000000:stream/r8-async", created.getString("streamArn"));
        Thread.sleep(1200);
        assertEquals("ACTIVE", ok("getStreamStatus", stream("r8-async")).getString("streamStatus"));

        JSONArray listed = ok("listStreams", new JSONObject().put("excludingPrefix", "").put("streamLimit", 10)).getJSONArray("streams");
        assertTrue(listed.toString(), listed.toList().contains("r8-async"));

        assertEquals("DELETING", ok("deleteStream", stream("r8-async")).getString("streamStatus"));
        Thread.sleep(1200);
        StandIns.Run gone = StandIns.run("Kinesis", "getStreamStatus", stream("r8-async").toString());
        assertEquals(500, gone.code());
        assertTrue(gone.response(), gone.response().contains("ResourceNotFoundException"));
    }

    /** createStream waits until ACTIVE; getRecords returns each record put, under the shard it went to. */
    @Test
    public void recordsPutAreReadBackInTheirShards() {
        assertEquals("ACTIVE", ok("createStream", stream("r8-records").put("shardCount", 2)).getString("streamStatus"));
        Map<String, String> shardOf = new HashMap<>();
        for (String key : new String[] {"alpha", "beta", "gamma", "delta"}) {
            JSONObject put = ok("putRecord", stream("r8-records").put("partitionKey", key).put("data", "data of " + key));
            shardOf.put("data of " + key, put.getString("shardId"));
        }
        assertEquals("both shards get records", 2, new java.util.HashSet<>(shardOf.values()).size());

        JSONObject read = ok("getRecords", stream("r8-records").put("shardIteratorType", "TRIM_HORIZON")
                .put("previousSequenceNumber", "").put("limitRecords", 10));
        Map<String, String> readShardOf = new HashMap<>();
        JSONArray shards = read.getJSONArray("shardList");
        assertEquals(2, shards.length());
        for (int s = 0; s < shards.length(); s++) {
            JSONArray records = shards.getJSONObject(s).getJSONArray("records");
            for (int r = 0; r < records.length(); r++) {
                readShardOf.put(records.getJSONObject(r).getString("data"), shards.getJSONObject(s).getString("shardId"));
            }
        }
        assertEquals(shardOf, readShardOf);

        // A sequence number is read from in its own shard only; one no shard holds is an error.
        JSONObject shard = shards.getJSONObject(1);
        JSONArray from = ok("getRecords", stream("r8-records").put("shardIteratorType", "AT_SEQUENCE_NUMBER").put("limitRecords", 10)
                .put("previousSequenceNumber", shard.getJSONArray("records").getJSONObject(0).getString("sequenceNumber"))).getJSONArray("shardList");
        assertEquals(1, from.length());
        assertEquals(shard.getString("shardId"), from.getJSONObject(0).getString("shardId"));
        assertEquals(shard.getJSONArray("records").length(), from.getJSONObject(0).getJSONArray("records").length());
        assertEquals(500, StandIns.run("Kinesis", "getRecords", stream("r8-records").put("shardIteratorType", "AT_SEQUENCE_NUMBER")
                .put("limitRecords", 10).put("previousSequenceNumber", "1").toString()).code());
    }
}
