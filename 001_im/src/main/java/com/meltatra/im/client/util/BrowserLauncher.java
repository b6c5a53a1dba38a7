/*
 * Opens a URL through java.awt.Desktop when browsing is supported, and otherwise runs xdg-open.
 */
package com.meltatra.im.client.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the user's browser.
 */
public class BrowserLauncher {
    public static void openURL(String url) throws Exception {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            // A malformed URL makes the URI constructor throw, and that exception reaches the
            // caller.
            Desktop.getDesktop().browse(new URI(url));
        } else {
            try {
                Runtime.getRuntime().exec(new String[] { "xdg-open", url });
            } catch (IOException e) {
                // Only a failure to start xdg-open is reported here; its exit status is not
                // checked.
                throw new IOException("No browser to open " + url, e);
            }
        }
    }
}
