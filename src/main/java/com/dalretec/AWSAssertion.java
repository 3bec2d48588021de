/*
 * Holds the settings of a gateway policy assertion: an account configuration, a service
 * configuration, an input text, a message target that defaults to "response", a reference-entity
 * support object and an optional request timeout. Configuration objects enter through
 * initAWSAssertion or the clone methods that take an argument, and these replace the field. The
 * set methods instead copy each value into the object already held, so one of those must have run
 * first. The clone methods without arguments return a detached copy, or null if nothing is held.
 * The assertion reports one variable used and none set, and its loader hooks do nothing.
 */
package com.dalretec;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.SetsVariables;
import com.dalretec.policy.assertion.UsesVariables;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomDynamicLoader;
import com.dalretec.policy.assertion.ext.CustomLoaderException;
import com.dalretec.policy.assertion.ext.ServiceFinder;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntitiesSupport;
import com.dalretec.policy.assertion.ext.targetable.CustomMessageTargetableSupport;
import com.dalretec.policy.variable.VariableMetadata;

/**
 * Custom Assertion to send a message from Gateway to AWS.
 */
public class AWSAssertion implements CustomAssertion, UsesVariables, SetsVariables, CustomDynamicLoader {

    public static final String AWS_ACCOUNT_CONFIGURATION = "accountConfigurationKey";
    public static final String AWS_SERVICE_CONFIGURATION = "serviceConfigurationKey";

    private static final String AWS_SERVICE_CONFIGURATION_NAME_PREFIX =
            AWSServiceConfiguration.class.getName() + ".";
    private static final String AWS_ACCOUNT_CONFIGURATION_NAME_PREFIX =
            AWSAccountConfiguration.class.getName() + ".";

    private static final String BASE_NAME = "AWS Assertion";
    public static final String GATEWAY_PREFIX = "gateway.";
    /**
     * Joined with GATEWAY_PREFIX in getVariablesUsed to give the variable name
     * "gateway.aws.requestTimeoutMillis".
     */
    public static final String AWS_REQUEST_TIMEOUT = "aws.requestTimeoutMillis";

    private static final long serialVersionUID = -3681927684365097339L;

    /**
     * Starts as an empty string rather than null, but setInputText can still store null.
     */
    private String inputText = "";
    private CustomMessageTargetableSupport destinationTarget;

    private CustomReferenceEntitiesSupport entityReferenceSupport;
    private AWSAccountConfiguration awsAccountConfiguration;
    private AWSServiceConfiguration awsServiceConfiguration;
    /**
     * Null means no timeout has been set; the boxed type keeps that case apart from zero.
     */
    private Integer awsRequestTimeoutMilliSeconds;

    public AWSAssertion() {
        // By default the assertion targets the "response" message; setDestinationTarget can
        // replace this.
        destinationTarget = new CustomMessageTargetableSupport("response");
        entityReferenceSupport = new CustomReferenceEntitiesSupport();
    }


    public Integer getAwsRequestTimeoutMilliSeconds() {
        return awsRequestTimeoutMilliSeconds;
    }


    public void setAwsRequestTimeoutMilliSeconds(Integer awsRequestTimeoutMilliSeconds) {
        this.awsRequestTimeoutMilliSeconds = awsRequestTimeoutMilliSeconds;
    }

    @Override
    public VariableMetadata[] getVariablesSet() {
        // The assertion sets no context variables, so this array is always empty.
        return new VariableMetadata[0];
    }

    @Override
    public String[] getVariablesUsed() {
        // The only variable the assertion reads is the gateway request-timeout setting, named
        // "gateway.aws.requestTimeoutMillis".
        return new String[] { GATEWAY_PREFIX + AWS_REQUEST_TIMEOUT};
    }

    @Override
    public String getName() {
        return BASE_NAME;
    }

    /**
     * Stores the given references as they are, with no copy and no null check. Later changes the
     * caller makes to these objects show up in this assertion.
     */
    public void initAWSAssertion(AWSAccountConfiguration awsAccountConfiguration, AWSServiceConfiguration awsServiceConfiguration) {
        this.awsAccountConfiguration = awsAccountConfiguration;
        this.awsServiceConfiguration = awsServiceConfiguration;
    }


    public AWSAccountConfiguration getAwsAccountConfiguration() {
        return awsAccountConfiguration;
    }


