/*
 * Evens out button sizes in two passes: the widest width and the tallest height, taken separately,
 * are then set on all; buttons 80×25 and 60×30 both become 80×30.
 */
package com.sun.deploy.ui;

import java.awt.Dimension;

import javax.swing.JButton;

public class DialogTemplate {

    // gives every button the preferred size of the largest
    public static void resizeButtons(JButton[] buttons) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < buttons.length; i++) {
            Dimension d = buttons[i].getPreferredSize();
            width = Math.max(width, d.width);
            height = Math.max(height, d.height);
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setPreferredSize(new Dimension(width, height));
        }
    }
}
