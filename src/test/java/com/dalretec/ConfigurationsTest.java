package com.dalretec;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.ext.entity.CustomEntityDescriptor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** C3 entity properties and C4 entity storage of both configurations. */
public class ConfigurationsTest {
    static final String[] ACCOUNT_KEYS = {"awsKey", "awsSecret", "awsRegion", "awsKeyValue", "awsSecretValue", "awsRegionValue"};
    static final String[] SERVICE_KEYS = {"awsService", "serviceFunction", "functionPayload", "functionResponse",
            "serviceHandler", "awsServiceValue", "serviceFunctionValue", "functionPayloadValue",
            "functionResponseValue", "serviceHandlerValue"};

    /** Every field a value of its own ("awsKey" gives "awsKey-v"), so a swapped field shows. */
    static Properties distinct(String[] keys) {
        Properties p = new Properties();
        for (String key : keys) {
            p.setProperty(key, key + "-v");
        }
        return p;
    }

    private static List<String> wrongFields(CustomEntityDescriptor entity, String[] keys) {
        List<String> wrong = new ArrayList<>();
        for (String key : keys) {
            if (!(key + "-v").equals(entity.getProperty(key, String.class))) {
                wrong.add(key);
            }
        }
        return wrong;
    }

    @Test
    public void accountPropertiesGiveIdentifierTypeDescriptionAndFields() {
        AWSAccountConfiguration account = new AWSAccountConfiguration(distinct(ACCOUNT_KEYS));
        assertEquals("awsAccountConfigurationName", account.getProperty("NameOrIdentifier", String.class));
        assertEquals("AWS Account Configuration", account.getProperty("Type", String.class));
        assertEquals("awsAccountConfigurationDescription", account.getProperty("Description", String.class));
        assertEquals(new ArrayList<>(), wrongFields(account, ACCOUNT_KEYS));
    }

    /** The service configuration has no type or description; getProperty gives these fields. */
    @Test
    public void servicePropertiesGiveIdentifierAndFields() {
        AWSServiceConfiguration service = new AWSServiceConfiguration(distinct(SERVICE_KEYS));
        assertEquals("awsServiceConfigurationName", service.getProperty("NameOrIdentifier", String.class));
        assertEquals(new ArrayList<>(), wrongFields(service, new String[] {"awsService", "serviceFunction",
                "functionPayload", "functionResponse", "serviceFunctionValue", "functionPayloadValue", "functionResponseValue"}));
    }

    @Test
    public void getPropertyArgumentRules() {
        for (CustomEntityDescriptor entity : new CustomEntityDescriptor[] {
                new AWSAccountConfiguration(distinct(ACCOUNT_KEYS)), new AWSServiceConfiguration(distinct(SERVICE_KEYS))}) {
            assertThrows(IllegalArgumentException.class, () -> entity.getProperty(null, String.class));
            assertThrows(IllegalArgumentException.class, () -> entity.getProperty("NameOrIdentifier", null));
            assertNull(entity.getProperty("NameOrIdentifier", Object.class));
            assertNull(entity.getProperty("noSuchProperty", String.class));
        }
    }

    /** A field left unset is stored as "", and takes part in equals and hashCode as null. */
    @Test
    public void unsetFieldsAreStoredComparedAndHashed() {
        AWSAccountConfiguration account = new AWSAccountConfiguration();
        account.setAwsKeyValue("key");
        assertEquals("", account.toProperties().getProperty("awsKey"));
        assertNotEquals(new AWSAccountConfiguration(), account);
        assertEquals(new AWSAccountConfiguration().hashCode(), new AWSAccountConfiguration().hashCode());

        AWSServiceConfiguration service = new AWSServiceConfiguration();
        assertEquals("", service.toProperties().getProperty("awsService"));
        assertEquals(new AWSServiceConfiguration(), service);
        assertEquals(new AWSServiceConfiguration().hashCode(), service.hashCode());
    }

    private static Properties loadXml(byte[] bytes) throws Exception {
        Properties p = new Properties();
        p.loadFromXML(new ByteArrayInputStream(bytes));
        return p;
    }

    @Test
    public void accountIsStoredAsPropertiesXmlAndReadBack() throws Exception {
        AWSAccountConfigurationSerializer serializer = new AWSAccountConfigurationSerializer();
        Properties fields = distinct(ACCOUNT_KEYS);
        byte[] bytes = serializer.serialize(new AWSAccountConfiguration(fields));
        assertEquals(fields, loadXml(bytes));
        assertEquals(fields, serializer.deserialize(bytes).toProperties());

        assertArrayEquals(new byte[0], serializer.serialize(null));
        assertNull(serializer.deserialize(null));
        assertNull(serializer.deserialize("<properties><entry key=".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void serviceIsStoredAsPropertiesXmlAndReadBack() throws Exception {
        AWSServiceConfigurationSerializer serializer = new AWSServiceConfigurationSerializer();
        Properties fields = distinct(SERVICE_KEYS);
        byte[] bytes = serializer.serialize(new AWSServiceConfiguration(fields));
        assertEquals(fields, loadXml(bytes));
        assertEquals(fields, serializer.deserialize(bytes).toProperties());

        assertArrayEquals(new byte[0], serializer.serialize(null));
        assertNull(serializer.deserialize(null));
        assertNull(serializer.deserialize("not xml".getBytes(StandardCharsets.UTF_8)));
    }
}
