/*
 * Opens the exception site list dialog over a fresh frame, finds its buttons by their localized
 * labels and its table by type, and drives them from the test thread through the event dispatch
 * thread. Each test first points deployment.user.dir at a folder of its own, so the dialog reads
 * and writes security/exception.sites there. It then checks the buttons' enabled state and the
 * saved file's lines. Modal windows are shown with invokeLater and found by polling, since a
 * blocking call would not return while they are open.
 */
package com.sun.deploy.panel;

import static org.junit.Assert.*;

import com.sun.deploy.resources.ResourceManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the exception site list dialog through its buttons and table, as a user would.
 */
public class ExceptionListDialogTest {

    /**
     * Set on the event thread by open and read by every helper; closeFrame disposes the frame
     * after each test and before a reopen.
     */
    JFrame frame;
    ExceptionListDialog dialog;

    @After
    public void closeFrame() throws Exception {
        onEdt(new Runnable() { public void run() { frame.dispose(); } });
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    void open() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame = new JFrame();
                dialog = new ExceptionListDialog(frame, true);
            }
        });
        // The dialog is modal, so setVisible blocks until it closes; posting it keeps this thread
        // free to poll, up to 100 × 50 ms, for it to appear.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { dialog.setVisible(true); }
        });
        for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(dialog.isShowing());
    }

    static Component find(Container c, Class type, String text) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            // Depth-first; the JButton cast is reached only when text is given, so pass null text
            // when looking for anything but a button.
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return child;
            }
            if (child instanceof Container) {
                Component found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    JButton button(String key) {
        return (JButton) find(dialog, JButton.class, ResourceManager.getMessage(key));
    }

    void click(final String key) throws Exception {
        onEdt(new Runnable() { public void run() { button(key).doClick(); } });
    }

    // types text into the row being edited
    void type(final String text) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Assumes the table is editing a row, as after an Add click; otherwise there is no
                // editor component to write into.
                JTable table = (JTable) find(dialog, JTable.class, null);
                ((JTextField) table.getEditorComponent()).setText(text);
            }
        });
    }

    // clicks the button, then answers the confirmation, whose title must be the one given
    void clickAndAnswer(final String key, String titleKey, String answerKey) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The click is posted, not waited for, because it opens a modal confirmation that keeps
        // doClick from returning until answered; the latch marks its return.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { button(key).doClick(); done.countDown(); }
        });
        JDialog confirm = null;
        for (int i = 0; i < 100 && confirm == null; i++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                // Any other showing JDialog is taken as the confirmation.
                if (windows[w] != dialog && windows[w] instanceof JDialog && windows[w].isShowing()) {
                    confirm = (JDialog) windows[w];
                }
            }
        }
        assertNotNull("no confirmation", confirm);
        assertEquals(ResourceManager.getMessage(titleKey), confirm.getTitle());
        final JButton answer = (JButton) find(confirm, JButton.class, ResourceManager.getMessage(answerKey));
        onEdt(new Runnable() { public void run() { answer.doClick(); } });
        // Waits up to 10 seconds for the posted click to finish after the answer.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static List lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void editsAndSavesTheExceptionSiteList() throws Exception {
        File userDir = Files.createTempDirectory("user").toFile();
        // Config.getExceptionSitesFile reads this property, so the dialog's file lands in the
        // temporary folder.
        System.setProperty("deployment.user.dir", userDir.getPath());
        File sites = new File(userDir, "security/exception.sites");

        open();
        assertTrue(button("jcp.add.button").isEnabled());
        assertFalse(button("jcp.remove.button").isEnabled());

        click("jcp.add.button");
        type("https://example.com/app/");
        click("jcp.add.button");
        type("http://intranet.example.com");
        // The http entry is confirmed with Continue, the file: entry under the file confirmation
        // title, and the last http entry is cancelled.
        clickAndAnswer("jcp.add.button", "jcp.exception.list.confirm.title", "common.continue_btn");
        type("file:///tmp/apps/");
        clickAndAnswer("jcp.add.button", "jcp.exception.list.confirm.file.title", "common.continue_btn");
        type("http://other.example.org");
        clickAndAnswer("jcp.add.button", "jcp.exception.list.confirm.title", "common.cancel_btn");
        type("example dot com");
        click("jcp.add.button");
        // the last row stays empty; remove the second entry
        onEdt(new Runnable() {
            public void run() { ((JTable) find(dialog, JTable.class, null)).setRowSelectionInterval(1, 1); }
        });
        assertTrue(button("jcp.remove.button").isEnabled());
        click("jcp.remove.button");
        click("deploy.jre.ok.button");

        assertFalse(dialog.isShowing());
        // After row 1 is removed, exactly these two lines are expected, so neither the cancelled
        // entry nor "example dot com" is written.
        List saved = Arrays.asList(new String[] { "https://example.com/app/", "file:///tmp/apps/" });
        assertEquals(saved, lines(sites));

        // opened again it shows them; a change followed by Cancel leaves the file as it was
        closeFrame();
        open();
        final JTable table = (JTable) find(dialog, JTable.class, null);
        assertEquals(2, table.getRowCount());
        assertEquals("file:///tmp/apps/", table.getValueAt(1, 1));
        click("jcp.add.button");
        type("https://new.example.com/");
        click("jcp.add.button");
        onEdt(new Runnable() { public void run() { table.setRowSelectionInterval(0, 0); } });
        click("jcp.remove.button");
        // Cancel closes without saving the added and removed rows.
        click("deploy.jre.cancel.button");
        assertFalse(dialog.isShowing());
        assertEquals(saved, lines(sites));
    }

    @Test
    public void addAndRemoveAreOffWhenTheFileCannotBeWritten() throws Exception {
        // a folder under a plain file cannot be made
        File plain = File.createTempFile("user", ".txt");
        // getExceptionSitesFile cannot make the security folder under this path, so the dialog is
        // expected to turn Add and Remove off yet still close with OK.
        System.setProperty("deployment.user.dir", new File(plain, "user").getPath());

        open();
        assertFalse(button("jcp.add.button").isEnabled());
        assertFalse(button("jcp.remove.button").isEnabled());
        click("deploy.jre.ok.button");
        assertFalse(dialog.isShowing());
    }
}
