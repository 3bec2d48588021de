package com.dalretec.console;

import com.dalretec.AWSAssertion;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;
import com.dalretec.policy.assertion.ext.AssertionEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The assertion's editor: a modal dialog with the account panel above the service panel. The
 * panels edit copies of the assertion's configurations, so Cancel leaves the assertion as it was.
 */
public class AWSAssertionDialog extends JDialog implements AssertionEditor {
    private final AWSAssertion assertion;
    private final AWSAccountConfigurationPanel accountPanel = new AWSAccountConfigurationPanel();
    private final AWSServiceConfigurationPanel servicePanel = new AWSServiceConfigurationPanel();

    public AWSAssertionDialog(final AWSAssertion assertion, final Map consoleContext) {
        super((Frame) null, assertion.getName(), true);
        this.assertion = assertion;

        final AWSAccountConfiguration account = assertion.cloneAwsAccountConfiguration();
        final AWSServiceConfiguration service = assertion.cloneAwsServiceConfiguration();
        accountPanel.initialize(account == null ? new AWSAccountConfiguration() : account);
        servicePanel.initialize(service == null ? new AWSServiceConfiguration() : service);
        servicePanel.setConsoleContextUsed(consoleContext);

        accountPanel.setBorder(BorderFactory.createTitledBorder("AWS Account"));
        servicePanel.setBorder(BorderFactory.createTitledBorder("AWS Service"));

        final JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> onOk());
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(accountPanel, BorderLayout.NORTH);
        getContentPane().add(servicePanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(500, 450);
    }

    @Override
    public void edit() {
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Each panel shows its own error and gives null on invalid input; the dialog then stays open.
     */
    private void onOk() {
        final AWSAccountConfiguration account = accountPanel.validateEntity();
        final AWSServiceConfiguration service = servicePanel.validateEntity();
        if (account == null || service == null) {
            return;
        }
        assertion.initAWSAssertion(account, service);
        dispose();
    }
}
