/*
 * Shows a form with one labelled input row per name in the given collection and returns the
 * entered text as a name-to-value map. constructGUI lays out the rows from _fields and records
 * each non-password text field in _hTable. getValues walks _fields in the same order and reads
 * each input back, so both depend on _fields staying unchanged between them. Any name equal to
 * "password", ignoring case, uses the single masked field txtPass. OK hides and disposes the
 * dialog only once getValues finds every field filled, while Cancel closes it at once.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.util.DialogButtonsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * NEW Registeration class
 */
public class GenaricRegistrationPanel extends JDialog implements ActionListener {
    private JPanel mainPanel = new JPanel();
    private BorderLayout borderLayout1 = new BorderLayout();
    private JPanel centerPanel = new JPanel();
    private Vector vecElements = new Vector();
    private JPanel btnPanel = new JPanel();
    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    /**
     * Maps each non-password field name to its JTextField; constructGUI writes it and getValues
     * reads it. A repeated name keeps only its last text field here, though every row is still
     * shown.
     */
    private Hashtable _hTable = new Hashtable();

    private Map map;

    private Iterator keyIterator;

    private Iterator keyIterator1;

    private Vector vec1 = new Vector();

    private Vector vecValues = new Vector();

    private DialogButtonsPanel pnlButtons;

    /**
     * There is only one masked field; if "password" appears more than once, each add moves this
     * same component, so it ends up only in the last such row.
     */
    private JPasswordField txtPass;

    private Collection _fields;

    public GenaricRegistrationPanel(Frame frame, String title, boolean modal,
            Collection fields) {
        super(frame, title, modal);
        try {
            // Set before InitComponent because constructGUI iterates it. With null, as the
            // no-argument constructor passes, constructGUI throws, the exception is printed and
            // pack is skipped.
            _fields = fields;
            InitComponent();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public GenaricRegistrationPanel() {
        this(null, "", false, null);
    }

    /**
     * Component initialization
     * 
     * @throws java.lang.Exception
     */
    void InitComponent() throws Exception {
        pnlButtons = new DialogButtonsPanel(this);
        mainPanel.setLayout(new GridBagLayout());
        centerPanel.setLayout(gridBagLayout1);
        getContentPane().add(mainPanel);

        txtPass = new JPasswordField();
        constructGUI();
        mainPanel.add(centerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, ins, 0, 0));
        mainPanel.add(pnlButtons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, ins, 0, 0));
        // pack in the constructor runs after this and resizes the dialog to its preferred size.
        setSize(new Dimension(450, 300));
        pnlButtons.setDefaultButton(4);
    }

    /**
     * Constructs the entire GUI
     */
    public void constructGUI() {
        // j is the grid row: row j holds the label in column 0 and the input in column 1, so the
        // third name lands on row 2.
        int j = 0;
        String fieldName = null;
        Iterator i = _fields.iterator();
        while (i.hasNext()) {
            fieldName = (String) i.next();
            System.out.println("==fieldName" + fieldName);
            JLabel lbl = new JLabel(fieldName + ":");
            centerPanel.add(lbl, createGBC(0, j));
            if (fieldName.equalsIgnoreCase("password")) {
                txtPass.setEchoChar('*');
                centerPanel.add(txtPass, createTxtGBC(1, j));
            } else {
                JTextField txt = new JTextField();
                _hTable.put(fieldName, txt);
                centerPanel.add(txt, createTxtGBC(1, j));
            }
            j++;
        }
    }

    /**
     * Mehtod to get the values from the Dialog box
     */
    public Map getValues() {
        Map fieldValuePairs = new HashMap();
        String fieldName = null, value = null;
        Vector vec = new Vector();
        Iterator i = _fields.iterator();
        while (i.hasNext()) {
            fieldName = (String) i.next();
            if (fieldName.equalsIgnoreCase("password")) value = new String(txtPass.getPassword());
            else value = ((JTextField) _hTable.get(fieldName)).getText();
            // There is no trim, so a value of spaces counts as filled. Each empty field shows its
            // own message and is left out of the map, so three fields with one empty give a map of
            // two entries.
            if (value.compareTo("") == 0) {
                JOptionPane.showMessageDialog(this, fieldName + " " + "cannot be empty");
                continue;
            }
            fieldValuePairs.put(fieldName, value);
        }
        System.out.println("=====inside the fieldValuePairs " + fieldValuePairs.size());
        return fieldValuePairs;
    }

    private GridBagConstraints createGBC(int gridx, int gridy) {
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, ins1, 0, 0);
        return gbc;
    }

    /**
     * weightx 1.0 with horizontal fill lets the inputs take all the extra width, while labels stay
     * at their natural size.
     */
    private GridBagConstraints createTxtGBC(int gridx, int gridy) {
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, ins, 0, 0);
        return gbc;
    }

    /**
     * Instance field initializers run before the constructor body, so ins and ins1 are set by the
     * time InitComponent uses them, even though they are declared down here.
     */
    Insets ins = new Insets(3, 0, 3, 5);

    Insets ins1 = new Insets(3, 5, 3, 0);

    /**
     * Event handler
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        String actionCommand = event.getActionCommand();
        if (actionCommand == "ok") {
            OK();
        } else if (actionCommand == "cancel") {
            close();
        } else if (actionCommand == "help") {
            help();
        }
    }

    private void OK() {
        // The dialog closes only when no field is empty, so the user can fill in one that is. The
        // caller reads the values again.
        if (getValues().size() == _fields.size()) {
            setVisible(false);
            dispose();
        }
    }

    private void close() {
        setVisible(false);
        dispose();
    }

    private void help() {
        HelpManager.showHelp("addservice");
    }

}
