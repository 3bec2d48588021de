/*
 * Abstract base whose single execute method takes account and service configurations and returns a
 * String.
 */
package com.dalretec.aws;

public abstract class AWSServices {
    public abstract String execute(AWSAccountConfiguration account, AWSServiceConfiguration serviceConfiguration);
}
