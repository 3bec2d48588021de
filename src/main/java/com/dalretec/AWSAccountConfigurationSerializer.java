/*
 * Converts an AWSAccountConfiguration to bytes and back through its Properties form, written and
 * read as XML by java.util.Properties. serialize gets the properties from toProperties and stores
 * them as XML into an in-memory buffer. deserialize loads that XML into a new Properties object
 * and hands it to the AWSAccountConfiguration constructor. Neither method throws on null input or
 * an IOException: each logs a warning and returns an empty or null result.
 */
package com.dalretec;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.policy.assertion.ext.entity.CustomEntitySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AWSAccountConfigurationSerializer implements CustomEntitySerializer<AWSAccountConfiguration> {
    private static final Logger logger = Logger.getLogger(AWSAccountConfigurationSerializer.class.getName());
    /**
     * Starting capacity of the output buffer in bytes; the buffer grows past it as needed, so this
     * is not a size limit.
     */
    private static final int SIZE_KB = 1024;

    @Override
    public byte[] serialize(final AWSAccountConfiguration awsAccountConfiguration) {
        if (awsAccountConfiguration == null) {
            logger.log(Level.WARNING, "AWSAccountConfigurationSerializer.serializer  awsAccountConfiguration is NULL");
            // A zero-length array, not null, stands for a missing configuration, so callers of
            // serialize never receive null.
            return new byte[0];
        }

        final Properties prop = awsAccountConfiguration.toProperties();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(SIZE_KB);
        try {
            // storeToXML writes the properties as UTF-8 XML with this text as its comment;
            // deserialize reads that form back with loadFromXML.
            prop.storeToXML(out, "AWS Account Configuration");
            return out.toByteArray();
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Error while writing AWS Account Configuration.", e);
            return new byte[0];
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this block cannot lose data or
                // fail in practice.
                out.close();
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    @Override
    public AWSAccountConfiguration deserialize(final byte[] bytes) {
        if (bytes == null) {
            logger.log(Level.WARNING, "AWSAccountConfigurationSerializer.deserialize  bytes is NULL");
            // Null input gives null. A zero-length array is not caught here: loadFromXML rejects
            // it with an IOException, and the catch below also returns null.
            return null;
        }

        final Properties prop = new Properties();
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            prop.loadFromXML(in);
            // The constructor receives exactly the keys that serialize wrote, so both sides must
            // agree on the property names used by toProperties.
            return new AWSAccountConfiguration(prop);
        } catch (final IOException e) {
            logger.log(Level.WARNING, "Error while reading Salesforce connection.", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                // ignore
            }
        }
    }
}
