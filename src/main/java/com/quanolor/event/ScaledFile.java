/*
 * A File for a scaled image that also carries the path of its unscaled source; the one-argument
 * constructor leaves that path null until setUnscaledPath is called.
 */
package com.quanolor.event;

import java.io.File;

public class ScaledFile extends File {

    private static final long serialVersionUID = -8868545561992966568L;
    private String unscaledPath;

    public ScaledFile(String path) {
        super(path);
    }

    public ScaledFile(String path, String unscaledPath) {
        super(path);
        this.unscaledPath = unscaledPath;
    }

    public void setUnscaledPath(String unscaledPath) {
        this.unscaledPath = unscaledPath;
    }

    public String getUnscaledPath() {
        return unscaledPath;
    }
}
