package com.meltatra.im.client.swing.models;

import javax.swing.JTable;

/**
 * The client's table; it adds no members to JTable.
 */
public class iIMTable extends JTable {
}
