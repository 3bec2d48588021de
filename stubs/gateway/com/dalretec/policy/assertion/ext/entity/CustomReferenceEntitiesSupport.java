/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.entity;

import java.io.Serializable;

public class CustomReferenceEntitiesSupport implements Serializable {
}
