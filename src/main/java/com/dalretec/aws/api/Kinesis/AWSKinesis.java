/*
 * Dispatches a requested function name to a handler that parses the JSON payload string and
 * forwards its fields to a shared Kinesis helper, returning that helper's JSON string. execute
 * compares the name against seven supported names; an unknown name yields a JSON message instead
 * of an exception.
 */
package com.dalretec.aws.api.Kinesis;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServices;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AWSKinesis extends AWSServices {

	private final static Logger logger = Logger.getLogger(AWSKinesis.class.getName());
	/**
	 * Created once in the constructor and shared by every handler.
	 */
	private final Kinesis kinesisClient;
	
	public AWSKinesis() {
		kinesisClient = new Kinesis();
	}

	@Override
	public String execute(AWSAccountConfiguration accountConfiguration, final AWSServiceConfiguration serviceConfiguration) {
		String result = null;
		
		// The function value must be non-null. Matching is exact and case-sensitive, so
		// "PutRecord" falls through to the unsupported branch.
		if (serviceConfiguration.getServiceFunctionValue().equals("putRecord")) {
			result = executePutRecord(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("getRecords")) {
			result = executeGetRecords(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("createStreamAsync")) {
			result = executeCreateStreamAsync(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("createStream")) {
			result = executeCreateStream(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("getStreamStatus")) {
			result = executeGetStreamStatus(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("listStreams")) {
			result = executeListStreams(serviceConfiguration.getFunctionPayloadValue());
		} else if (serviceConfiguration.getServiceFunctionValue().equals("deleteStream")) {
			result = executeDeleteStream(serviceConfiguration.getFunctionPayloadValue());
		} else {
			// Returns a JSON string with keys function and message rather than null, so callers
			// always get text back.
			JSONObject resultObj = new JSONObject()
												.put("function", serviceConfiguration.getServiceFunctionValue())
												.put("message", " -- Unsupported function -- ");
			result = resultObj.toString();
		}

		return result;
	}
	
	private String executePutRecord(final String payload) {
		// getString and getInt throw JSONException when a key is missing or of the wrong type, so
		// all three fields are required.
		JSONObject payloadObj = new JSONObject(payload);
		String streamName = payloadObj.getString("streamName");
		String partitionKey = payloadObj.getString("partitionKey");
		String data = payloadObj.getString("data");
	
		return kinesisClient.putRecord(streamName, partitionKey, data);
	}
	
	private String executeGetRecords(final String payload) {
		JSONObject payloadObj = new JSONObject(payload);
		
		// All four keys are required, even previousSequenceNumber. The helper treats an empty
		// string as no starting sequence number.
		return kinesisClient.getRecords(payloadObj.getString("streamName"),
													payloadObj.getString("shardIteratorType"),
													payloadObj.getString("previousSequenceNumber"),
													payloadObj.getInt("limitRecords"));
	}
	
	private String executeCreateStreamAsync(final String payload) {	
		JSONObject payloadObj = new JSONObject(payload);
		
		return kinesisClient.createStreamAsync(payloadObj.getString("streamName"),
															payloadObj.getInt("shardCount"));
	}
	
	private String executeCreateStream(final String payload) {
		JSONObject payloadObj = new JSONObject(payload);
		
		// This blocks until the stream is ACTIVE or the wait times out. createStreamAsync returns
		// right after the create call. Both return null when a same-named stream is DELETING.
		return kinesisClient.createStream(payloadObj.getString("streamName"),
														payloadObj.getInt("shardCount"));
	}
	
	private String executeGetStreamStatus(final String payload) {
		JSONObject payloadObj = new JSONObject(payload);
		
		return kinesisClient.getStreamStatus(payloadObj.getString("streamName"));
	}
	
	private String executeListStreams(final String payload) {
		JSONObject payloadObj = new JSONObject(payload);
		
		// excludingPrefix becomes the exclusive start stream name. A streamLimit of 0 or less sets
		// no limit.
		return kinesisClient.listStreams(payloadObj.getString("excludingPrefix"),
														payloadObj.getInt("streamLimit"));
	}
	
	private String executeDeleteStream(final String payload) {
		JSONObject payloadObj = new JSONObject(payload);
		return kinesisClient.deleteStream(payloadObj.getString("streamName"));
	}
}
