package com.dalretec.console;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.policy.assertion.ext.entity.panels.CustomEntityCreateUiPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Editor for an AWSAccountConfiguration with fields for the AWS key, secret and region. Each may
 * hold a ${...} context variable, resolved at runtime. validateEntity writes into the object given
 * to the constructor or to initialize.
 */
public class AWSAccountConfigurationPanel extends CustomEntityCreateUiPanel<AWSAccountConfiguration> {
    private JPanel mainPanel;
    private JLabel awsKeyLabel;
    private JTextField awsKey;
    private JLabel awsSecretLabel;
    private JPasswordField awsSecret;
    private JLabel awsRegionLabel;
    private JTextField awsRegion;

    private AWSAccountConfiguration accountConfiguration;

    public AWSAccountConfigurationPanel() {
        this.$$$setupUI$$$();
        setLayout(new BorderLayout());
        add(this.mainPanel);
    }

    public AWSAccountConfigurationPanel(final AWSAccountConfiguration awsAccountConfig) {
        this();
        if (awsAccountConfig != null) {
            initialize(awsAccountConfig);
        }
    }

    @Override
    public void initialize(final AWSAccountConfiguration accountConfiguration) {
        if (accountConfiguration == null) {
            throw new IllegalArgumentException("accountConfiguration Object cannot be NULL");
        }
        this.accountConfiguration = accountConfiguration;

        awsKey.setText(accountConfiguration.getAwsKey());
        awsSecret.setText(accountConfiguration.getAwsSecret());
        awsRegion.setText(accountConfiguration.getAwsRegion());
    }

    @Override
    public AWSAccountConfiguration validateEntity() {
        accountConfiguration.setAwsKey(awsKey.getText());
        accountConfiguration.setAwsSecret(new String(awsSecret.getPassword()));
        accountConfiguration.setAwsRegion(awsRegion.getText());
        return accountConfiguration;
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row a field: the label on the left, the field growing on the right.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        awsKeyLabel = new JLabel();
        awsKeyLabel.setText("AWS Key:");
        mainPanel.add(awsKeyLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        awsKey = new JTextField();
        mainPanel.add(awsKey, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        awsSecretLabel = new JLabel();
        awsSecretLabel.setText("AWS Secret:");
        mainPanel.add(awsSecretLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        awsSecret = new JPasswordField();
        mainPanel.add(awsSecret, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        awsRegionLabel = new JLabel();
        awsRegionLabel.setText("AWS Region:");
        mainPanel.add(awsRegionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        awsRegion = new JTextField();
        mainPanel.add(awsRegion, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
