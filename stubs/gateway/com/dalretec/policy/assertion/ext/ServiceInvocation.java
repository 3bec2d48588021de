/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext;

import com.dalretec.policy.assertion.ext.message.CustomPolicyContext;

public abstract class ServiceInvocation {
    protected CustomAssertion customAssertion;

    public abstract CustomAssertionStatus checkRequest(CustomPolicyContext customPolicyContext);
}
