/*
 * Converts an AWSServiceConfiguration to bytes and back through its Properties form, written and
 * read as XML by java.util.Properties. serialize turns the result of toProperties into XML held in
 * an in-memory buffer. deserialize parses that XML into a new Properties object and builds the
 * configuration from it with the constructor. Null input and IOExceptions are logged as warnings
 * and give an empty array or null, never an exception.
 */
package com.dalretec;

import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.ext.entity.CustomEntitySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSServiceConfigurationSerializer implements CustomEntitySerializer<AWSServiceConfiguration> {
    private static final Logger logger = Logger.getLogger(AWSServiceConfigurationSerializer.class.getName());
    /**
     * Starting size of the output buffer in bytes; larger output still fits because the buffer
     * grows.
     */
    private static final int SIZE_KB = 1024;

    @Override
    public byte[] serialize(final AWSServiceConfiguration awsServiceConfiguration) {
        if (awsServiceConfiguration == null) {
            logger.log(Level.WARNING, "AWSServiceConfigurationSerializer.serializer awsServiceConfiguration is NULL");
            // A missing configuration serializes to a zero-length array, never to null.
            return new byte[0];
        }

        final Properties prop = awsServiceConfiguration.toProperties();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(SIZE_KB);
        try {
            // The text passed here becomes the XML comment and is not read back by loadFromXML.
            prop.storeToXML(out, "AWS Account Configuration");
            return out.toByteArray();
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Error while writing AWS Account Configuration.", e);
            return new byte[0];
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect; the IOException branch cannot
                // occur in practice.
                out.close();
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    @Override
    public AWSServiceConfiguration deserialize(final byte[] bytes) {
        if (bytes == null) {
            logger.log(Level.WARNING, "AWSServiceConfigurationSerializer. deserialize bytes is NULL");
            // Null bytes give null. An empty array goes on to loadFromXML, which throws an
            // IOException, and the catch below then returns null as well.
            return null;
        }

        final Properties prop = new Properties();
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            prop.loadFromXML(in);
            // The constructor depends on the property names written by toProperties, so those
            // names must stay in step on both sides.
            return new AWSServiceConfiguration(prop);
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Error while reading Salesforce connection.", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                //ignore
            }
        }
    }
}
