package com.sun.deploy.uitoolkit;

import com.sun.deploy.ui.AppInfo;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The library's dialogs, in Swing.
 */
public class SwingUI {

    /**
     * Shows a modal dialog over parent with the masthead, the message and the
     * application's title and site, and two buttons. messageType is a JOptionPane
     * message type; a null icon is that type's icon. Returns 0 when the
     * first button is pressed, and 1 for the second or when the dialog is closed.
     * The three unused arguments are always null.
     */
    public int showMessageDialog(Component parent, AppInfo appInfo, int messageType,
            String title, String masthead, String message, Icon icon,
            String firstButton, String secondButton,
            Object unused1, Object unused2, Object unused3,
            int defaultButton) {
        // The items are stacked top to bottom by JOptionPane; plain strings are shown as labels.
        ArrayList lines = new ArrayList();
        JLabel mastheadLabel = new JLabel(masthead);
        mastheadLabel.setFont(mastheadLabel.getFont().deriveFont(Font.BOLD));
        lines.add(mastheadLabel);
        // the message wraps at a fixed width
        lines.add(new JLabel("<html><div width=400>" + message + "</div></html>"));
        if (appInfo.getTitle() != null && appInfo.getTitle().length() > 0) {
            lines.add(appInfo.getTitle());
        }
        if (appInfo.getFrom() != null) {
            lines.add(appInfo.getFrom().toString());
        }
        // defaultButton must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        String[] buttons = new String[] { firstButton, secondButton };
        int rc = JOptionPane.showOptionDialog(parent, lines.toArray(), title,
                JOptionPane.DEFAULT_OPTION, messageType, icon, buttons,
                buttons[defaultButton]);
        // Closing the dialog returns CLOSED_OPTION, -1, which is reported as 1 like the second
        // button.
        return rc == 0 ? 0 : 1;
    }
}
