package com.dalretec;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;

import java.util.Properties;

import org.junit.Test;

import static com.dalretec.ConfigurationsTest.ACCOUNT_KEYS;
import static com.dalretec.ConfigurationsTest.SERVICE_KEYS;
import static com.dalretec.ConfigurationsTest.distinct;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** L2: the assertion's name, variables, and copies of its configurations. */
public class AWSAssertionTest {

    @Test
    public void nameAndVariables() {
        AWSAssertion assertion = new AWSAssertion();
        assertEquals("AWS Assertion", assertion.getName());
        assertArrayEquals(new String[] {"gateway.aws.requestTimeoutMillis"}, assertion.getVariablesUsed());
        assertEquals(0, assertion.getVariablesSet().length);
    }

    @Test
    public void accountCopiesAreIndependentOfTheAssertion() {
        AWSAssertion assertion = new AWSAssertion();
        assertNull(assertion.cloneAwsAccountConfiguration());
        Properties fields = distinct(ACCOUNT_KEYS);
        AWSAccountConfiguration given = new AWSAccountConfiguration(fields);
        given.setAwsProfile("profile");
        assertion.cloneAwsAccountConfiguration(given);
        given.setAwsKey("changed");

        AWSAccountConfiguration copy = assertion.cloneAwsAccountConfiguration();
        assertEquals(fields, copy.toProperties());
        assertEquals("profile", copy.getAwsProfile());
        copy.setAwsSecret("changed");
        assertEquals(fields, assertion.getAwsAccountConfiguration().toProperties());
    }

    @Test
    public void serviceCopiesAreIndependentOfTheAssertion() {
        AWSAssertion assertion = new AWSAssertion();
        assertNull(assertion.cloneAwsServiceConfiguration());
        Properties fields = distinct(SERVICE_KEYS);
        AWSServiceConfiguration given = new AWSServiceConfiguration(fields);
        assertion.cloneAwsServiceConfiguration(given);
        given.setServiceFunction("changed");

        AWSServiceConfiguration copy = assertion.cloneAwsServiceConfiguration();
        assertEquals(fields, copy.toProperties());
        copy.setFunctionPayload("changed");
        assertEquals(fields, assertion.getAwsServiceConfiguration().toProperties());
    }
}
