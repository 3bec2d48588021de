package com.dalretec.console;

import com.dalretec.AWSAssertion;
import com.dalretec.StandIns;
import com.dalretec.aws.AWSAccountConfiguration;
import com.dalretec.aws.AWSServiceConfiguration;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import static com.dalretec.console.EntityPanelsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** C1: the assertion editor, driven as a user would. Needs a display (xvfb-run), else skipped. */
public class AWSAssertionDialogTest {
    private AWSAssertion assertion;
    private AWSAccountConfiguration account;
    private AWSServiceConfiguration service;
    private Thread editor;

    @Before
    public void openEditor() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        account = StandIns.account("key", "secret", "us-east-1");
        service = StandIns.service("Lambda", "invoke", "{}");
        assertion = new AWSAssertion();
        assertion.initAWSAssertion(account, service);
        // edit() blocks until the modal dialog closes, so the "console" calls it on its own thread.
        editor = new Thread(() -> new AWSAssertionUI().getEditor(assertion).edit());
        editor.setDaemon(true);
        editor.start();
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    private static JDialog showing(Class<?> content) throws InterruptedException {
        return await(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()
                        && (content.isInstance(w) || !find((JDialog) w, content).isEmpty()))
                .map(w -> (JDialog) w).findFirst().orElse(null));
    }

    private static void click(JDialog dialog, String text) {
        JButton button = find(dialog, JButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().get();
        // invokeLater: an error dialog opened by the click would block invokeAndWait.
        SwingUtilities.invokeLater(button::doClick);
    }

    @Test
    public void okWritesTheEditedFieldsIntoTheAssertion() throws Exception {
        JDialog dialog = showing(AWSAssertionDialog.class);
        List<JTextField> fields = find(dialog, JTextField.class); // key, secret, region, function name
        JComboBox<?> services = find(dialog, JComboBox.class).get(0);
        JTextArea payload = find(dialog, JTextArea.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(Arrays.asList("key", "secret", "us-east-1", "invoke", "Lambda", "{}"),
                    Arrays.asList(fields.get(0).getText(), fields.get(1).getText(), fields.get(2).getText(),
                            fields.get(3).getText(), services.getSelectedItem(), payload.getText()));
            fields.get(0).setText("key2");
            fields.get(1).setText("secret2");
            fields.get(2).setText("eu-west-1");
            fields.get(3).setText("listBucket");
            services.setSelectedItem("S3");
            payload.setText("{\"a\":1}");
        });
        click(dialog, "OK");
        editor.join(10_000);
        assertFalse("edit() returns once OK closes the dialog", editor.isAlive());

        AWSAccountConfiguration a = assertion.getAwsAccountConfiguration();
        AWSServiceConfiguration s = assertion.getAwsServiceConfiguration();
        assertEquals(Arrays.asList("key2", "secret2", "eu-west-1", "S3", "listBucket", "{\"a\":1}"),
                Arrays.asList(a.getAwsKey(), a.getAwsSecret(), a.getAwsRegion(),
                        s.getAwsService(), s.getServiceFunction(), s.getFunctionPayload()));
    }

    @Test
    public void anEmptyFunctionNameIsRefusedAndCancelChangesNothing() throws Exception {
        JDialog dialog = showing(AWSAssertionDialog.class);
        List<JTextField> fields = find(dialog, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("key2");
            fields.get(3).setText("  ");
        });
        click(dialog, "OK");
        JDialog error = showing(JOptionPane.class);
        assertEquals(JOptionPane.ERROR_MESSAGE, find(error, JOptionPane.class).get(0).getMessageType());
        click(error, "OK");
        await(() -> !error.isShowing());
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue("the editor stays open", dialog.isShowing() && editor.isAlive());
        assertEquals("key", assertion.getAwsAccountConfiguration().getAwsKey());

        click(dialog, "Cancel");
        editor.join(10_000);
        assertFalse(editor.isAlive());
        assertSame(account, assertion.getAwsAccountConfiguration());
        assertSame(service, assertion.getAwsServiceConfiguration());
        assertEquals(Arrays.asList("key", "secret", "us-east-1", "Lambda", "invoke", "{}"),
                Arrays.asList(account.getAwsKey(), account.getAwsSecret(), account.getAwsRegion(),
                        service.getAwsService(), service.getServiceFunction(), service.getFunctionPayload()));
    }
}
