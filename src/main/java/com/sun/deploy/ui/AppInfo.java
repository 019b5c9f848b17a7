package com.sun.deploy.ui;

import java.net.URL;

/**
 * What a dialog shows of an application: its title and where it comes from.
 */
public class AppInfo {

    private String title;
    private URL from;

    /**
     * Both fields start null; SwingUI leaves out a null or empty title and a null site.
     */
    public AppInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public URL getFrom() {
        return from;
    }

    public void setFrom(URL from) {
        this.from = from;
    }
}
