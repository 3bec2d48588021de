/*
 * Wraps one AWS SDK EC2 client so that each public method sends a single EC2 request and flattens
 * the response into a JSON string. The client field is created when an EC2 object is constructed
 * and is shared by every method. The instance-state and describe methods take a list of instance
 * IDs and keep only the response entries whose ID appears in that list, while runInstances builds
 * its request from launch parameters. No method catches exceptions, so SDK and service errors
 * reach the caller unchanged, and createKeyPair returns plain key text rather than JSON.
 */
package com.dalretec.aws.api.EC2;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateKeyPairRequest;
import com.amazonaws.services.ec2.model.CreateKeyPairResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TagSpecification;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The EC2 class is a JAVA implementation of the AWS elastic computing (EC2) client class. This is used to
 * execute individual AWS EC2 functions like runInstances, startInstances and so on.
 *
 * The client is created and found via the default client provider chain and will throw an exception if credentials,
 * region etc are not found.
 */
public class EC2 {
    private final static Logger logger = Logger.getLogger(EC2.class.getName());
    /**
     * Built during field initialisation, so constructing an EC2 object already resolves
     * credentials and region and fails at that point if they are missing, before any method is
     * called.
     */
    private final AmazonEC2 ec2 = AmazonEC2ClientBuilder.defaultClient();


    /**
     * Launches between min and max instances of one image, tags each with Name=instanceName, and
     * returns {"instances":[...]} with one object per launched instance. securityGroups holds
     * group names for the SDK's SecurityGroups field; userData and availabilityZone are optional
     * and skipped when null.
     */
    public String runInstances(String amiImageId, String instanceType, String instanceName,
                               int min, int max, String keyPairName, List<String> securityGroups,
                               String availabilityZone, String userData) {

        // Create the tags for instances
        Tag tag = new Tag().withKey("Name").withValue(instanceName);
        // The resource type "instance" makes EC2 apply the Name tag to every instance at launch,
        // so no separate tagging call is needed afterwards.
        TagSpecification tagSpecification = new TagSpecification().withResourceType("instance").withTags(tag);

        RunInstancesRequest runInstancesRequest = new RunInstancesRequest()
                                                    .withImageId(amiImageId)
                                                    .withInstanceType(instanceType)
                                                    .withMinCount(min).withMaxCount(max)
                                                    .withSecurityGroups(securityGroups)
                                                    .withKeyName(keyPairName)
                                                    .withTagSpecifications(tagSpecification);

       // The string is sent unchanged, so callers must supply user data already base64-encoded as
       // EC2 expects.
       if (userData != null) {
           runInstancesRequest.withUserData(userData);
       }

       // Without a Placement, EC2 picks the availability zone itself.
       if (availabilityZone != null) {
           Placement p = new Placement();
           p.setAvailabilityZone(availabilityZone);
           runInstancesRequest.withPlacement(p);
       }

        RunInstancesResult runInstancesResult =  ec2.runInstances(runInstancesRequest);
        // A single launch request yields one reservation that holds all instances it started, so
        // only this reservation is read.
        Reservation res = runInstancesResult.getReservation();
        List<Instance> instancesList = res.getInstances();
        JSONArray instanceListObject = new JSONArray();
        for (Instance anInstance : instancesList) {
            // org.json's put removes the key when the value is null, so fields EC2 has not filled
            // in yet (for example the public IP of a pending instance) are simply absent from the
            // object.
            JSONObject anInstanceObj = new JSONObject();
            anInstanceObj.put("instanceId", anInstance.getInstanceId());
            anInstanceObj.put("imageId", anInstance.getImageId());
            anInstanceObj.put("iamProfile", anInstance.getIamInstanceProfile());
            anInstanceObj.put("instanceType", anInstance.getInstanceType());
            anInstanceObj.put("keyName", anInstance.getKeyName());
            anInstanceObj.put("launchTime", anInstance.getLaunchTime());
            anInstanceObj.put("privateDnsName", anInstance.getPrivateDnsName());
            anInstanceObj.put("privateIpAddress", anInstance.getPrivateIpAddress());
            anInstanceObj.put("platform", anInstance.getPlatform());
            anInstanceObj.put("publicDnsName", anInstance.getPublicDnsName());
            anInstanceObj.put("publicIpAddress", anInstance.getPublicIpAddress());
            anInstanceObj.put("securityGroups", anInstance.getSecurityGroups());
            // Only the state name (such as "pending") is stored, not the whole state object, so
            // callers can compare it directly as a string.
            anInstanceObj.put("state", anInstance.getState().getName());
            anInstanceObj.put("stateReason", anInstance.getStateReason());
            anInstanceObj.put("stateTransitionReason", anInstance.getStateTransitionReason());
            anInstanceObj.put("subnetId", anInstance.getSubnetId());
            anInstanceObj.put("vpcId", anInstance.getVpcId());

            List<Tag> tagList = anInstance.getTags();
            JSONArray tagListObject = new JSONArray();
            // Each tag becomes its own single-key object, so a Name tag of "web-1" is written as
            // [{"Name":"web-1"}] rather than as a key/value pair object.
            for (Tag aTag : tagList) {
                JSONObject aTagObj = new JSONObject();
                aTagObj.put(aTag.getKey(), aTag.getValue());
                tagListObject.put(aTagObj);
            }
            anInstanceObj.put("tags", tagListObject);
            instanceListObject.put(anInstanceObj);
        }
        JSONObject runInstanceResultObj = new JSONObject();
        runInstanceResultObj.put("instances", instanceListObject);
        return runInstanceResultObj.toString();

    }

