/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.message.format;

import com.dalretec.policy.assertion.ext.message.CustomMessage;
import com.dalretec.policy.assertion.ext.message.CustomMessageAccessException;

public interface CustomMessageFormat<T> {
    T createBody(Object content) throws CustomMessageAccessException;

    void overwrite(CustomMessage message, T body) throws CustomMessageAccessException;
}
