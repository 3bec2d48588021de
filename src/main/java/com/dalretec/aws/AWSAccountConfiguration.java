/*
 * Holds one AWS account's key, secret and region as a custom reference entity, and moves them to
 * and from a flat Properties map for storage. Each setting is kept twice, as a plain field and as
 * a matching Value field, and toProperties and the Properties constructor carry both sets under
 * separate keys. Only the three Value fields decide equality and hashing. getProperty exposes the
 * fields by their property key names, getUiObject returns an editing panel built around this
 * instance or an empty one, and getReferenceEntitiesSupport returns the instance's own support
 * object.
 */
package com.dalretec.aws;

import com.dalretec.console.AWSAccountConfigurationPanel;
import com.dalretec.policy.assertion.ext.entity.CustomEntityDescriptor;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntities;
import com.dalretec.policy.assertion.ext.entity.CustomReferenceEntitiesSupport;

import java.io.Serializable;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JPanel;

public class AWSAccountConfiguration implements CustomReferenceEntities, CustomEntityDescriptor, Serializable {
    /**
     * getProperty returns this constant for the name "Type".
     */
    private static final String ENTITY_TYPE_NAME = "AWS Account Configuration";
    /**
     * getProperty answers "NameOrIdentifier" with this key string itself, and "Description" with
     * the description key string, not with any stored field.
     */
    private static final String PROPERTIES_AWS_ACCOUNT_CONFIGURATION_NAME = "awsAccountConfigurationName";
    private static final String PROPERTIES_AWS_ACCOUNT_DESCRIPTION = "awsAccountConfigurationDescription";
    private static final String PROPERTIES_AWS_KEY = "awsKey";
    private static final String PROPERTIES_AWS_SECRET = "awsSecret";
    private static final String PROPERTIES_AWS_REGION = "awsRegion";
    /**
     * Fixed so that stored serialized instances stay readable; changing it makes Java reject
     * previously serialized objects with InvalidClassException.
     */
    private static final long serialVersionUID = -3681927684365097379L;

    private String awsKey;
    private String awsSecret;
    private String awsProfile;
    private String awsRegion;

    private static final String PROPERTIES_AWS_KEY_VALUE ="awsKeyValue";
    private static final String PROPERTIES_AWS_SECRET_VALUE ="awsSecretValue";
    private static final String PROPERTIES_AWS_REGION_VALUE="awsRegionValue";

    private String awsKeyValue;
    private String awsSecretValue;
    private String awsRegionValue;

    /**
     * Created once per instance and never reassigned, so getReferenceEntitiesSupport returns the
     * same object on every call.
     */
    private CustomReferenceEntitiesSupport entitiesSupport = new CustomReferenceEntitiesSupport();

    public AWSAccountConfiguration() {}

    /**
     * Absent keys leave the matching field null. Properties written by toProperties read back with
     * every field set, as an empty string where it was null.
     */
    public AWSAccountConfiguration(Properties properties) {
        this.setAwsKey(properties.getProperty(PROPERTIES_AWS_KEY));
        this.setAwsSecret(properties.getProperty(PROPERTIES_AWS_SECRET));
        this.setAwsRegion(properties.getProperty(PROPERTIES_AWS_REGION));

        this.setAwsKeyValue(properties.getProperty(PROPERTIES_AWS_KEY_VALUE));
        this.setAwsSecretValue(properties.getProperty(PROPERTIES_AWS_SECRET_VALUE));
        this.setAwsRegionValue(properties.getProperty(PROPERTIES_AWS_REGION_VALUE));
    }

    @Override
    public boolean equals(Object that) {
        if ( that == this ) return true;
        if ( !(that instanceof AWSAccountConfiguration)) return false;
        AWSAccountConfiguration thatAwsAccountConfiguration = (AWSAccountConfiguration)that;

        // Only the three Value fields take part, so configurations that differ just in awsKey,
        // awsSecret, awsRegion or awsProfile are equal. Objects.equals counts two nulls as equal.
        return (Objects.equals(this.awsKeyValue, thatAwsAccountConfiguration.awsKeyValue) &&
                Objects.equals(this.awsSecretValue, thatAwsAccountConfiguration.awsSecretValue) &&
                Objects.equals(this.awsRegionValue, thatAwsAccountConfiguration.awsRegionValue));
    }

    @Override
    public int hashCode() {
        // Folds in the same three Value fields as equals, so equal objects share a hash. With all
        // three null each Objects.hashCode is 0, and the result is 17 * 31 * 31 * 31 = 506447.
        int result = 17;
        result = 31 * result + Objects.hashCode(this.awsKeyValue);
        result = 31 * result + Objects.hashCode(this.awsSecretValue);
        result = 31 * result + Objects.hashCode(this.awsRegionValue);
        return result;
    }

