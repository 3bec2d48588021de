package com.dalretec.aws.api.EC2;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServices;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The AWSEC2 class is a JAVA implementation of the AWS Amazon Elastic Computing Cloud (EC2)
 * account class. This is used to
 * execute individual EC2 AWS functions like runInstances, startInstances etc
 *
 * It returns the EC2 AWS response which is passed back to the client.
 */
public class AWSEC2 extends AWSServices {
    private final static Logger logger = Logger.getLogger(AWSEC2.class.getName());
    /**
     * One EC2 client per AWSEC2 object, built when the object is constructed. It fails at that
     * point if no default credentials or region can be resolved.
     */
    private final EC2 ec2Client = new EC2();

    /**
     * This function determines the individual AWS EC2 function .ie runInstances,
     * startInstances, stopInstances etc. depending upon the payload, and then executes
     * this function on the AWS Account.
     * @param accountConfiguration
     * @param serviceConfiguration
     * @return the returned payload on successfully executing the AWS EC2 Function.
     */
    @Override
    public String execute(AWSAccountConfiguration accountConfiguration, AWSServiceConfiguration serviceConfiguration) {
        String result = null;
        // Dispatch is an exact, case-sensitive match on the function name. A null function name
        // throws a NullPointerException here.
        if (serviceConfiguration.getServiceFunctionValue().equals("runInstances") ) {
           result = executeRunInstances(serviceConfiguration.getFunctionPayloadValue());
        } else if (serviceConfiguration.getServiceFunctionValue().equals("startInstances") ) {
            result = executeStartInstances(serviceConfiguration.getFunctionPayloadValue());
        } else if (serviceConfiguration.getServiceFunctionValue().equals("stopInstances") ) {
            result = executeStopInstances(serviceConfiguration.getFunctionPayloadValue());
        } else if (serviceConfiguration.getServiceFunctionValue().equals("terminateInstances") ) {
            result = executeTerminateInstances(serviceConfiguration.getFunctionPayloadValue());
        } else if (serviceConfiguration.getServiceFunctionValue().equals("describeInstances") ) {
            result = executeDescribeInstances(serviceConfiguration.getFunctionPayloadValue());
        } else if (serviceConfiguration.getServiceFunctionValue().equals("createKeyPair") ) {
            result = executeCreateKeyPair(serviceConfiguration.getFunctionPayloadValue());
        } else {
            // An unknown function name does not throw. The caller gets a JSON string such as
            // {"function":"rebootInstances","message":" -- Unsupported function -- "}.
            JSONObject resultObj = new JSONObject().put("function" , serviceConfiguration.getServiceFunctionValue()).put("message" , " -- Unsupported function -- ");
            result = resultObj.toString();
        }
        return(result);
    }

    /**
     * This function executes the createKeyPair EC2 AWS function ..
     * @param payload - the AWS createKeyPair Function  payload .
     * @return - the returned private key payload on successfully executing the AWS createKeyPair Function.
     */
    private String executeCreateKeyPair(String payload) {

        // Throws JSONException when the payload is not valid JSON or has no "keyName" string. The
        // result is returned as-is rather than wrapped in JSON.
        JSONObject payloadObj = new JSONObject(payload);
        String keyName  = payloadObj.getString("keyName");


        return ec2Client.createKeyPair(keyName);

    }

    /**
     * This function returns the details of instances specified, AWS function -- describeInstances function
     * @param payload - the AWS describeInstances Function payload .
     * @return - the returned payload on successfully executing the AWS describeInstances Function.
     */
    private String executeDescribeInstances(String payload) {

        // resolve the payload object
        JSONObject payloadObj = new JSONObject(payload);
        // Get the JSON Array object from the payload object
        JSONArray instanceIdsArray = payloadObj.getJSONArray("instanceIds");
        // Convert JSON Array to java List.
        List<String> instanceIdsList = new ArrayList<>();
        // Ids keep their order, and duplicates are kept. An empty "instanceIds" array yields an
        // empty list.
        for (int i=0; i < instanceIdsArray.length(); i++) {
            instanceIdsList.add(instanceIdsArray.getString(i));
        }
        // Execute the describeInstances EC2 function
        return ec2Client.describeInstances(instanceIdsList);

    }

