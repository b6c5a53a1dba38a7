/*
 * Builds a registration form from a collection of strings read in pairs, a field label followed by
 * an attribute, where the attribute is read but not used. Each pair becomes one grid row, with a
 * label in column 0 and, in column 1, a password field for the two password labels or a text field
 * for every other label. The dialog's buttons report to actionPerformed, where "ok" and "help"
 * only print to standard output and "cancel" hides and disposes the dialog. The constructor
 * catches and prints any exception from building the form, so a bad field collection leaves a
 * partly built dialog instead of throwing.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.DialogButtonsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Generate autoregistration interface
 * 
 *  
 */
public class GenaricRegPanel extends JDialog implements ActionListener {
    private JPanel mainPanel = new JPanel();

    private BorderLayout borderLayout1 = new BorderLayout();

    private JPanel centerPanel = new JPanel();

    private Vector vecElements = new Vector();

    private JPanel btnPanel = new JPanel();

    private GridBagLayout gridBagLayout1 = new GridBagLayout();

    private Hashtable _hTable = new Hashtable();

    private Map map;

    private Iterator keyIterator;

    private Iterator keyIterator1;

    private Vector vec1 = new Vector();

    private Vector vecValues = new Vector();

    private String key = null;

    private String value = null;

    private DialogButtonsPanel pnlButtons;

    public static String fName = new String();

    public static String lName = new String();

    /**
     * Password field text component
     */
    private javax.swing.JPasswordField txtPass = null;

    /**
     * Normal field text component
     */
    private javax.swing.JTextField txtFields = null;

    /**
     * Lable
     */
    private javax.swing.JLabel lbl = null;

    private Collection _fields;

    /**
     * Defalt costructor
     * 
     * @param frame
     *            *calling frame
     * @param title
     *            *dialog title
     * @param modal
     *            *modality
     * @param fields
     *            *fields to construct this dialog
     */
    public GenaricRegPanel(Frame frame, String title, boolean modal, Collection fields) {
        // Instance field initializers such as ins and ins1 run right after this super call and
        // before the rest of the body. They are therefore set by the time InitComponent uses them,
        // even though they are declared further down.
        super(frame, title, modal);
        try {
            _fields = fields;
            InitComponent();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dummy constructor
     * 
     */
    public GenaricRegPanel() {
        // Passes a null field collection. constructGUI then throws a NullPointerException on
        // _fields.iterator(), and the constructor catches and prints it.
        this(null, "", false, null);
    }

    /**
     * Create main UI
     * 
     * @throws Exception
     */
    void InitComponent() throws Exception {
        pnlButtons = new DialogButtonsPanel(this);
        mainPanel.setLayout(new GridBagLayout());
        centerPanel.setLayout(gridBagLayout1);
        getContentPane().add(mainPanel);

        // The rows are built into centerPanel before it is placed in mainPanel above the button
        // panel.
        constructGUI();
        mainPanel.add(centerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, ins, 0, 0));
        mainPanel.add(pnlButtons, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, ins, 0, 0));

        // The constructor calls pack() after InitComponent returns, and pack() resets the size to
        // the preferred size, so this 450 by 300 size is replaced.
        setSize(new Dimension(450, 300));
        pnlButtons.setDefaultButton(4);
    }

    /**
     * Construct main GUI
     */
    private void constructGUI() {
        int j = 0;
        // The collection must hold an even number of strings. With an odd count, the second next()
        // call throws NoSuchElementException.
        Iterator i = _fields.iterator();
        // entries come in pairs: field label followed by its attribute
        while (i.hasNext()) {
            key = (String) i.next();
            String attr = (String) i.next();
            txtPass = new JPasswordField();
            txtFields = new JTextField();
            lbl = new JLabel(key + ":");
            centerPanel.add(lbl, createGBC(0, j));
            // Labels are matched exactly and case-sensitively, so "username" would fall through to
            // the plain text field branch.
            if (key.equals("Username")) centerPanel.add(txtFields, createTxtGBC(1, j));
            if (key.equals("Password")) {
                // The echo char hides typed characters. "Password" and "Re-Type Password" each get
                // their own new JPasswordField.
                txtPass.setEchoChar('*');
                centerPanel.add(txtPass, createTxtGBC(1, j));
            } else if (key.equals("Re-Type Password")) {
                txtPass.setEchoChar('*');
                centerPanel.add(txtPass, createTxtGBC(1, j));
            }
            else centerPanel.add(txtFields, createTxtGBC(1, j));
            if (key.equals("Full name")) {
                // Only the "Full name" field gets a focus listener. It forwards to
                // txtFullname_focusGained, whose body is empty.
                txtFields.addFocusListener(new FocusAdapter() {
                    public void focusGained(FocusEvent e) {
                        txtFullname_focusGained(e);
                    }
                });
            }// end if
            // The row index advances once per label and attribute pair, so pair k lands in grid
            // row k.
            j++;
        }//end while
    }// end method

    /**
     * Add conteens to GridBagContraints for Labels Components
     * 
     * @param gridx
     *            x coordinate
     * @param gridy
     *            y coordinate
     * @return GridBagConstraints
     */
    private GridBagConstraints createGBC(int gridx, int gridy) {
        // Labels get no weight and no fill, with a 5 pixel left inset, so they stay at their
        // preferred width.
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, ins1, 0, 0);
        return gbc;
    }

    /**
     * Add conteens to GridBagContraints for Text Fields
     * 
     * @param gridx
     *            x coordinate
     * @param gridy
     *            y coordinate
     * @return GridBagConstraints
     */
    private GridBagConstraints createTxtGBC(int gridx, int gridy) {
        // Fields get weightx 1.0 and horizontal fill, so the field column takes all extra width.
        // Example: with a 450 pixel wide panel, everything beyond the widest label goes to the
        // fields.
        GridBagConstraints gbc = new GridBagConstraints(gridx, gridy, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, ins, 0, 0);
        return gbc;
    }

    Insets ins = new Insets(3, 0, 3, 5);

    Insets ins1 = new Insets(3, 5, 3, 0);

    /**
     * On Full Name focus
     * 
     * @param e
     *            FocusEvent
     */
    void txtFullname_focusGained(FocusEvent e) {
    }

    /**
     * 
     * @param event
     */
    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();

        // Only the three standard commands are handled. Any other action event is ignored.
        if (actionCommand == "ok") {
            OK();
        } else if (actionCommand == "cancel") {
            close();
        } else if (actionCommand == "help") {
            help();
        }
    }

    /**
     * Ok button pressed
     */
    private void OK() {
        // Only prints the current size of vecValues and leaves the dialog open.
        System.out.println("====registration===" + vecValues.size());
    }

    /**
     * Close the dialog
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Help button pressed
     */
    private void help() {
        // Only prints a marker line. No help is shown.
        System.out.println("====help===");
    }

}
