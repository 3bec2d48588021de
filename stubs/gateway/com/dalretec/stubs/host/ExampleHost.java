/* Stand-in for the gateway: an example host that loads the plug-in the way the gateway does and runs
 * one assertion, with the account and service configurations read from Properties XML files.
 *
 * Usage: ExampleHost [--edit] account.xml service.xml [name=value ...] */
package com.dalretec.stubs.host;

import com.dalretec.AWSAccountConfigurationSerializer;
import com.dalretec.AWSAssertion;
import com.dalretec.AWSServiceConfigurationSerializer;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.console.AWSAssertionUI;
import com.dalretec.policy.assertion.ext.CustomAssertionStatus;
import com.dalretec.server.ServerAWSAssertion;
import com.dalretec.utils.Loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExampleHost {

    /** Runs the assertion in the context, as the gateway does for one policy. */
    public static CustomAssertionStatus check(AWSAssertion assertion, HostPolicyContext context) {
        ServerAWSAssertion serverAssertion = new ServerAWSAssertion();
        serverAssertion.injectDependencies(assertion, new Loader());
        return serverAssertion.checkRequest(context);
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        boolean edit = arguments.remove("--edit");
        if (arguments.size() < 2) {
            System.err.println("usage: ExampleHost [--edit] account.xml service.xml [name=value ...]");
            System.exit(2);
        }
        Path accountFile = Paths.get(arguments.get(0));
        Path serviceFile = Paths.get(arguments.get(1));
        AWSAccountConfigurationSerializer accountSerializer = new AWSAccountConfigurationSerializer();
        AWSServiceConfigurationSerializer serviceSerializer = new AWSServiceConfigurationSerializer();
        AWSAccountConfiguration account = accountSerializer.deserialize(Files.readAllBytes(accountFile));
        AWSServiceConfiguration service = serviceSerializer.deserialize(Files.readAllBytes(serviceFile));

        AWSAssertion assertion = new AWSAssertion();
        assertion.initAWSAssertion(account, service);

        if (edit) {
            new AWSAssertionUI().getEditor(assertion).edit();
            if (assertion.getAwsAccountConfiguration() != account) {
                Files.write(accountFile, accountSerializer.serialize(assertion.getAwsAccountConfiguration()));
                Files.write(serviceFile, serviceSerializer.serialize(assertion.getAwsServiceConfiguration()));
                System.out.println("Saved " + accountFile + " and " + serviceFile);
            }
        }

        Map<String, String> variables = new HashMap<>();
        for (String argument : arguments.subList(2, arguments.size())) {
            int equals = argument.indexOf('=');
            variables.put(argument.substring(0, equals), argument.substring(equals + 1));
        }
        HostPolicyContext context = new HostPolicyContext(variables);
        CustomAssertionStatus status = check(assertion, context);

        AWSServiceConfiguration result = assertion.getAwsServiceConfiguration();
        System.out.println("status: " + status);
        System.out.println("aws.responseCode: " + context.getVariable("aws.responseCode"));
        System.out.println("response message: " + context.getTargetMessage(assertion.getDestinationTarget()).getBody());
        if (result.getFunctionResponse() != null && !result.getFunctionResponse().isEmpty()) {
            System.out.println(result.getFunctionResponse() + ": " + context.getVariable(result.getFunctionResponse()));
        } else {
            System.out.println("functionResponseValue: " + result.getFunctionResponseValue());
        }
        // The Lambda async client keeps threads alive.
        System.exit(0);
    }
}
