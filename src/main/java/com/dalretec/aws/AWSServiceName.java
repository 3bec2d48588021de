/*
 * Six AWS service constants, each with a public, non-final serviceName string set by its
 * constructor.
 */
package com.dalretec.aws;

public enum AWSServiceName {
    LAMBDA("Lambda"),
    S3("S3"),
    SQS("SQS"),
    KINESIS("Kinesis"),
    EC2("EC2"),
    SNS("SNS");
    public String serviceName = null;
    private AWSServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