    /**
     * Properties rejects null values, so each field is written as "" when null and comes back as
     * "" rather than null.
     */
    public Properties toProperties() {
        final Properties properties = new Properties();

        // Plain fields and Value fields go under separate keys, so passing the result to the
        // Properties constructor restores both sets.
        properties.setProperty(PROPERTIES_AWS_KEY, getAwsKey() != null? getAwsKey() : "");
        properties.setProperty(PROPERTIES_AWS_SECRET, getAwsSecret() != null? getAwsSecret() : "");
        properties.setProperty(PROPERTIES_AWS_REGION, getAwsRegion() != null? getAwsRegion() : "");

        //key , secret and region values to save
        properties.setProperty(PROPERTIES_AWS_KEY_VALUE, getAwsKeyValue() != null? getAwsKeyValue() : "");
        properties.setProperty(PROPERTIES_AWS_SECRET_VALUE, getAwsSecretValue() != null? getAwsSecretValue() : "");
        properties.setProperty(PROPERTIES_AWS_REGION_VALUE, getAwsRegionValue() != null? getAwsRegionValue() : "");
        return properties;
    }

    @Override
    public <R> R getProperty(final String name, final Class<R> rClass) {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (rClass == null) {
            throw new IllegalArgumentException("rClass cannot be null");
        }
        // Any rClass other than String.class, or any name not matched below, falls through to the
        // final null instead of throwing.
        if (rClass.equals(String.class)) {
            if (name.equals("NameOrIdentifier")) {
                return rClass.cast(PROPERTIES_AWS_ACCOUNT_CONFIGURATION_NAME);
            } else if (name.equals("Type")) {
                return rClass.cast(ENTITY_TYPE_NAME);
            } else if (name.equals("Description")) {
                return rClass.cast(PROPERTIES_AWS_ACCOUNT_DESCRIPTION);
            } else if (name.equals(PROPERTIES_AWS_KEY)) {
                return rClass.cast(getAwsKey());
            } else if (name.equals(PROPERTIES_AWS_SECRET)) {
                return rClass.cast(getAwsSecret());
            } else if (name.equals(PROPERTIES_AWS_REGION)) {
                return rClass.cast(getAwsRegion());
            } else if(name.equals(PROPERTIES_AWS_KEY_VALUE)) {
                return rClass.cast(getAwsKeyValue());
            } else if(name.equals(PROPERTIES_AWS_SECRET_VALUE)) {
                return rClass.cast(getAwsSecretValue());
            } else if(name.equals(PROPERTIES_AWS_REGION_VALUE)) {
                return rClass.cast(getAwsRegionValue());
            }
        }
        return null;
    }

    @Override
    public <R> R getUiObject(final String uiName, final Class<R> uiClass) {
        if (uiName == null) {
            throw new IllegalArgumentException("editorName cannot be null");
        }
        if (uiClass == null) {
            throw new IllegalArgumentException("rClass cannot be null");
        }

        // isAssignableFrom accepts JPanel or any subclass as uiClass. The cast then succeeds only
        // if the new panel is an instance of that class, and otherwise it throws
        // ClassCastException.
        if (uiName.equals("MissingDetailUiObject") &&
            JPanel.class.isAssignableFrom(uiClass)) {
            // A missing-detail request gets a panel wrapping this instance. A create request, in
            // the next branch, gets an empty panel.
            return uiClass.cast(new AWSAccountConfigurationPanel(this));
        } else if (uiName.equals("CreateUiObject") &&
            JPanel.class.isAssignableFrom(uiClass)) {
            return uiClass.cast(new AWSAccountConfigurationPanel());
        }
        return null;
    }

    public String getAwsKey() {
        return awsKey;
    }

    public void setAwsKey(String awsKey) {
        this.awsKey = awsKey;
    }

    public String getAwsSecret() {
        return awsSecret;
    }

    public void setAwsSecret(String awsSecret) {
        this.awsSecret = awsSecret;
    }

    public String getAwsProfile() {
        return awsProfile;
    }

    public void setAwsProfile(String awsProfile) {
        this.awsProfile = awsProfile;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public String getAwsKeyValue() {
        return awsKeyValue;
    }

    public void setAwsKeyValue(String awsKeyValue) {
        this.awsKeyValue = awsKeyValue;
    }

    public String getAwsSecretValue() {
        return awsSecretValue;
    }

    public void setAwsSecretValue(String awsSecretValue) {
        this.awsSecretValue = awsSecretValue;
    }

    public String getAwsRegionValue() {
        return awsRegionValue;
    }

    public void setAwsRegionValue(String awsRegionValue) {
        this.awsRegionValue = awsRegionValue;
    }

    @Override
    public CustomReferenceEntitiesSupport getReferenceEntitiesSupport() {
        return entitiesSupport;
    }


}
