package com.dalretec.utils;

import com.dalretec.AWSAssertion;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServices;
import com.dalretec.exception.AWSException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Loader extends ClassLoader {

    private static final Logger logger = Logger.getLogger(Loader.class.getName());

    /**
     * Reflection failures propagate to the caller; only an empty handler becomes a 500
     * AWSException.
     */
    public String invokeClassMethod(String handler, AWSAssertion assertion) throws InvocationTargetException, IllegalAccessException,
            NoSuchMethodException, InstantiationException, ClassNotFoundException {
        if (StringUtil.isNullOrEmpty(handler)) {
            throw new AWSException("Something unexpected happened: AWS service name or AWS method name is empty.", 500);
        }

        // The handler must contain a dot: "pkg.Svc.run" gives class "pkg.Svc" and method "run".
        // Without a dot, substring throws.
        String serviceClass = handler.substring(0, handler.lastIndexOf('.'));
        String methodName = handler.substring(handler.lastIndexOf('.') + 1);

        logger.log(Level.INFO, () -> "service handler=" + handler + ", serviceClass=" + serviceClass + ", method=" + methodName);

        // Load the service class
        Class loadedClass = Class.forName(serviceClass);

        // An AWSServices handler is created with its no-arg constructor and runs through
        // execute(account, service configuration), with copies of the assertion's configurations.
        if (AWSServices.class.isAssignableFrom(loadedClass)) {
            Object services = loadedClass.getConstructor().newInstance();
            Method execute = loadedClass.getMethod(methodName, AWSAccountConfiguration.class, AWSServiceConfiguration.class);
            return (String) execute.invoke(services, assertion.cloneAwsAccountConfiguration(), assertion.cloneAwsServiceConfiguration());
        }

        // Create a new instance from the loaded class
        Constructor constructor = loadedClass.getConstructor(String.class, String.class, String.class, Integer.class);
        // The service class needs a public constructor taking (String, String, String, Integer):
        // key, secret, region and timeout, in that order.
        Object serviceObject = constructor.newInstance(
                assertion.cloneAwsAccountConfiguration().getAwsKeyValue(),
                assertion.cloneAwsAccountConfiguration().getAwsSecretValue(),
                assertion.cloneAwsAccountConfiguration().getAwsRegionValue(),
                assertion.getAwsRequestTimeoutMilliSeconds());

        // Getting the Java Method from the loaded class
        // getDeclaredMethod sees only methods declared on this class itself, not inherited ones,
        // and the method must take exactly one String.
        Method method = loadedClass.getDeclaredMethod(methodName, String.class);

        // Execute the method and return the response
        return (String) method.invoke(serviceObject, assertion.cloneAwsServiceConfiguration().getFunctionPayloadValue());
    }

}
