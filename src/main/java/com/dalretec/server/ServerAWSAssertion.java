/*
 * Runs an AWS assertion on the gateway for one request. checkRequest resolves context variables in
 * the service and account configuration, reads the request timeout, and then has Loader invoke the
 * handler class chosen from the service and method names. The response text, or a JSON error built
 * by Utils, goes to the function response variable or object; when non-empty, it also overwrites
 * the destination target message as JSON. aws.responseCode receives 200, the exception's status,
 * or 500. The configuration objects are changed in place, so each request rewrites their resolved
 * values.
 */
package com.dalretec.server;

import com.amazonaws.services.lambda.model.AWSLambdaException;
import com.google.common.annotations.VisibleForTesting;
import com.dalretec.AWSAssertion;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSResource;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.exception.AWSException;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.policy.assertion.ext.ServiceInvocation;
import com.dalretec.policy.assertion.ext.message.CustomJsonData;
import com.dalretec.policy.assertion.ext.message.CustomMessage;
import com.dalretec.policy.assertion.ext.message.CustomMessageAccessException;
import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;
import com.dalretec.policy.assertion.ext.message.format.CustomMessageFormat;
import com.dalretec.policy.assertion.ext.message.format.NoSuchMessageFormatException;
import com.dalretec.policy.variable.NoSuchVariableException;
import com.dalretec.utils.Loader;
import com.dalretec.utils.StringUtil;
import com.dalretec.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * ServerAWSAssertion serves as a proxy between the Gateway that is processing the policy
 * and the class that is being loaded dynamically to handle an AWS service configuration stored within an AWSAssertion.
 */
@SuppressWarnings("unused")
public class ServerAWSAssertion extends ServiceInvocation {
    private static final Logger logger = Logger.getLogger(ServerAWSAssertion.class.getName());
    /**
     * Set from customAssertion on each checkRequest, or by injectDependencies. The private helpers
     * read it, so they only work after one of those has run.
     */
    private AWSAssertion awsAssertion;

    /**
     * Created lazily by processRequest when nothing was injected, then reused for later requests.
     */
    private Loader classLoader;

    /**
     * Context variable that receives the status code: 200 on success, otherwise the code taken
     * from the failure.
     */
    private static final String RESPONSE_CODE = "aws.responseCode";

    /**
     * Matches each ${...} placeholder non-greedily, so "a ${x} b ${y}" yields two matches, ${x}
     * and ${y}, instead of one span from the first brace to the last.
     */
    private static final String ENV_VARIABLE_PATTERN_EXP = "\\$\\{(.)*?\\}";
    private static final Pattern ENV_VARIABLE_PATTERN = Pattern.compile(ENV_VARIABLE_PATTERN_EXP);

    private static final String EXCEPTION = "exception: ";

    @Override
    public CustomAssertionStatus checkRequest(final CustomPolicyContext customPolicyContext) {
        // Starts empty so that, if processing returns nothing, the target message is not
        // overwritten.
        String response = "";

        // Only process correct Assertion object
        if (!(customAssertion instanceof AWSAssertion)) {
            // Any other assertion type fails the request without touching the message or
            // aws.responseCode.
            logger.log(Level.SEVERE, String.format("customAssertion must be of type [{%s}], but it is of type [{%s}] instead", AWSAssertion.class.getSimpleName(), customAssertion.getClass().getSimpleName()));
            return CustomAssertionStatus.FAILED;
        }

        // Set the local field for use by other methods
        awsAssertion = (AWSAssertion) customAssertion;

        // Stays NONE unless writing the target message reports FALSIFIED.
        CustomAssertionStatus customAssertionStatus = CustomAssertionStatus.NONE;

        try {

            // Must resolve context variables at runtime prior to running the processRequest method
            // in order to allow users to set service, method and payload for this assertion dynamically
            resolveContextVariables(customPolicyContext, awsAssertion);

            // Request Timeout
            Integer awsRequestTimeoutMilliSeconds = getAWSRequestTimeout(customPolicyContext);
            // A null timeout, from an unset variable, is passed on unchanged.
            awsAssertion.setAwsRequestTimeoutMilliSeconds(awsRequestTimeoutMilliSeconds);

            response = processRequest();
        } catch (AWSException ex) {
            // Prefers the cause's text, so an AWSException wrapping an SDK exception reports the
            // SDK error instead of the wrapper.
            String errorMsg = ex.getCause() != null ? ex.getCause().toString() : ex.toString();
            logger.log(Level.WARNING, EXCEPTION + errorMsg);
            // The function response and the target message both get the error in the JSON form
            // built by Utils.
            final String errorJson = Utils.getJsonResponseErrorMessage(errorMsg);
            setFunctionResponse(customPolicyContext, errorJson);
            customAssertionStatus = setCustomJsonReturnResponse(customPolicyContext, errorJson);
            // Uses the status the exception carries, for example 403 from AWSCredentialException
            // or 400 for an unsupported method.
            customPolicyContext.setVariable(RESPONSE_CODE, ex.getStatusCode());

            return customAssertionStatus;
        } catch (Exception ex) {
            String errorMsg = ex.getCause() != null ? ex.getCause().toString() : ex.toString();
            logger.log(Level.WARNING, EXCEPTION + errorMsg);
            final String errorJson = Utils.getJsonResponseErrorMessage(errorMsg);
            setFunctionResponse(customPolicyContext, errorJson);
            customAssertionStatus = setCustomJsonReturnResponse(customPolicyContext, errorJson);
            customPolicyContext.setVariable(RESPONSE_CODE, 500);

            return customAssertionStatus;
        }

        // A null or empty response leaves the target message untouched and the status NONE, but it
        // is still recorded by setFunctionResponse below.
        if (!StringUtil.isNullOrEmpty(response)) {
            logger.log(Level.INFO, response);
            customAssertionStatus = setCustomJsonReturnResponse(customPolicyContext, response);
        }

        setFunctionResponse(customPolicyContext, response);
        customPolicyContext.setVariable(RESPONSE_CODE, 200);

        return customAssertionStatus;
    }