    /**
     * Starts the given instances and returns {"startedInstances":[...]} holding the ID and the
     * current and previous state of each one.
     */
    public String startInstances(List<String> instanceIds) {
        StartInstancesRequest startInstanceRequest = new StartInstancesRequest();
        startInstanceRequest.withInstanceIds(instanceIds);

        StartInstancesResult startInstancesResult = ec2.startInstances(startInstanceRequest);
        List<InstanceStateChange> instanceStateChangeList = startInstancesResult.getStartingInstances();
        JSONArray instanceStateChangeListObj = new JSONArray();
        for (InstanceStateChange instanceStateChange : instanceStateChangeList ) {
            // Entries are kept only when their ID was requested; contains scans the list for every
            // entry, which costs about n squared comparisons for n IDs.
            if (instanceIds.contains(instanceStateChange.getInstanceId())) {
                JSONObject instanceStateObj = new JSONObject();
                instanceStateObj.put("instanceId" , instanceStateChange.getInstanceId());
                // The state objects from the SDK are put in as they are, not reduced to their
                // names as runInstances and describeInstances do.
                instanceStateObj.put("currentState" , instanceStateChange.getCurrentState());
                instanceStateObj.put("previousState" , instanceStateChange.getPreviousState());

                instanceStateChangeListObj.put(instanceStateObj);

            }
        }
        JSONObject startInstancesResultObj = new JSONObject();
        startInstancesResultObj.put("startedInstances", instanceStateChangeListObj);
        return startInstancesResultObj.toString();
    }

    /**
     * Same flow as startInstances, but issues a stop request and returns the matching entries
     * under "stoppedInstances".
     */
    public String stopInstances(List<String> instanceIds) {
        StopInstancesRequest stopInstancesRequest = new StopInstancesRequest()
                .withInstanceIds(instanceIds);


        StopInstancesResult stopInstancesResult = ec2.stopInstances(stopInstancesRequest);
        List<InstanceStateChange> instanceStateChangeList = stopInstancesResult.getStoppingInstances();
        JSONArray instanceStateChangeListObj = new JSONArray();
        for (InstanceStateChange instanceStateChange : instanceStateChangeList ) {
            if (instanceIds.contains(instanceStateChange.getInstanceId())) {
                JSONObject instanceStateObj = new JSONObject();
                instanceStateObj.put("instanceId" , instanceStateChange.getInstanceId());
                instanceStateObj.put("currentState" , instanceStateChange.getCurrentState());
                instanceStateObj.put("previousState" , instanceStateChange.getPreviousState());

                instanceStateChangeListObj.put(instanceStateObj);

            }
        }
        JSONObject stopInstancesResultObj = new JSONObject();
        stopInstancesResultObj.put("stoppedInstances", instanceStateChangeListObj);
        return stopInstancesResultObj.toString();
    }

