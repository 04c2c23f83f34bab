package com.melnetix.web.util.res;

import java.util.ResourceBundle;

/**
 * Messages of one package, read from its resource bundle {@code <package>.LocalStrings}.
 */
public class StringManager {

    private final ResourceBundle bundle;

    private StringManager(String packageName) {
        this.bundle = ResourceBundle.getBundle(packageName + ".LocalStrings");
    }

    public static StringManager getManager(String packageName) {
        return new StringManager(packageName);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
