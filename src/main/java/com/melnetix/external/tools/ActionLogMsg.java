/*
 * Builds a boxed, multi-line warning text from localized strings: a starred banner holding the
 * title, then a labeled description section and a labeled action section, all filled in by
 * String.format from caller text.
 */
package com.melnetix.external.tools;

import com.melnetix.web.util.res.StringManager;

public class ActionLogMsg {

    /**
     * Holds five %s slots, filled in this order: title, description label, description text,
     * action label, action text.
     */
    private static final String MESSAGE = "\n" +
            "\n" +
            "**********************************************************\n" +
            "%s\n" +
            "**********************************************************\n" +
            "\n" +
            "%s:\n" +
            "\n" +
            "%s\n" +
            "\n" +
            "%s:\n" +
            "\n" +
            "%s\n";

    private static final StringManager sm = StringManager.getManager("com.melnetix.external.tools");

    public static String infoMissing(String description, String action) {
        return String.format(MESSAGE,
                sm.getString("melnetix.conflict.action.missing.title"),
                sm.getString("melnetix.conflict.action.description"),
                description,
                sm.getString("melnetix.conflict.action.action"),
                action);
    }
}
