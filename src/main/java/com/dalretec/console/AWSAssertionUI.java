/*
 * Supplies the console with the editor for an AWS assertion. The console hands its context map to
 * setConsoleContextUsed, which keeps it, and getEditor passes that map into each new
 * AWSAssertionDialog. The context should therefore be set before an editor is requested. Neither
 * icon method supplies an image.
 */
package com.dalretec.console;

import com.dalretec.AWSAssertion;
import com.dalretec.policy.assertion.ext.AssertionEditor;
import com.dalretec.policy.assertion.ext.CustomAssertion;
import com.dalretec.policy.assertion.ext.CustomAssertionUI;
import com.dalretec.policy.assertion.ext.cei.UsesConsoleContext;

import java.io.Serializable;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 *
 * Description: This is a stub for the custom assertion UI class which provides a customized editor.
 *
 */
public class AWSAssertionUI implements CustomAssertionUI, UsesConsoleContext, Serializable {

    protected static final Logger logger = Logger.getLogger(AWSAssertionUI.class.getName());

    private Map consoleContext;

    @Override
    public AssertionEditor getEditor(final CustomAssertion customAssertion) {
        // The cast throws ClassCastException for any CustomAssertion that is not an AWSAssertion.
        // If setConsoleContextUsed was never called, the dialog receives a null map.
        return new AWSAssertionDialog((AWSAssertion) customAssertion, consoleContext);
    }

    @Override
    public ImageIcon getSmallIcon() {
        return null;
    }

    @Override
    public ImageIcon getLargeIcon() {
        return null;
    }

    @Override
    public void setConsoleContextUsed(Map map) {
        consoleContext = map;
    }

}
