/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.message;

import com.dalretec.policy.assertion.ext.message.format.CustomMessageFormatRegistry;
import com.dalretec.policy.assertion.ext.targetable.CustomMessageTargetableSupport;
import com.dalretec.policy.variable.NoSuchVariableException;

public interface CustomPolicyContext {
    Object getVariable(String name);

    void setVariable(String name, Object value);

    CustomMessageFormatRegistry getFormats();

    CustomMessage getTargetMessage(CustomMessageTargetableSupport target) throws NoSuchVariableException;
}
