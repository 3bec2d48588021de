/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.targetable;

import java.io.Serializable;

public class CustomMessageTargetableSupport implements Serializable {
    private final String targetMessageVariable;

    public CustomMessageTargetableSupport(String targetMessageVariable) {
        this.targetMessageVariable = targetMessageVariable;
    }

    public String getTargetMessageVariable() {
        return targetMessageVariable;
    }
}