    /**
     * Copies seven values into the account object already held, so its identity stays the same and
     * anything holding it sees the new values. Both this field and the argument must be non-null;
     * if neither initAWSAssertion nor cloneAwsAccountConfiguration(argument) has run, the field is
     * still null.
     */
    public void setAwsAccountConfiguration(AWSAccountConfiguration awsAccountConfiguration) {
        this.awsAccountConfiguration.setAwsKey(awsAccountConfiguration.getAwsKey());
        this.awsAccountConfiguration.setAwsSecret(awsAccountConfiguration.getAwsSecret());
        this.awsAccountConfiguration.setAwsProfile(awsAccountConfiguration.getAwsProfile());
        this.awsAccountConfiguration.setAwsRegion(awsAccountConfiguration.getAwsRegion());
        this.awsAccountConfiguration.setAwsKeyValue(awsAccountConfiguration.getAwsKeyValue());
        this.awsAccountConfiguration.setAwsSecretValue(awsAccountConfiguration.getAwsSecretValue());
        this.awsAccountConfiguration.setAwsRegionValue(awsAccountConfiguration.getAwsRegionValue());
    }

    /**
     * Builds a new account object from the seven values of the held one. The values are passed on
     * as the getters return them, with no deeper copy. The method returns null if no account
     * configuration is held.
     */
    public AWSAccountConfiguration cloneAwsAccountConfiguration() {

        if (awsAccountConfiguration == null) {
            return null;
        }

        final AWSAccountConfiguration accountConfiguration = new AWSAccountConfiguration();
        accountConfiguration.setAwsRegion(this.awsAccountConfiguration.getAwsRegion());
        accountConfiguration.setAwsProfile(this.awsAccountConfiguration.getAwsProfile());
        accountConfiguration.setAwsSecret(this.awsAccountConfiguration.getAwsSecret());
        accountConfiguration.setAwsKey(this.awsAccountConfiguration.getAwsKey());
        accountConfiguration.setAwsRegionValue(this.awsAccountConfiguration.getAwsRegionValue());
        accountConfiguration.setAwsSecretValue(this.awsAccountConfiguration.getAwsSecretValue());
        accountConfiguration.setAwsKeyValue(this.awsAccountConfiguration.getAwsKeyValue());

        return accountConfiguration;
    }

    /**
     * Replaces the field with a fresh copy of the argument, so later changes to the argument do
     * not reach this assertion. The argument must be non-null because each of its getters is
     * called.
     */
    public void cloneAwsAccountConfiguration(AWSAccountConfiguration awsAccountConfiguration) {

        final AWSAccountConfiguration accountConfiguration = new AWSAccountConfiguration();
        accountConfiguration.setAwsKey(awsAccountConfiguration.getAwsKey());
        accountConfiguration.setAwsSecret(awsAccountConfiguration.getAwsSecret());
        accountConfiguration.setAwsProfile(awsAccountConfiguration.getAwsProfile());
        accountConfiguration.setAwsRegion(awsAccountConfiguration.getAwsRegion());
        accountConfiguration.setAwsKeyValue(awsAccountConfiguration.getAwsKeyValue());
        accountConfiguration.setAwsSecretValue(awsAccountConfiguration.getAwsSecretValue());
        accountConfiguration.setAwsRegionValue(awsAccountConfiguration.getAwsRegionValue());
        this.awsAccountConfiguration = accountConfiguration;
    }

    public AWSServiceConfiguration getAwsServiceConfiguration() {
        return awsServiceConfiguration;
    }

    /**
     * Copies ten values, a base and a Value form for each of five properties, into the service
     * object already held. The held object and the argument must both be non-null, as in
     * setAwsAccountConfiguration.
     */
    public void setAwsServiceConfiguration(AWSServiceConfiguration awsServiceConfiguration) {
        this.awsServiceConfiguration.setAwsService(awsServiceConfiguration.getAwsService());
        this.awsServiceConfiguration.setServiceFunction(awsServiceConfiguration.getServiceFunction());
        this.awsServiceConfiguration.setFunctionPayload(awsServiceConfiguration.getFunctionPayload());
        this.awsServiceConfiguration.setFunctionResponse(awsServiceConfiguration.getFunctionResponse());
        this.awsServiceConfiguration.setServiceHandler(awsServiceConfiguration.getServiceHandler());
        this.awsServiceConfiguration.setAWSServiceValue(awsServiceConfiguration.getAWSServiceValue());
        this.awsServiceConfiguration.setServiceFunctionValue(awsServiceConfiguration.getServiceFunctionValue());
        this.awsServiceConfiguration.setFunctionPayloadValue(awsServiceConfiguration.getFunctionPayloadValue());
        this.awsServiceConfiguration.setFunctionResponseValue(awsServiceConfiguration.getFunctionResponseValue());
        this.awsServiceConfiguration.setServiceHandlerValue(awsServiceConfiguration.getServiceHandlerValue());
    }

