package com.dalretec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalretec.AWSAssertion;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServices;
import com.dalretec.exception.AWSException;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class LoaderTest {

    public static class KeyedHandler {
        private final String description;

        public KeyedHandler(String key, String secret, String region, Integer timeout) {
            description = key + "/" + secret + "/" + region + "/" + timeout;
        }

        public String call(String payload) {
            return description + ":" + payload;
        }
    }

    public static class ServicesHandler extends AWSServices {
        @Override
        public String execute(AWSAccountConfiguration account, AWSServiceConfiguration service) {
            if (service.getFunctionPayloadValue() == null) {
                throw new AWSException("no payload", 400);
            }
            // Changes to the copies must not reach the assertion.
            service.setFunctionPayloadValue("changed");
            return account.getAwsKeyValue() + ":" + service.getServiceFunctionValue() + ":" + service.getFunctionPayloadValue();
        }
    }

    private static AWSAssertion assertion(String payload) {
        AWSAccountConfiguration account = new AWSAccountConfiguration();
        account.setAwsKeyValue("key");
        account.setAwsSecretValue("secret");
        account.setAwsRegionValue("us-east-1");
        AWSServiceConfiguration service = new AWSServiceConfiguration();
        service.setServiceFunctionValue("run");
        service.setFunctionPayloadValue(payload);
        AWSAssertion assertion = new AWSAssertion();
        assertion.initAWSAssertion(account, service);
        assertion.setAwsRequestTimeoutMilliSeconds(500);
        return assertion;
    }

    @Test
    public void runsBothKindsOfHandler() throws Exception {
        Loader loader = new Loader();
        AWSAssertion assertion = assertion("{}");
        assertEquals("key/secret/us-east-1/500:{}", loader.invokeClassMethod(KeyedHandler.class.getName() + ".call", assertion));
        assertEquals("key:run:changed", loader.invokeClassMethod(ServicesHandler.class.getName() + ".execute", assertion));
        assertEquals("{}", assertion.getAwsServiceConfiguration().getFunctionPayloadValue());
    }

    @Test
    public void servicesHandlerFailuresArriveAsInvocationTargetException() throws Exception {
        try {
            new Loader().invokeClassMethod(ServicesHandler.class.getName() + ".execute", assertion(null));
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getTargetException() instanceof AWSException);
        }
    }
}
