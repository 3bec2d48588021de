/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.entity;

public interface CustomEntityDescriptor {
    <R> R getProperty(String name, Class<R> rClass);

    <R> R getUiObject(String uiName, Class<R> uiClass);
}
