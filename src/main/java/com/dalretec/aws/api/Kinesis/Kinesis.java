package com.dalretec.aws.api.Kinesis;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClientBuilder;
import com.amazonaws.services.kinesis.model.CreateStreamRequest;
import com.amazonaws.services.kinesis.model.DeleteStreamRequest;
import com.amazonaws.services.kinesis.model.DescribeStreamRequest;
import com.amazonaws.services.kinesis.model.DescribeStreamResult;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.GetShardIteratorResult;
import com.amazonaws.services.kinesis.model.InvalidArgumentException;
import com.amazonaws.services.kinesis.model.ListStreamsRequest;
import com.amazonaws.services.kinesis.model.ListStreamsResult;
import com.amazonaws.services.kinesis.model.PutRecordRequest;
import com.amazonaws.services.kinesis.model.PutRecordResult;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.ResourceNotFoundException;
import com.amazonaws.services.kinesis.model.Shard;
import com.amazonaws.services.kinesis.model.StreamDescription;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * AWS Kinesis API Gateway using AWS Java SDK
 */
public class Kinesis {

	/**
	 * Wraps one AmazonKinesis client. Every method returns a JSON string or null, and service
	 * errors not caught below propagate to the caller.
	 */
	private final static Logger logger = Logger.getLogger(Kinesis.class.getName());
	private final AmazonKinesis kinesis;
	
	/**
	 * With 20 s between polls and a 10 min ceiling, stream creation is checked at most about 30
	 * times (600 / 20).
	 */
	private final int SLEEP_TIME = 20; // seconds
	private final int MAX_WAIT_TIME = 10; // minutes
	private final int MAX_SHARD = 10;
	
	public Kinesis() {
		// defaultClient takes region and credentials from the SDK's default provider chains, so
		// the environment must supply both.
		kinesis = AmazonKinesisClientBuilder.defaultClient();
	}
	