    /**
     * Terminates the instances listed under "instanceIds", parsed the same way as for start and
     * stop. The result holds only the instances that were requested.
     */
    private String executeTerminateInstances(String payload) {

        // resolve the payload object
        JSONObject payloadObj = new JSONObject(payload);
        // Get the JSON Array object from the payload object
        JSONArray instanceIdsArray = payloadObj.getJSONArray("instanceIds");
        // Convert JSON Array to java List.
        List<String> instanceIdsList = new ArrayList<>();
        for (int i=0; i < instanceIdsArray.length(); i++) {
            instanceIdsList.add(instanceIdsArray.getString(i));
        }
        // Execute the terminateInstances EC2 function
        return ec2Client.terminateInstances(instanceIdsList);
    }

    /**
     * This function stops the specified instances, AWS function -- stopInstances function
     * @param payload - the AWS stopInstances Function  payload .
     * @return - the returned payload on successfully executing the AWS stopInstances Function.
     */
    private String executeStopInstances(String payload) {

        // resolve the payload object
        JSONObject payloadObj = new JSONObject(payload);
        // Get the JSON Array object from the payload object
        JSONArray instanceIdsArray = payloadObj.getJSONArray("instanceIds");
        // Convert JSON Array to java List.
        List<String> instanceIdsList = new ArrayList<>();
        for (int i=0; i < instanceIdsArray.length(); i++) {
            instanceIdsList.add(instanceIdsArray.getString(i));
        }
        // Execute the stopInstances EC2 function
        return ec2Client.stopInstances(instanceIdsList);
    }

    /**
     * This function start the specified instances, AWS function -- startInstances function
     * @param payload - the AWS startInstances Function  payload .
     * @return - the returned payload on successfully executing the AWS startInstances Function.
     */
    private String executeStartInstances(String payload) {

        // resolve the payload object
        JSONObject payloadObj = new JSONObject(payload);
        // Get the JSON Array object from the payload object
        JSONArray instanceIdsArray = payloadObj.getJSONArray("instanceIds");
        // Convert JSON Array to java List.
        List<String> instanceIdsList = new ArrayList<>();
        for (int i=0; i < instanceIdsArray.length(); i++) {
            instanceIdsList.add(instanceIdsArray.getString(i));
        }
        // Execute the startInstances EC2 function
        return ec2Client.startInstances(instanceIdsList);


    }

    /**
     * This function executes the runInstances EC2 AWS function ..
     * @param payload - the AWS runInstances Function  payload .
     * @return - the returned payload on successfully executing the AWS runInstances Function.
     */
    private String executeRunInstances(String payload) {

        JSONObject payloadObj = new JSONObject(payload);
        String amiImageId  = payloadObj.getString("imageId");
        String instanceType  = payloadObj.getString("instanceType");
        String instanceName  = payloadObj.getString("instanceName");
        // min and max are forwarded unchanged. EC2 launches at least min and at most max
        // instances, e.g. min 1 and max 3 may start 1, 2 or 3.
        int min =  payloadObj.getInt("min");
        int max =  payloadObj.getInt("max");
        String keyPairName  = payloadObj.getString("keyPairName");
        String availabilityZone  = payloadObj.getString("availabilityZone");
        // Every key read above is required. getString and getInt throw when a key is missing, so
        // userData and availabilityZone always reach EC2 as non-null values from this path. The
        // call to EC2 is never made when any key is absent.
        String userData  = payloadObj.getString("userData");


        // Security group names keep their array order. An empty array gives an empty list.
        JSONArray securityGroups = payloadObj.getJSONArray("securityGroups");
        List<String> securityGroupsList = new ArrayList<>();
        for (int i=0; i < securityGroups.length(); i++) {
            securityGroupsList.add(securityGroups.getString(i));
        }


        String runInstancesResult  = ec2Client.runInstances(amiImageId, instanceType, instanceName, min, max, keyPairName, securityGroupsList, availabilityZone, userData);

        return(runInstancesResult);
    }
}
