/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion;

import com.dalretec.policy.variable.VariableMetadata;

public interface SetsVariables {
    VariableMetadata[] getVariablesSet();
}
