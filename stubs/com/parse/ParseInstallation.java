package com.parse;

/**
 * Stands in for Parse's record of this installation on the push server. Saving it sends nothing,
 * as there is no push server here.
 */
public class ParseInstallation {
    private static final ParseInstallation sCurrent = new ParseInstallation();

    public static ParseInstallation getCurrentInstallation() {
        return sCurrent;
    }

    public void saveInBackground() {
    }
}