    /**
     * Same flow as startInstances, but issues a terminate request and returns the matching entries
     * under "terminatedInstances".
     */
    public String terminateInstances(List<String> instanceIds) {
        TerminateInstancesRequest terminateInstancesRequest = new TerminateInstancesRequest()
                .withInstanceIds(instanceIds);


        TerminateInstancesResult terminateInstancesResult = ec2.terminateInstances(terminateInstancesRequest);
        List<InstanceStateChange> instanceStateChangeList = terminateInstancesResult.getTerminatingInstances();
        JSONArray instanceStateChangeListObj = new JSONArray();
        for (InstanceStateChange instanceStateChange : instanceStateChangeList ) {
            if (instanceIds.contains(instanceStateChange.getInstanceId())) {
                JSONObject instanceStateObj = new JSONObject();
                instanceStateObj.put("instanceId" , instanceStateChange.getInstanceId());
                instanceStateObj.put("currentState" , instanceStateChange.getCurrentState());
                instanceStateObj.put("previousState" , instanceStateChange.getPreviousState());

                instanceStateChangeListObj.put(instanceStateObj);

            }
        }
        JSONObject terminateInstancesResultObj = new JSONObject();
        terminateInstancesResultObj.put("terminatedInstances", instanceStateChangeListObj);
        return terminateInstancesResultObj.toString();
    }

    /**
     * Returns {"instances":[...]} for the requested IDs, using the same per-instance fields and
     * tag layout as runInstances. An empty ID list makes EC2 describe every instance in the
     * region, but the contains filter below then rejects all of them, so the result is
     * {"instances":[]}.
     */
    public String describeInstances(List<String> instanceIds) {

        DescribeInstancesRequest describeInstancesRequest = new DescribeInstancesRequest().withInstanceIds(instanceIds);
        DescribeInstancesResult describeInstanceResult =  ec2.describeInstances(describeInstancesRequest);
        List<Reservation> reservations = describeInstanceResult.getReservations();
        JSONArray instanceListObject = new JSONArray();
        // Instances are grouped by the reservation that launched them, so both levels have to be
        // walked to reach every instance.
        for (Reservation aReservation : reservations) {
            List<Instance> instances = aReservation.getInstances();
            for (Instance anInstance : instances ) {
                // Keeps the output limited to the requested IDs even if the response contains
                // other instances.
                if (instanceIds.contains(anInstance.getInstanceId())) {
                    JSONObject anInstanceObj = new JSONObject();
                    anInstanceObj.put("instanceId", anInstance.getInstanceId());
                    anInstanceObj.put("imageId", anInstance.getImageId());
                    anInstanceObj.put("iamProfile", anInstance.getIamInstanceProfile());
                    anInstanceObj.put("instanceType", anInstance.getInstanceType());
                    anInstanceObj.put("keyName", anInstance.getKeyName());
                    anInstanceObj.put("launchTime", anInstance.getLaunchTime());
                    anInstanceObj.put("privateDnsName", anInstance.getPrivateDnsName());
                    anInstanceObj.put("privateIpAddress", anInstance.getPrivateIpAddress());
                    anInstanceObj.put("platform", anInstance.getPlatform());
                    anInstanceObj.put("publicDnsName", anInstance.getPublicDnsName());
                    anInstanceObj.put("publicIpAddress", anInstance.getPublicIpAddress());
                    anInstanceObj.put("securityGroups", anInstance.getSecurityGroups());
                    anInstanceObj.put("state", anInstance.getState().getName());
                    anInstanceObj.put("stateReason", anInstance.getStateReason());
                    anInstanceObj.put("stateTransitionReason", anInstance.getStateTransitionReason());
                    anInstanceObj.put("subnetId", anInstance.getSubnetId());
                    anInstanceObj.put("vpcId", anInstance.getVpcId());

                    List<Tag> tagList = anInstance.getTags();
                    JSONArray tagListObject = new JSONArray();
                    for (Tag aTag : tagList) {
                        JSONObject aTagObj = new JSONObject();
                        aTagObj.put(aTag.getKey(), aTag.getValue());
                        tagListObject.put(aTagObj);
                    }
                    anInstanceObj.put("tags", tagListObject);
                    instanceListObject.put(anInstanceObj);

                }

            }

        }

        // The order of instances follows the response order, not the order of the IDs passed in.
        JSONObject describeInstanceResultObj = new JSONObject();
        describeInstanceResultObj.put("instances", instanceListObject);
        return describeInstanceResultObj.toString();
    }

    /**
     * Creates a key pair under keyName and returns the private key material that EC2 hands back
     * only in this response.
     */
    public String createKeyPair(String keyName) {

        CreateKeyPairRequest createKeyPairRequest = new CreateKeyPairRequest().withKeyName(keyName);
        CreateKeyPairResult createKeyPairResult = ec2.createKeyPair(createKeyPairRequest);
        // Returned as raw text rather than wrapped in JSON, unlike every other method here, so
        // callers must not parse it as JSON.
        return createKeyPairResult.getKeyPair().getKeyMaterial();


    }
}
