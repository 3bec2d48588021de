/*
 * Swing form for creating or editing an AWSServiceConfiguration, with a service combo box, a
 * function name field and a payload text area. Each constructor first runs $$$setupUI$$$ to build
 * the fields. The form is then filled either by the one-argument constructor or by initialize.
 * validateEntity copies the fields back into the configuration stored by initialize, so initialize
 * must run before validateEntity.
 */
package com.dalretec.console;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.aws.AWSServiceName;
import com.dalretec.policy.assertion.ext.entity.panels.CustomEntityCreateUiPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AWSServiceConfigurationPanel extends CustomEntityCreateUiPanel<AWSServiceConfiguration> {
    private JPanel mainPanel;
    private JPanel awsServiceConfigurationPropertiesPanel;
    private JTextArea functionPayload;
    private JPanel awsServiceFunctionNamePanelHolder;
    private JLabel serviceName;
    private JComboBox cbServiceName;
    private JLabel Function_Name;
    private JTextField functionName;
    private Map consoleContext;

    private AWSServiceConfiguration serviceConfiguration;

    /**
     * Builds the layout only. The combo box holds just the fixed string entries from $$$setupUI$$$
     * until initialize adds the enum values.
     */
    public AWSServiceConfigurationPanel(){
        this.$$$setupUI$$$();
        setLayout(new BorderLayout());
        add(this.mainPanel);
    }


    /**
     * Fills the fields from the given configuration but does not store it, so the
     * serviceConfiguration field stays unset here. A null argument leaves the text fields blank.
     */
    public AWSServiceConfigurationPanel(final AWSServiceConfiguration awsServiceConfig) {
        this.$$$setupUI$$$();
        setLayout(new BorderLayout());
        // Appends each AWSServiceName constant after the string entries already in the model, so
        // the list holds both kinds.
        for (final AWSServiceName serviceName : AWSServiceName.values()) {
            cbServiceName.addItem(serviceName);
        }

        // setSelectedItem selects the model entry equal to the value. For this uneditable box, a
        // value that matches no entry leaves the current selection as it was.
        cbServiceName.setSelectedItem(awsServiceConfig == null ? "" : awsServiceConfig.getAwsService());

        functionName.setText(awsServiceConfig == null ? "" : awsServiceConfig.getServiceFunction());
        functionPayload.setText(awsServiceConfig == null ? "" : awsServiceConfig.getFunctionPayload());

        add(this.mainPanel);
    }

    @Override
    public void initialize(final AWSServiceConfiguration serviceConfiguration) {

        // Rejects null up front, because the lines below and validateEntity all dereference the
        // stored configuration.
        if (serviceConfiguration == null) {
            throw new IllegalArgumentException("serviceConfiguration Object cannot be NULL");
        }
        this.serviceConfiguration = serviceConfiguration;

        // Each call appends the enum values again, so a second initialize, or one after the
        // one-argument constructor, lists them twice.
        for (final AWSServiceName serviceName : AWSServiceName.values()) {
            cbServiceName.addItem(serviceName);
        }
        cbServiceName.setSelectedItem(serviceConfiguration.getAwsService());

        functionName.setText(serviceConfiguration.getServiceFunction());
        functionPayload.setText(serviceConfiguration.getFunctionPayload());
    }

    /**
     * Shows an error dialog and returns null when the function name is empty or only whitespace,
     * such as "   ". Otherwise it writes the three fields into the stored configuration and
     * returns that same object.
     */
    @Override
    public AWSServiceConfiguration validateEntity() {

        if (functionName.getText() == null || functionName.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Function Name cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // Payload and function name are stored untrimmed. The service is stored as the selected
        // item's toString, so an enum constant and a string entry both end up as text.
        serviceConfiguration.setFunctionPayload(functionPayload.getText());
        serviceConfiguration.setAwsService(cbServiceName.getSelectedItem().toString());
        serviceConfiguration.setServiceFunction(functionName.getText());
        return serviceConfiguration;
    }

    public void setConsoleContextUsed(Map<String, Object> map) {
        this.consoleContext = map;
    }

    /**
     * Creates every field, so it must run before any of them is touched. mainPanel holds a two-row
     * panel: the top row is a 2x2 grid of labels and inputs, and the bottom row is the payload
     * area inside a scroll pane.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        awsServiceConfigurationPropertiesPanel = new JPanel();
        awsServiceConfigurationPropertiesPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(awsServiceConfigurationPropertiesPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        awsServiceConfigurationPropertiesPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        functionPayload = new JTextArea();
        scrollPane1.setViewportView(functionPayload);
        awsServiceFunctionNamePanelHolder = new JPanel();
        awsServiceFunctionNamePanelHolder.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        awsServiceConfigurationPropertiesPanel.add(awsServiceFunctionNamePanelHolder, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        serviceName = new JLabel();
        serviceName.setText("Service Name:");
        awsServiceFunctionNamePanelHolder.add(serviceName, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cbServiceName = new JComboBox<>();
        // The empty entry at index 0 gives a fresh combo box a blank selection ahead of the fixed
        // service names.
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel<>();
        defaultComboBoxModel1.addElement("");
        defaultComboBoxModel1.addElement("Lambda");
        defaultComboBoxModel1.addElement("S3");
        defaultComboBoxModel1.addElement("DynamoDB");
        defaultComboBoxModel1.addElement("SQS");
        defaultComboBoxModel1.addElement("SNS");
        defaultComboBoxModel1.addElement("Kinesis");
        defaultComboBoxModel1.addElement("CloudWatch");
        defaultComboBoxModel1.addElement("Elastic Load Balancer");
        defaultComboBoxModel1.addElement("EC2");
        cbServiceName.setModel(defaultComboBoxModel1);
        awsServiceFunctionNamePanelHolder.add(cbServiceName, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        Function_Name = new JLabel();
        Function_Name.setText("Function Name:");
        awsServiceFunctionNamePanelHolder.add(Function_Name, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        functionName = new JTextField();
        // A preferred size of 150 by -1 fixes the preferred width and leaves the height to the
        // layout.
        awsServiceFunctionNamePanelHolder.add(functionName, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns mainPanel, the root built by $$$setupUI$$$, not this panel itself.
        return mainPanel;
    }

}
