/*
 * Edits table cells whose value is a component, returning that component both as the editor and as
 * the edited value.
 */
package com.meltatra.im.client.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a table cell that holds a component (a combo box) by handing out the component itself.
 */
public class JComponentCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    private Component _editor = null;

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        // The listener moves from the previous combo box to the new one, so only the combo box
        // being edited ends editing.
        if (_editor instanceof JComboBox) {
            ((JComboBox) _editor).removeActionListener(this);
        }
        _editor = (Component) value;
        if (_editor instanceof JComboBox) {
            ((JComboBox) _editor).addActionListener(this);
        }
        return _editor;
    }

    public Object getCellEditorValue() {
        // The table stores the component itself back into the cell.
        return _editor;
    }

    public void actionPerformed(ActionEvent e) {
        // Any action of the combo box, such as picking an item, ends editing at once.
        fireEditingStopped();
    }
}