    /**
     * Reads the gateway-prefixed timeout variable and parses it as an integer, so "3000" gives
     * 3000. An unset variable gives null, and a non-numeric value such as "3s" becomes an
     * AWSException with status 500.
     */
    private Integer getAWSRequestTimeout(final CustomPolicyContext customPolicyContext) {
        String awsRequestTimeout = (String) customPolicyContext.getVariable(AWSAssertion.GATEWAY_PREFIX + AWSAssertion.AWS_REQUEST_TIMEOUT);
        logger.log(Level.INFO, "Request Timeout " + awsRequestTimeout);
        try {
            if (awsRequestTimeout == null) {
                return null;
            }
            return Integer.valueOf(awsRequestTimeout);
        } catch (final NumberFormatException ex) {
            throw new AWSException("Cluster Property aws.requestTimeoutMillis must be number", 500);
        }
    }


    /**
     * Initializes the customAssertion field and the awsAssertion field with the given arguments.
     *
     * @param awsAssertion A AWSAssertion to process
     * @param loader       A Loader to process class
     */
    public void injectDependencies(final AWSAssertion awsAssertion, final Loader loader) {
        // Sets both the inherited field and the typed field, so the type check in checkRequest
        // passes and the helpers see the same object.
        super.customAssertion = awsAssertion;
        this.awsAssertion = awsAssertion;
        classLoader = loader;
    }

    /**
     * Gives access to the awsAssertion field.
     *
     * @return awsAssertion
     */
    public AWSAssertion getAWSAssertion() {
        return awsAssertion;
    }

