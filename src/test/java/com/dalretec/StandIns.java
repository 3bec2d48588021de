/*
 * start brings up AwsStubServer and a kinesalite child process. run builds an AWSAssertion from
 * account and service settings and passes it to ExampleHost.check with a policy context holding
 * the given variables. The status, context and assertion are then wrapped in a Run. Run reads the
 * outcome back from these: the aws.responseCode variable, the target message body and the function
 * response.
 */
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
            // Returned as Object because it is the raw context variable; tests compare it with int
            // codes, which autobox.
            return context.getVariable("aws.responseCode");
        }

        public String message() throws Exception {
            // Reads the body of whichever target message the assertion writes its answer to.
            return context.getTargetMessage(assertion.getDestinationTarget()).getBody();
        }

        /** The function response: the named variable, or functionResponseValue. */
        public String response() {
            AWSServiceConfiguration service = assertion.getAwsServiceConfiguration();
            String name = service.getFunctionResponse();
            // When no response variable is named, the answer is kept on the service configuration
            // instead.
            return name == null || name.isEmpty() ? service.getFunctionResponseValue() : (String) context.getVariable(name);
        }

        public JSONObject json() {
            return new JSONObject(response());
        }
    }

    private StandIns() {
    }

    /**
     * Synchronized so that two starts never run startKinesalite at the same time.
     * AwsStubServer.start is called on every start.
     */
    public static synchronized void start() throws Exception {
        AwsStubServer.start();
        startKinesalite();
    }

    private static Process kinesalite;

    /** Kinesis: kinesalite (stubs/kinesalite.js) as a child process, once, stopped when the JVM ends. */
    private static void startKinesalite() throws Exception {
        // kinesalite is started once per JVM, and later starts return here.
        if (kinesalite != null) {
            return;
        }
        // The stub directory comes from the stub.dir system property and defaults to stubs. The
        // log goes to target/kinesalite.log in the directory above it.
        java.io.File dir = new java.io.File(System.getProperty("stub.dir", "stubs")).getAbsoluteFile();
        java.io.File log = new java.io.File(dir.getParentFile(), "target/kinesalite.log");
        kinesalite = new ProcessBuilder("node", "kinesalite.js").directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.to(log)).start();
        // Stops the node process when the JVM exits, so that it does not outlive the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(kinesalite::destroy));
        // Polls port 18445 every 100 ms for up to 20 s. The sleep runs only after a failed
        // connect, and a successful connect returns at once.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 18445)) {
                return;
            } catch (java.io.IOException notYet) {
                // Gives up early if node has already exited. The field is reset so that a later
                // start tries again.
                if (!kinesalite.isAlive() || System.currentTimeMillis() > end) {
                    kinesalite.destroy();
                    kinesalite = null;
                    throw new IllegalStateException("kinesalite did not start on 127.0.0.1:18445: see " + log);
                }
            }
        }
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
        // The context and assertion are kept in the Run so the outcome can be read after check
        // returns.
        return new Run(ExampleHost.check(assertion, context), context, assertion);
    }

    /** One call with the stand-ins' account and no context variables. */
    public static Run run(String service, String function, String payload) {
        // us-east-1 matches the region in the ARNs and locations that the tests expect.
        return run(account("stand-in-key", "stand-in-secret", "us-east-1"), service(service, function, payload), new HashMap<>());
    }
}