	/**
	 * Add one data record into an Amazon Kinesis stream. 
	 * @param streamName
	 *            Name of the stream in which to put the data
	 * @param data
	 *            Data to be put
	 * @param partitionKey
	 *            Determines which shard in the stream the data record is assigned
	 *            to. Partition keys are Unicode strings with a maximum length limit
	 *            of 256 bytes. Amazon Kinesis uses the partition key as input to a
	 *            hash function that maps the partition key and associated data to a
	 *            specific shard. Specifically, an MD5 hash function is used to map
	 *            partition keys to 128-bit integer values and to map associated data
	 *            records to shards. As a result of this hashing mechanism, all data
	 *            records with the same partition key will map to the same shard within
	 *            the stream.
	 * @return JSON string with the result of the put				
	 */
	public String putRecord(String streamName, String partitionKey, String data) {
		
		PutRecordRequest putRecordRequest = new PutRecordRequest()
												.withData(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)))
	                                			.withStreamName(streamName)
	                                			.withPartitionKey(partitionKey);

		PutRecordResult putRecordResult = kinesis.putRecord(putRecordRequest);

		String encryptionKeyType = putRecordResult.getEncryptionType();
		String seqNumber = putRecordResult.getSequenceNumber();
		String shardId = putRecordResult.getShardId();
	
		JSONObject putDataResult = new JSONObject();
		putDataResult.put("streamName", streamName);
		putDataResult.put("partitionKey", partitionKey);
		putDataResult.put("encryptionKeyType", encryptionKeyType);
		putDataResult.put("sequenceNumber", seqNumber);
		putDataResult.put("shardId", shardId);
		
		return putDataResult.toString();
	}
	
	/*
	 * TRIM_HORIZON - Start reading at the last untrimmed record in the shard in the system,
	 * which is the oldest data record in the shard. An Amazon Kinesis stream might
	 * automatically trim the stream's data after a period of time.
	 * 
	 * LATEST - Start reading just after the most recent record in the shard.
	 * 
	 * AT_SEQUENCE_NUMBER - Start reading from the position denoted by a specific
	 * sequence number provided in the value StartingSequenceNumber.
	 * 
	 * AFTER_SEQUENCE_NUMBER - Start reading right after the position denoted by
	 * a specific sequence number provided in the StartingSequenceNumber value.
	 * 
	 * AT_TIMESTAMP - Start reading from the position denoted by a specific
	 * time stamp, provided in the value Timestamp.
	 */
	public String getRecords(String streamName, 
								String shardIteratorType, 
								String previousSequenceNumber,
								int limitRecords) {	
		
		// This limit caps how many shards DescribeStream returns, so only those shards are read
		// below.
		DescribeStreamRequest describeStreamRequest = new DescribeStreamRequest()
														.withStreamName(streamName)
														.withLimit(limitRecords);
		
		DescribeStreamResult describeStreamResponse = kinesis.describeStream(describeStreamRequest);
		
		
		StreamDescription streamDescription = describeStreamResponse.getStreamDescription();
		
		List<Shard> shardList = streamDescription.getShards();
		// A stream without shards returns null rather than an empty result.
		if (shardList == null || shardList.size() == 0) {
			logger.log(Level.WARNING, "No Shard available for stream:[" + streamName + "]");
			return null;
		}
		
		JSONObject getDataResultObject = new JSONObject();
		getDataResultObject.put("streamName", streamName);
		
		JSONArray shardListObject = new JSONArray();
		getDataResultObject.put("shardList", shardListObject);
		
		InvalidArgumentException refused = null;
		// Loop through all shards available in a stream
		for (Shard aShard : shardList) {
			String shardId = aShard.getShardId();
			
			GetShardIteratorRequest shardIteratorRequest = new GetShardIteratorRequest()
					.withShardIteratorType(shardIteratorType)
					.withShardId(shardId)
					.withStreamName(streamName);
			
			JSONObject aShardObject = new JSONObject();
			aShardObject.put("shardId", shardId);
			
			/*
			 * If set, the record for the specified sequence number is the starting point of the iterator.
			 * The starting sequence number is required when the iterator type is
			 * AT_SEQUENCE_NUMBER or AFTER_SEQUENCE_NUMBER.
			 */
			if (previousSequenceNumber != null && !previousSequenceNumber.isEmpty()) {
				// The same sequence number is sent for every shard; only the shard it belongs to
				// takes it, and the shards that refuse it are left out of the result.
				shardIteratorRequest.withStartingSequenceNumber(previousSequenceNumber);
			}
			
			GetShardIteratorResult shardIteratorResult;
			try {
				shardIteratorResult = kinesis.getShardIterator(shardIteratorRequest);
			} catch (InvalidArgumentException e) {
				if (shardIteratorRequest.getStartingSequenceNumber() == null) {
					throw e;
				}
				refused = e;
				continue;
			}
		
			String shardIterator = shardIteratorResult.getShardIterator();
		
			JSONArray recordsObject = new JSONArray();
	 
			// Read data records from a shard until a read returns none
			while (shardIterator != null)
			{
				// Create new GetRecordsRequest with existing shardIterator.
				GetRecordsRequest getRecordsRequest = new GetRecordsRequest()
								.withShardIterator(shardIterator);

				GetRecordsResult recordsResult = kinesis.getRecords(getRecordsRequest);
  
				List<Record> records = recordsResult.getRecords();
				if (records.isEmpty()) {
					break;
				}

				for (Record aRecord : records) {
					try {    	
						// UTF-8 is a charset every JVM must support, so the catch below is not
						// expected to run. If it did, the whole call would return null and discard
						// records already read.
						String data = new String(aRecord.getData().array(), "UTF-8");
						// The arrival Date is rendered with Date.toString, which uses the JVM's
						// default time zone.
						String approxTimeArrival = aRecord.getApproximateArrivalTimestamp().toString();
						String encryptionType = aRecord.getEncryptionType();
						String partitionKey = aRecord.getPartitionKey();  
						String seqNumber = aRecord.getSequenceNumber();

						JSONObject aRecordObject = new JSONObject();
						aRecordObject.put("data", data);
						aRecordObject.put("approxTimeArrival", approxTimeArrival);
						aRecordObject.put("encryptionType", encryptionType);
						aRecordObject.put("partitionKey", partitionKey);
						aRecordObject.put("sequenceNumber", seqNumber);
    
						recordsObject.put(aRecordObject);   
					} catch (UnsupportedEncodingException e) {
						logger.log(Level.SEVERE, "FAILED to convert record data to string: " + e.getMessage());
						return null;
					}       
				}	
    
				shardIterator = recordsResult.getNextShardIterator();
			}				
			
			aShardObject.put("records", recordsObject);
			shardListObject.put(aShardObject);
		}		
		// No shard took the sequence number
		if (shardListObject.length() == 0 && refused != null) {
			throw refused;
		}
		
		return getDataResultObject.toString();
	}
	
	
	/**
	 * Create stream on AWS. Returns stream status.
	 * @param streamName String
	 * @param shardCount int
	 * @return JSON string with the stream status
	 */
	public String createStreamAsync(String streamName, int shardCount) {
		
		DescribeStreamRequest streamRequest = new DescribeStreamRequest()
												.withStreamName(streamName);
		
		StreamDescription streamDescription = null;
		// A ResourceNotFoundException leaves streamDescription null, meaning no stream by this
		// name exists yet.
		try {
			streamDescription = kinesis.describeStream(streamRequest).getStreamDescription();
		} catch (ResourceNotFoundException e) {
			// stream doesn't exist yet, so it can be created
		}

		// if stream is DELETING, error and return
		if (streamDescription != null && "DELETING".equals(streamDescription.getStreamStatus())) {
			logger.log(Level.WARNING, "FAILED to create stream because the same stream name is being DELETING");
			return null;
		}
		
		CreateStreamRequest createStreamRequest = new CreateStreamRequest()
												.withStreamName(streamName)
												.withShardCount(shardCount);
	
		// NOTE: This returns immediately. The stream status can then be checked for the stream to transition from CREATING to ACTIVE
		kinesis.createStream(createStreamRequest);
	
		// This status is read right after the create call, so it normally reports CREATING, not
		// ACTIVE.
		return getStreamStatus(streamName);
	}
	
	/**
	 * Create stream and wait for the stream to become ACTIVE. Returns when the 
	 * stream is ACTIVE. Returns stream status.
	 * @param streamName String
	 * @param shardCount int
	 * @return JSON string with the stream status
	 */
	public String createStream(String streamName, int shardCount) {
		
		DescribeStreamRequest streamRequest = new DescribeStreamRequest()
												.withStreamName(streamName);
		
		StreamDescription streamDescription = null;
		try {
			streamDescription = kinesis.describeStream(streamRequest).getStreamDescription();
		} catch (ResourceNotFoundException e) {
			// stream doesn't exist yet, so it can be created
		}

		// if stream is DELETING, error and return
		if (streamDescription != null && "DELETING".equals(streamDescription.getStreamStatus())) {
			logger.log(Level.WARNING, "FAILED to create stream because the same stream name is being DELETING");
			return null;
		}
		
		CreateStreamRequest createStreamRequest = new CreateStreamRequest()
												.withStreamName(streamName)
												.withShardCount(shardCount);
	
		// NOTE: This returns immediately. The stream status can then be checked for the stream to transition from CREATING to ACTIVE
		kinesis.createStream(createStreamRequest);	


		// A timeout in the wait throws RuntimeException out of this method. An interrupt is logged
		// and the thread's interrupt flag set again; the status is still read and returned.
		try {
			waitForStreamToBecomeAvailable(streamName);
		} catch (InterruptedException e) {
			logger.log(Level.WARNING, "Interrupted while waiting for new stream:[" + streamName + "] to become ACTIVE:" + e.getMessage());
			Thread.currentThread().interrupt();
		}
		
		return getStreamStatus(streamName);
	}
	
	/**
	 * Returns the stream details as a JSON string.
	 * @param streamName name of the stream
	 */
	public String getStreamStatus(String streamName) {

		DescribeStreamRequest streamRequest = new DescribeStreamRequest()
				.withStreamName(streamName);
		
		// An unknown stream name makes describeStream throw ResourceNotFoundException, which is
		// not caught here.
		StreamDescription streamDescription = kinesis.describeStream(streamRequest).getStreamDescription();
		
		JSONObject streamStatusObject = new JSONObject();
		streamStatusObject.put("streamName", streamName);
		streamStatusObject.put("streamStatus", streamDescription.getStreamStatus());
		streamStatusObject.put("keyId",streamDescription.getKeyId());
		streamStatusObject.put("encryptionType",streamDescription.getEncryptionType());
		streamStatusObject.put("retentionPeriodHours",streamDescription.getRetentionPeriodHours());
		streamStatusObject.put("streamArn",streamDescription.getStreamARN());
		streamStatusObject.put("creationTimestamp",streamDescription.getStreamCreationTimestamp());
		
		return streamStatusObject.toString();
	}
	
	/**
	 * List streams, optionally limited in number and starting after the given stream name.
	 */
	public String listStreams(String exclusiveStartStreamName, int streamLimit) {
	
		ListStreamsRequest listStreamsRequest = new ListStreamsRequest();
		if (streamLimit > 0)
			listStreamsRequest.withLimit(streamLimit);  
		
		if (exclusiveStartStreamName != null && !exclusiveStartStreamName.isEmpty()) {
			listStreamsRequest.withExclusiveStartStreamName(exclusiveStartStreamName);
		}
		
		ListStreamsResult listStreamsResult = kinesis.listStreams(listStreamsRequest);
		// Only one page of names is returned, and hasMoreStreams is not reported. To get later
		// names, pass the last name back as the start name.
		List<String> streamNames = listStreamsResult.getStreamNames();

		JSONArray streamArrayObj = new JSONArray(streamNames);
		JSONObject streamObj = new JSONObject();
		streamObj.put("streams", streamArrayObj);
	
		return streamObj.toString();
	}
	
	/*
	 * Delete stream.
	 */
	public String deleteStream(String streamName) {
	
		DeleteStreamRequest deleteStreamRequest = new DeleteStreamRequest();
		deleteStreamRequest.setStreamName(streamName);
	
		kinesis.deleteStream(deleteStreamRequest);
	
		// This reads the status after the delete request, typically DELETING. If the stream is
		// already gone, describeStream throws.
		return getStreamStatus(streamName);
	}
	
	
	/**
	 * Polls until the stream is ACTIVE or MAX_WAIT_TIME passes, then throws RuntimeException. The
	 * sleep comes before each check, so the call takes at least 20 s even for a stream that is
	 * already active. The last check can also land up to 20 s past the deadline.
	 */
	private void waitForStreamToBecomeAvailable(String streamName) throws InterruptedException {
       
		long startTime = System.currentTimeMillis();
        long endTime = startTime + TimeUnit.MINUTES.toMillis(MAX_WAIT_TIME);
        while (System.currentTimeMillis() < endTime) {
            Thread.sleep(TimeUnit.SECONDS.toMillis(SLEEP_TIME));

            try {
                DescribeStreamRequest describeStreamRequest = new DescribeStreamRequest();
                describeStreamRequest.setStreamName(streamName);
                // ask for no more than 10 shards at a time -- this is an optional parameter
                describeStreamRequest.setLimit(MAX_SHARD);
                DescribeStreamResult describeStreamResponse = kinesis.describeStream(describeStreamRequest);

                String streamStatus = describeStreamResponse.getStreamDescription().getStreamStatus();
               
                logger.log(Level.INFO, "stream:[" + streamName + "], current state:[" + streamStatus + "]");
    			
                if ("ACTIVE".equals(streamStatus)) {
                    return;
                }
            } catch (ResourceNotFoundException ex) {
                // ResourceNotFound means the stream doesn't exist yet,
                // so ignore this error and just keep polling.
            } catch (AmazonServiceException ase) {
                // ResourceNotFoundException is a subclass of AmazonServiceException, so its catch
                // must stay first. Every other service error propagates unchanged.
                throw ase;
            }
        }

        throw new RuntimeException(String.format("Stream %s never became active", streamName));
        
    }
}
