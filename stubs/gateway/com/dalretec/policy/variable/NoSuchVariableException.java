/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.variable;

public class NoSuchVariableException extends Exception {
    public NoSuchVariableException(String variable) {
        super("No such variable: " + variable);
    }
}
