package com.dalretec;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.stubs.aws.AwsStubServer;
import com.dalretec.stubs.host.ExampleHost;
import com.dalretec.stubs.host.HostPolicyContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Starts the AWS stand-ins once for all tests, and runs one assertion through
 * ServerAWSAssertion.checkRequest as the example host joins it.
 */
public final class StandIns {

    /** The outcome of one run: the status and the policy context after it. */
    public static final class Run {
        public final CustomAssertionStatus status;
        public final HostPolicyContext context;
        public final AWSAssertion assertion;

        Run(CustomAssertionStatus status, HostPolicyContext context, AWSAssertion assertion) {
            this.status = status;
            this.context = context;
            this.assertion = assertion;
        }

        public Object code() {
            return context.getVariable("aws.responseCode");
        }

        public String message() throws Exception {
            return context.getTargetMessage(assertion.getDestinationTarget()).getBody();
        }

        /** The function response: the named variable, or functionResponseValue. */
        public String response() {
            AWSServiceConfiguration service = assertion.getAwsServiceConfiguration();
            String name = service.getFunctionResponse();
            return name == null || name.isEmpty() ? service.getFunctionResponseValue() : (String) context.getVariable(name);
        }

        public JSONObject json() {
            return new JSONObject(response());
        }
    }

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        AwsStubServer.start();
    }

    public static AWSAccountConfiguration account(String key, String secret, String region) {
        AWSAccountConfiguration account = new AWSAccountConfiguration();
        account.setAwsKey(key);
        account.setAwsSecret(secret);
        account.setAwsRegion(region);
        return account;
    }

    public static AWSServiceConfiguration service(String service, String function, String payload) {
        AWSServiceConfiguration configuration = new AWSServiceConfiguration();
        configuration.setAwsService(service);
        configuration.setServiceFunction(function);
        configuration.setFunctionPayload(payload);
        return configuration;
    }

    public static Run run(AWSAccountConfiguration account, AWSServiceConfiguration service, Map<String, ?> variables) {
        AWSAssertion assertion = new AWSAssertion();
        assertion.initAWSAssertion(account, service);
        HostPolicyContext context = new HostPolicyContext(variables);
        return new Run(ExampleHost.check(assertion, context), context, assertion);
    }

    /** One call with the stand-ins' account and no context variables. */
    public static Run run(String service, String function, String payload) {
        return run(account("stand-in-key", "stand-in-secret", "us-east-1"), service(service, function, payload), new HashMap<>());
    }
}
