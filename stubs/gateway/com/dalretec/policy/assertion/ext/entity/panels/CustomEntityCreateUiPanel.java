/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.entity.panels;

import javax.swing.JPanel;

public abstract class CustomEntityCreateUiPanel<T> extends JPanel {
    public abstract void initialize(T entity);

    /** Gives the edited entity, or null where the input is not valid. */
    public abstract T validateEntity();
}
