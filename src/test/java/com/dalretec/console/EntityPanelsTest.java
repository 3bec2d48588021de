package com.dalretec.console;

import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import static com.dalretec.StandIns.account;
import static com.dalretec.StandIns.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** C2: the entity panels given by getUiObject, run headless (no error dialog is reached here). */
public class EntityPanelsTest {

    /** The components of a type under root, in the order they were added. */
    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static List<String> texts(Container panel) {
        List<String> texts = new ArrayList<>();
        find(panel, JTextField.class).forEach(f -> texts.add(f.getText()));
        return texts;
    }

    @Test
    public void createPanelsShowAndEditTheEntityGivenToInitialize() {
        AWSAccountConfigurationPanel accountPanel = (AWSAccountConfigurationPanel)
                new AWSAccountConfiguration().getUiObject("CreateUiObject", JPanel.class);
        AWSAccountConfiguration account = account("key", "secret", "us-east-1");
        accountPanel.initialize(account);
        assertEquals(Arrays.asList("key", "secret", "us-east-1"), texts(accountPanel));
        find(accountPanel, JTextField.class).get(1).setText("secret2");
        assertSame(account, accountPanel.validateEntity());
        assertEquals(Arrays.asList("key", "secret2", "us-east-1"),
                Arrays.asList(account.getAwsKey(), account.getAwsSecret(), account.getAwsRegion()));

        AWSServiceConfigurationPanel servicePanel = (AWSServiceConfigurationPanel)
                new AWSServiceConfiguration().getUiObject("CreateUiObject", JPanel.class);
        AWSServiceConfiguration service = service("S3", "listBucket", "{}");
        servicePanel.initialize(service);
        JComboBox<?> combo = find(servicePanel, JComboBox.class).get(0);
        JTextField name = find(servicePanel, JTextField.class).get(0);
        assertEquals("S3", combo.getSelectedItem());
        assertEquals("listBucket", name.getText());
        combo.setSelectedItem("Lambda");
        name.setText("invoke");
        find(servicePanel, JTextArea.class).get(0).setText("{\"functionName\":\"f\"}");
        assertSame(service, servicePanel.validateEntity());
        assertEquals(Arrays.asList("Lambda", "invoke", "{\"functionName\":\"f\"}"),
                Arrays.asList(service.getAwsService(), service.getServiceFunction(), service.getFunctionPayload()));

        assertNull(account.getUiObject("CreateUiObject", String.class));
        assertNull(service.getUiObject("EditUiObject", JPanel.class));
    }

    @Test
    public void missingDetailPanelsShowAndEditTheirOwnEntity() {
        AWSAccountConfiguration account = account("key", "secret", "us-east-1");
        AWSAccountConfigurationPanel accountPanel = (AWSAccountConfigurationPanel)
                account.getUiObject("MissingDetailUiObject", JPanel.class);
        assertEquals(Arrays.asList("key", "secret", "us-east-1"), texts(accountPanel));
        find(accountPanel, JTextField.class).get(2).setText("eu-west-1");
        assertSame(account, accountPanel.validateEntity());
        assertEquals("eu-west-1", account.getAwsRegion());

        AWSServiceConfiguration service = service("SQS", "sendMessage", "{}");
        AWSServiceConfigurationPanel servicePanel = (AWSServiceConfigurationPanel)
                service.getUiObject("MissingDetailUiObject", JPanel.class);
        assertEquals("SQS", find(servicePanel, JComboBox.class).get(0).getSelectedItem());
        assertEquals("sendMessage", find(servicePanel, JTextField.class).get(0).getText());
    }
}
