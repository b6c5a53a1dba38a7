package com.meltatra.im.client.swing.models;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The client's table: each cell is drawn and edited by the default renderer and editor of its
 * value's class, so cells may hold icons and components (the callers register them by class).
 */
public class iIMTable extends JTable {
	public TableCellRenderer getCellRenderer(int row, int column) {
		Object v = getValueAt(row, column);
		return (v == null) ? super.getCellRenderer(row, column) : getDefaultRenderer(v.getClass());
	}

	public TableCellEditor getCellEditor(int row, int column) {
		Object v = getValueAt(row, column);
		return (v == null) ? super.getCellEditor(row, column) : getDefaultEditor(v.getClass());
	}
}
