/*
 * Checks the function catalogue that AWSResource exposes: the five services in order, each with at
 * least five functions. Each function's description must parse as JSON, and its handler string
 * must name a loadable class and a callable method. An unknown service gives an empty map, and an
 * unknown function gives a null handler.
 */
package com.dalretec.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class AWSResourceTest {

    /** Every function listed resolves to a handler class and a method, or execute, that exists. */
    @Test
    public void everyFunctionResolvesToAnExistingHandler() throws Exception {
        AWSResource resource = new AWSResource();
        assertEquals(Arrays.asList("Lambda", "S3", "SQS", "Kinesis", "EC2"), resource.getAWSServices());
        for (String service : resource.getAWSServices()) {
            Map<String, String> functions = resource.getSupportedFunctionByService(service);
            assertTrue(service, functions.size() >= 5);
            for (Map.Entry<String, String> function : functions.entrySet()) {
                new JSONObject(function.getValue());
                String handler = resource.getHandler(service, function.getKey());
                // A handler string is a class name and a method name joined at the last dot.
                Class<?> handlerClass = Class.forName(handler.substring(0, handler.lastIndexOf('.')));
                String method = handler.substring(handler.lastIndexOf('.') + 1);
                // AWSServices subclasses are built with no arguments and run through execute.
                // Other handlers take three strings and an Integer, and expose the named method
                // taking one String.
                if (AWSServices.class.isAssignableFrom(handlerClass)) {
                    assertEquals(handler, "execute", method);
                    assertNotNull(handlerClass.getConstructor());
                } else {
                    assertNotNull(handlerClass.getConstructor(String.class, String.class, String.class, Integer.class));
                    assertNotNull(handlerClass.getDeclaredMethod(method, String.class));
                }
            }
        }
        assertTrue(resource.getSupportedFunctionByService("DynamoDB").isEmpty());
        assertNull(resource.getHandler("S3", "invoke"));
    }
}
