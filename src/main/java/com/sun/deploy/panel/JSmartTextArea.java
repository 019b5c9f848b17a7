package com.sun.deploy.panel;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text area that wraps at word boundaries and looks like a label.
 */
public class JSmartTextArea extends JTextArea {

    public JSmartTextArea(String text) {
        super(text);
        setEditable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        // Not focusable, so Tab moves past it; the panel's colour and label font make it read as a
        // label.
        setFocusable(false);
        setBackground(UIManager.getColor("Panel.background"));
        setFont(UIManager.getFont("Label.font"));
    }
}
