/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext;

import javax.swing.ImageIcon;

public interface CustomAssertionUI {
    AssertionEditor getEditor(CustomAssertion customAssertion);

    ImageIcon getSmallIcon();

    ImageIcon getLargeIcon();
}
