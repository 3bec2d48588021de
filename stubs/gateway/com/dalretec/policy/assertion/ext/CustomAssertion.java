/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext;

import java.io.Serializable;

public interface CustomAssertion extends Serializable {
    String getName();
}
