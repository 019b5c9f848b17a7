package com.sun.deploy.uitoolkit;

/**
 * Hands out the library's user interface.
 */
public class ToolkitStore {

    /**
     * One SwingUI for the whole program, made when the class loads.
     */
    private static SwingUI ui = new SwingUI();

    public static SwingUI getUI() {
        return ui;
    }
}