    @VisibleForTesting
    String processRequest() {
        final AWSServiceConfiguration serviceConfiguration = awsAssertion.getAwsServiceConfiguration();

        // Reuses an injected Loader and creates a default one only when none was given.
        classLoader = (classLoader == null) ? new Loader() : classLoader;

        try {
            return classLoader.invokeClassMethod(serviceConfiguration.getServiceHandler(), awsAssertion);
        } catch (final InvocationTargetException e) {
            // Reflection wraps whatever the handler threw, so it is unwrapped here and its type
            // decides the status.
            final Throwable throwable = e.getTargetException();
            if (throwable instanceof AWSLambdaException) {
                final AWSLambdaException ex = (AWSLambdaException) throwable;
                // A Lambda status of 0 is replaced by 500; any other value, for example 429, is
                // kept.
                final int statusCode = ex.getStatusCode() != 0 ? ex.getStatusCode() : 500;
                throw new AWSException(ex, statusCode);
            }
            // An AWSException thrown by the handler passes through with its own status.
            if (throwable instanceof AWSException) {
                throw (AWSException) throwable;
            }

            logger.log(Level.SEVERE, "FAILED to load invoke method with exception= " + throwable
                    + ",handler=" + serviceConfiguration.getServiceHandler() + ",cause=" + throwable.getCause());
            throw new AWSException("Operation failed :" + throwable.getMessage(), throwable, 500);
        } catch (final ClassNotFoundException e) {
            logger.log(Level.SEVERE, "FAILED to load invoke method: "
                    + ", handler=" + serviceConfiguration.getServiceHandler() + ", cause="
                    + e.getMessage());
            // A handler class that cannot be found maps to status 400.
            throw new AWSException("Class or function NOT found: " + e.getMessage(), e, 400);
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "FAILED to load invoke method with exception=" + e
                    + ", handler:" + serviceConfiguration.getServiceHandler() + ", cause:" + e.getCause());
            throw new AWSException(e.getMessage(), e, 500);
        }
    }

    /**
     * Set the customAssertion field
     *
     * @param customAssertion A customAssertion object to be loaded.
     */
    public void setCustomAssertion(final CustomAssertion customAssertion) {
        this.customAssertion = customAssertion;
    }

    /**
     * When the configuration names a response variable, the response is written into that context
     * variable. Otherwise it is stored on the configuration object, with null turned into an empty
     * string.
     */
    private void setFunctionResponse(
            final CustomPolicyContext customPolicyContext,
            final String response) {
        final String functionResponse = awsAssertion.getAwsServiceConfiguration().getFunctionResponse();
        String message = "response=" + response + ", functionResponse=" + functionResponse;
        logger.log(Level.INFO, message);

        if (!StringUtil.isNullOrEmpty(functionResponse)) {
            message = "Setting response in context variable=" + functionResponse + ", response=" + response;
            logger.log(Level.INFO, message);
            customPolicyContext.setVariable(functionResponse, response);
        } else {
            message = "Setting response in the object, response=" + response;
            logger.log(Level.INFO, message);
            awsAssertion.getAwsServiceConfiguration().setFunctionResponseValue(response == null ? "" : response);
        }
    }

    /**
     * Parses the response into a JSON body and overwrites the assertion's destination target
     * message with it. A missing JSON format or a CustomMessageAccessException is only logged and
     * still returns NONE; only a missing target variable returns FALSIFIED.
     */
    private CustomAssertionStatus setCustomJsonReturnResponse(
            final CustomPolicyContext customPolicyContext,
            final String response) {
        try {
            final CustomMessageFormat<CustomJsonData> customMessageFormat = customPolicyContext.getFormats().getFormat(CustomJsonData.class);

            final CustomJsonData customJsonData = customMessageFormat.createBody(response);
            final CustomMessage destMessage = customPolicyContext.getTargetMessage(awsAssertion.getDestinationTarget());
            customMessageFormat.overwrite(destMessage, customJsonData);

            final String message = "destMessage: " + destMessage + ", customJsonData: " +
                    (customJsonData == null ? "" : customJsonData.getJsonData());
            logger.log(Level.INFO, message);
        } catch (final NoSuchMessageFormatException e) {
            logger.log(Level.WARNING, "Exception=" + e);
        } catch (final CustomMessageAccessException e) {
            logger.log(Level.WARNING, "Response from AWS SDK should not be null. Converting response to JSON failed. exception=" + e);
        } catch (final NoSuchVariableException e) {
            logger.log(Level.WARNING, "policyContext.getTargetMessage(" + awsAssertion.getDestinationTarget().getTargetMessageVariable()
                    + ") failed --- NoSuchVariableException Exception: ", e);
            return CustomAssertionStatus.FALSIFIED;
        }
        return CustomAssertionStatus.NONE;
    }

    /**
     * Returns "" for null input and plain text unchanged. A context-variable reference becomes the
     * toString of the variable's value, so a variable holding the Integer 5 yields "5". A variable
     * that is missing, null or fails to look up yields "".
     */
    private String resolveContextVariableHelper(
            final CustomPolicyContext customPolicyContext,
            @Nullable
            final String targetVariable) {

        String strContextVariableValue = "";

        if (targetVariable == null) {
            logger.log(Level.INFO, "Trying to resolve null context variable, returning empty string");
            return strContextVariableValue;
        } else if (!StringUtil.isContextVariable(targetVariable)) {
            return targetVariable;
        } else {
            final String contextVariableName = StringUtil.getContextVariableName(targetVariable);

            try {
                final Object contextVariableValue = customPolicyContext.getVariable(contextVariableName);
                if (contextVariableValue == null) {
                    logger.log(Level.INFO, () -> "Context variable=" + contextVariableName + " could not be resolved because it was either not found or invalid, returning empty string");
                    return strContextVariableValue;
                }

                strContextVariableValue = contextVariableValue.toString();
                final String message = "Successfully resolved context variable=" + contextVariableName;
                logger.log(Level.INFO, message);
            } catch (final Exception isNotVariable) {
                final String message = "FAILED to resolve context variable=" + contextVariableName + "- message:" + isNotVariable.getMessage();
                logger.log(Level.WARNING, message);
            }
        }

        return strContextVariableValue;
    }

    /**
     * Substitutes placeholders inside the payload, then resolves the service, method, response
     * variable and account fields, and picks the handler. Each resolved value is stored through
     * the *Value setters, and both configurations are written back to the assertion.
     */
    private void resolveContextVariables(
            final CustomPolicyContext customPolicyContext,
            final AWSAssertion assertion) {
        final AWSServiceConfiguration serviceConfiguration = assertion.getAwsServiceConfiguration();
        final AWSAccountConfiguration accountConfiguration = assertion.getAwsAccountConfiguration();

        final String functionPayload = serviceConfiguration.getFunctionPayload();
        if (functionPayload != null) {
            final Matcher matcher = ENV_VARIABLE_PATTERN.matcher(functionPayload);
            final StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                final String match = matcher.group();
                // quoteReplacement makes a resolved value containing $ or \ go in literally;
                // without it a value such as "a$1" would be read as a group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(resolveContextVariableHelper(customPolicyContext, match)));
            }
            matcher.appendTail(sb);

            serviceConfiguration.setFunctionPayloadValue(sb.toString());
        } else {
            // A null payload is stored as a null resolved value, with no substitution.
            serviceConfiguration.setFunctionPayloadValue(null);
        }

        final String methodName = resolveContextVariableHelper(customPolicyContext, serviceConfiguration.getServiceFunction());
        serviceConfiguration.setServiceFunctionValue(methodName);

        final String serviceName = resolveContextVariableHelper(customPolicyContext, serviceConfiguration.getAwsService());
        serviceConfiguration.setAWSServiceValue(serviceName);

        final String functionResponse = resolveContextVariableHelper(customPolicyContext, serviceConfiguration.getFunctionResponse());
        serviceConfiguration.setFunctionResponseValue(functionResponse);

        // The handler has to be chosen here, after resolution, because processRequest invokes
        // whatever handler this block stores.
        if (serviceName != null && methodName != null) {
            final AWSResource awsResource = new AWSResource();

            /*
            Method names in the SDK are case sensitive. Check if method name on an AWS service exist
             */
            final Map<String, String> supportedFunctionMap = awsResource.getSupportedFunctionByService(serviceName);
            // containsKey matches exactly, so "invoke" and "Invoke" are different keys. A method
            // not listed for the service ends the request with status 400.
            if (!supportedFunctionMap.containsKey(methodName)) {
                final String message = "Method=" + methodName + " DOES NOT existed in service=" + serviceName;
                logger.log(Level.SEVERE, message);

                throw new AWSException("Method=" + methodName + " is not supported by service=" + serviceName + ". " +
                        "(Hint: names of service and method are case sensitive. Please try again.)", 400);
            }

            /*
            Get a handler for a service
             */
            final String handler = awsResource.getHandler(serviceName, methodName);
            // A service that lists the method but has no handler for it is also rejected with
            // status 400.
            if (handler == null) {
                final String message = "Missing the REQUIRED handler for service=" + serviceName +
                        ", functionName=" + methodName;
                logger.log(Level.SEVERE, message);
                throw new AWSException("Handler= " + handler + " is not valid - probabky method=" + methodName +
                        " for service=" + serviceName + " is not supported", 400);
            } else {
                final String message = "Resolved a handler for serviceName=" + serviceName + ", " +
                        "functionName=" + methodName + ", handler=" + handler;
                logger.log(Level.INFO, message);
            }

            serviceConfiguration.setServiceHandler(handler);
        }

        assertion.setAwsServiceConfiguration(serviceConfiguration);

        // Region, secret and key are resolved only after the service part, so a 400 from a service
        // check is thrown before any credential value is read.
        final String awsRegion = resolveContextVariableHelper(customPolicyContext, accountConfiguration.getAwsRegion());
        accountConfiguration.setAwsRegionValue(awsRegion);

        final String awsSecret = resolveContextVariableHelper(customPolicyContext, accountConfiguration.getAwsSecret());
        accountConfiguration.setAwsSecretValue(awsSecret);

        final String awsKey = resolveContextVariableHelper(customPolicyContext, accountConfiguration.getAwsKey());
        accountConfiguration.setAwsKeyValue(awsKey);

        // Writes the account configuration, now holding resolved values, back to the assertion
        // that the handler will receive.
        assertion.setAwsAccountConfiguration(accountConfiguration);
    }

}
