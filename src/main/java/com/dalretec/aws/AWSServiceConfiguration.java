/*
 * Describes one AWS service call as a custom reference entity: the service, the function, its
 * payload, the expected response and a handler. Each of these is held twice, as a plain field and
 * as a matching Value field. All ten fields are written to and read from a flat Properties map
 * under separate keys, while only the five Value fields decide equality and hashing. getProperty
 * exposes a subset of the fields by key name, and getUiObject returns an editing panel around this
 * instance or an empty one. AWSServices.execute takes one of these together with an
 * AWSAccountConfiguration.
 */
package com.dalretec.aws;

import com.dalretec.console.AWSServiceConfigurationPanel;
import com.dalretec.policy.assertion.ext.entity.CustomEntityDescriptor;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntities;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntitiesSupport;

import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class AWSServiceConfiguration implements CustomReferenceEntities, CustomEntityDescriptor, Serializable {

    private static final Logger logger = Logger.getLogger(AWSServiceConfiguration.class.getName());

    /**
     * Fixed so that stored serialized instances stay readable; changing it makes Java reject
     * previously serialized objects with InvalidClassException.
     */
    private static final long serialVersionUID = -3681927684365037339L;
    /**
     * getProperty answers "NameOrIdentifier" with this key string itself, not with a stored field.
     */
    private static final String PROPERTY_AWS_SERVICE_CONFIGURATION_NAME = "awsServiceConfigurationName";
    private static final String PROPERTY_AWS_SERVICE = "awsService";
    private static final String PROPERTY_AWS_SERVICE_FUNCTION = "serviceFunction";
    private static final String PROPERTY_AWS_FUNCTION_PAYLOAD = "functionPayload";
    private static final String PROPERTY_AWS_FUNCTION_RESPONSE = "functionResponse";
    private static final String PROPERTY_AWS_SERVICE_HANDLER = "serviceHandler";
    private static final String PROPERTY_AWS_SERVICE_VALUE = "awsServiceValue";
    private static final String PROPERTY_AWS_SERVICE_FUNCTION_VALUE = "serviceFunctionValue";
    private static final String PROPERTY_AWS_FUNCTION_PAYLOAD_VALUE = "functionPayloadValue";
    private static final String PROPERTY_AWS_FUNCTION_RESPONSE_VALUE = "functionResponseValue";
    private static final String PROPERTY_AWS_SERVICE_HANDLER_VALUE = "serviceHandlerValue";


    private String awsServiceValue;
    private String serviceFunctionValue;
    private String functionPayloadValue;
    private String functionResponseValue;
    private String serviceHandlerValue;
    private String awsService;
    private String serviceFunction;
    private String functionPayload;
    private String functionResponse;
    private String serviceHandler;

    /**
     * Created once per instance and never reassigned, so getReferenceEntitiesSupport returns the
     * same object on every call.
     */
    private CustomReferenceEntitiesSupport entitiesSupport = new CustomReferenceEntitiesSupport();


    /**
     * Each key missing from properties leaves its field null. Properties produced by toProperties
     * carry all ten keys, so every field comes back set, as an empty string where it was null when
     * saved.
     */
    public AWSServiceConfiguration(Properties properties) {
        // The supplier form builds the message, which includes the whole Properties content with
        // the payload and response text, only when INFO is enabled for this logger.
        logger.log(Level.INFO, () -> this.getClass().getName() + " - properties: " + properties);
        this.setAwsService(properties.getProperty(PROPERTY_AWS_SERVICE));
        this.setServiceFunction(properties.getProperty(PROPERTY_AWS_SERVICE_FUNCTION));
        this.setFunctionPayload(properties.getProperty(PROPERTY_AWS_FUNCTION_PAYLOAD));
        this.setFunctionResponse(properties.getProperty(PROPERTY_AWS_FUNCTION_RESPONSE));
        this.setServiceHandler(properties.getProperty(PROPERTY_AWS_SERVICE_HANDLER));

        this.setAWSServiceValue(properties.getProperty(PROPERTY_AWS_SERVICE_VALUE));
        this.setServiceFunctionValue(properties.getProperty(PROPERTY_AWS_SERVICE_FUNCTION_VALUE));
        this.setFunctionPayloadValue(properties.getProperty(PROPERTY_AWS_FUNCTION_PAYLOAD_VALUE));
        this.setFunctionResponseValue(properties.getProperty(PROPERTY_AWS_FUNCTION_RESPONSE_VALUE));
        this.setServiceHandlerValue(properties.getProperty(PROPERTY_AWS_SERVICE_HANDLER_VALUE));
    }

    /**
     * Leaves every field null, so toProperties on such an object writes ten empty strings.
     */
    public AWSServiceConfiguration() {}

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof AWSServiceConfiguration)) return false;
        AWSServiceConfiguration thatAWSServiceConfiguration = (AWSServiceConfiguration) that;

        // Only the five Value fields are compared, so objects that differ only in plain fields are
        // equal. Two nulls count as equal under Objects.equals.
        return (Objects.equals(this.awsServiceValue, thatAWSServiceConfiguration.awsServiceValue) &&
                Objects.equals(this.serviceFunctionValue, thatAWSServiceConfiguration.serviceFunctionValue) &&
                Objects.equals(this.functionPayloadValue, thatAWSServiceConfiguration.functionPayloadValue) &&
                Objects.equals(this.functionResponseValue, thatAWSServiceConfiguration.functionResponseValue) &&
                Objects.equals(this.serviceHandlerValue, thatAWSServiceConfiguration.serviceHandlerValue));
    }

    @Override
    public int hashCode() {
        // Folds in the same five fields as equals, each as 31 * result + field hash. With all
        // fields null the result is 17 * 31^5 = 486695567, which fits in an int. With non-null
        // fields the products may wrap around, as int arithmetic does in Java, and this does not
        // affect hashing.
        int result = 17;
        result = 31 * result + Objects.hashCode(this.awsServiceValue);
        result = 31 * result + Objects.hashCode(this.serviceFunctionValue);
        result = 31 * result + Objects.hashCode(this.functionPayloadValue);
        result = 31 * result + Objects.hashCode(this.functionResponseValue);
        result = 31 * result + Objects.hashCode(this.serviceHandlerValue);
        return result;
    }

    //produces the properties that hold the configuration
    public Properties toProperties() {
        final Properties properties = new Properties();

        // Properties.setProperty rejects null values, so each null field is written as an empty
        // string. A round trip therefore turns null into an empty string.
        properties.setProperty(PROPERTY_AWS_SERVICE,getAwsService() != null? getAwsService() :"");
        properties.setProperty(PROPERTY_AWS_SERVICE_FUNCTION ,getServiceFunction() != null? getServiceFunction() :"");
        properties.setProperty(PROPERTY_AWS_FUNCTION_PAYLOAD, getFunctionPayload() != null? getFunctionPayload() :"");
        properties.setProperty(PROPERTY_AWS_FUNCTION_RESPONSE, getFunctionResponse() != null? getFunctionResponse():"");
        properties.setProperty(PROPERTY_AWS_SERVICE_HANDLER, getServiceHandler() != null? getServiceHandler() : "");

        //saving values
        properties.setProperty(PROPERTY_AWS_SERVICE_VALUE, getAWSServiceValue() != null ? getAWSServiceValue() : "");
        properties.setProperty(PROPERTY_AWS_SERVICE_FUNCTION_VALUE, getServiceFunctionValue() != null ? getServiceFunctionValue() : "");
        properties.setProperty(PROPERTY_AWS_FUNCTION_PAYLOAD_VALUE, getFunctionPayloadValue() != null ? getFunctionPayloadValue() : "");
        properties.setProperty(PROPERTY_AWS_FUNCTION_RESPONSE_VALUE, getFunctionResponseValue() != null ? getFunctionResponseValue() : "");
        properties.setProperty(PROPERTY_AWS_SERVICE_HANDLER_VALUE, getServiceHandlerValue() != null ? getServiceHandlerValue() : "");

        return properties;
    }

    @Override
    public <R> R getProperty(final String name, final Class<R> rClass) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (rClass == null) {
            throw new IllegalArgumentException("rClass cannot be null");
        }
        // Answers the name key, the plain service, function, payload and response fields, and the
        // function, payload and response Value fields. Any other name, including the handler keys
        // and awsServiceValue, gives null, as does any non-String rClass.
        if (rClass.equals(String.class)) {
            if (name.equals("NameOrIdentifier")) {
                return rClass.cast(PROPERTY_AWS_SERVICE_CONFIGURATION_NAME);
            } else if (name.equals(PROPERTY_AWS_SERVICE)) {
                return rClass.cast(getAwsService());
            } else if (name.equals(PROPERTY_AWS_SERVICE_FUNCTION)) {
                return rClass.cast(getServiceFunction());
            } else if (name.equals(PROPERTY_AWS_FUNCTION_PAYLOAD)) {
                return rClass.cast(getFunctionPayload());
            } else if (name.equals(PROPERTY_AWS_FUNCTION_RESPONSE)) {
                return rClass.cast(getFunctionResponse());

            } else if (name.equals(PROPERTY_AWS_SERVICE_FUNCTION_VALUE)) {
                return rClass.cast(getServiceFunctionValue());
            } else if (name.equals(PROPERTY_AWS_FUNCTION_PAYLOAD_VALUE)) {
                return rClass.cast(getFunctionPayloadValue());
            } else if (name.equals(PROPERTY_AWS_FUNCTION_RESPONSE_VALUE)) {
                return rClass.cast(getFunctionResponseValue());
            }
        }
        return null;
    }

    @Override
    public <R> R getUiObject(final String uiName, final Class<R> uiClass) {
        if (uiName == null) {
            throw new IllegalArgumentException("editorName cannot be null");
        }
        if (uiClass == null) {
            throw new IllegalArgumentException("rClass cannot be null");
        }

        // isAssignableFrom accepts JPanel or any subclass as uiClass, and the cast holds only if
        // the new panel is an instance of it. A missing-detail request wraps this instance, while
        // a create request gets an empty panel.
        if (uiName.equals("MissingDetailUiObject") &&
                JPanel.class.isAssignableFrom(uiClass)) {
            return uiClass.cast(new AWSServiceConfigurationPanel(this));
        } else if (uiName.equals("CreateUiObject") &&
                JPanel.class.isAssignableFrom(uiClass)) {
            return uiClass.cast(new AWSServiceConfigurationPanel());
        }
        // Any other ui name, or a uiClass that is neither JPanel nor a subclass of it, gives null.
        return null;
    }

    public String getFunctionResponse() {
        return functionResponse;
    }

    public void setFunctionResponse(String functionResponse) {
        this.functionResponse = functionResponse;
    }

    public String getFunctionResponseValue() {
        return functionResponseValue;
    }

    public void setFunctionResponseValue(String functionResponseValue) {
        this.functionResponseValue = functionResponseValue;
    }

    public String getAwsService() {
        return awsService;
    }

    public void setAwsService(String awsService) {
        this.awsService = awsService;
    }

    public String getAWSServiceValue() {
        return awsServiceValue;
    }

    public void setAWSServiceValue(String awsServiceValue) {
        this.awsServiceValue = awsServiceValue;
    }

    public String getServiceFunction() {
        return serviceFunction;
    }

    public void setServiceFunction(String serviceFunction) {
        this.serviceFunction = serviceFunction;
    }

    public String getFunctionPayload() {
        return functionPayload;
    }

    public void setFunctionPayload(String functionPayload) {
        this.functionPayload = functionPayload;
    }

    public String getServiceFunctionValue() {
        return serviceFunctionValue;
    }

    public void setServiceFunctionValue(String serviceFunctionValue) {
        this.serviceFunctionValue = serviceFunctionValue;
    }

    public String getFunctionPayloadValue() {
        return functionPayloadValue;
    }

    public void setFunctionPayloadValue(String functionPayloadValue) {
        this.functionPayloadValue = functionPayloadValue;
    }

    public String getServiceHandlerValue() {
        return serviceHandlerValue;
    }

    public void setServiceHandlerValue(String serviceHandlerValue) {
        this.serviceHandlerValue = serviceHandlerValue;
    }

    public String getServiceHandler() {
        return serviceHandler;
    }

    public void setServiceHandler(String serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    @Override
    public CustomReferenceEntitiesSupport getReferenceEntitiesSupport() {
        return entitiesSupport;
    }
}