    /**
     * Returns a new service object carrying the same ten values, or null when none is held, so
     * changing the copy leaves this assertion unchanged.
     */
    public AWSServiceConfiguration cloneAwsServiceConfiguration() {
        if (awsServiceConfiguration == null) {
            return null;
        }

        final AWSServiceConfiguration serviceConfiguration = new AWSServiceConfiguration();
        serviceConfiguration.setAwsService(this.awsServiceConfiguration.getAwsService());
        serviceConfiguration.setServiceFunction(this.awsServiceConfiguration.getServiceFunction());
        serviceConfiguration.setFunctionPayload(this.awsServiceConfiguration.getFunctionPayload());
        serviceConfiguration.setFunctionResponse(this.awsServiceConfiguration.getFunctionResponse());
        serviceConfiguration.setServiceHandler(this.awsServiceConfiguration.getServiceHandler());
        serviceConfiguration.setAWSServiceValue(this.awsServiceConfiguration.getAWSServiceValue());
        serviceConfiguration.setServiceFunctionValue(this.awsServiceConfiguration.getServiceFunctionValue());
        serviceConfiguration.setFunctionPayloadValue(this.awsServiceConfiguration.getFunctionPayloadValue());
        serviceConfiguration.setFunctionResponseValue(this.awsServiceConfiguration.getFunctionResponseValue());
        serviceConfiguration.setServiceHandlerValue(this.awsServiceConfiguration.getServiceHandlerValue());

        return serviceConfiguration;
    }

    /**
     * Unlike setAwsServiceConfiguration, this swaps in a new object instead of changing the held
     * one. Earlier references to the old service object keep their old values.
     */
    public void cloneAwsServiceConfiguration(AWSServiceConfiguration awsServiceConfiguration) {

        final AWSServiceConfiguration serviceConfiguration = new AWSServiceConfiguration();
        serviceConfiguration.setAwsService(awsServiceConfiguration.getAwsService());
        serviceConfiguration.setServiceFunction(awsServiceConfiguration.getServiceFunction());
        serviceConfiguration.setFunctionPayload(awsServiceConfiguration.getFunctionPayload());
        serviceConfiguration.setFunctionResponse(awsServiceConfiguration.getFunctionResponse());
        serviceConfiguration.setServiceHandler(awsServiceConfiguration.getServiceHandler());
        serviceConfiguration.setAWSServiceValue(awsServiceConfiguration.getAWSServiceValue());
        serviceConfiguration.setServiceFunctionValue(awsServiceConfiguration.getServiceFunctionValue());
        serviceConfiguration.setFunctionPayloadValue(awsServiceConfiguration.getFunctionPayloadValue());
        serviceConfiguration.setFunctionResponseValue(awsServiceConfiguration.getFunctionResponseValue());
        serviceConfiguration.setServiceHandlerValue(awsServiceConfiguration.getServiceHandlerValue());
        this.awsServiceConfiguration = serviceConfiguration;
    }

    public CustomMessageTargetableSupport getDestinationTarget() {
        return destinationTarget;
    }

    /**
     * No null check; a null target replaces the "response" default set in the constructor.
     */
    public void setDestinationTarget(CustomMessageTargetableSupport destinationTarget) {
        this.destinationTarget = destinationTarget;
    }


    // implement CustomDynamicLoader
    @Override
    public void onLoad(final ServiceFinder serviceFinder) throws CustomLoaderException {

    }
    // implement CustomDynamicLoader

    @Override
    public void onUnload(final ServiceFinder serviceFinder) {


    }

    /**
     * Always returns the instance created in the constructor; the class has no setter for it.
     */
    public CustomReferenceEntitiesSupport getReferenceEntitiesSupport() {
        return entityReferenceSupport;
    }

    public String getInputText() {
        return inputText;
    }

    /**
     * Accepts null, which replaces the empty-string default.
     */
    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

}
