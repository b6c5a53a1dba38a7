package com.meltatra.im.client.swing.dialogs;

/**
 * Told which MessageBox button was pressed (0, 1 or 2). Returning false keeps the box open.
 */
public interface MessageBoxListener {
    public boolean actionPerformed(int op);
}
