package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 *The dialog that let the user select an image to place in the message.
 *
 *
 */
public class AddImage extends AutoOrientationJDialog implements ActionListener {
    /**
     * Holds a browsed file's path until OK replaces it with the field text; cancel clears it so
     * the parent receives an empty path.
     */
    public String _imagePath = ""; // Default path

    public boolean ISBACKIMAGE = false; // Background image

    /**
     * Stays false unless OK accepts a URL path with the check box selected; close passes it to the
     * parent as it is.
     */
    private boolean _sendImage = false;

    /**
     * Set only by OK, true for http or ftp paths, and otherwise left false for the parent.
     */
    private boolean _isURL = false;

    private AddMsg _parentFrame;

    DialogButtonsPanel pnlButtons;

    /**
     * Creates new form AddImage
     * 
     */

    public AddImage(javax.swing.JFrame parentFrame) {
        super(parentFrame);
        Manager.Out("DEBUG: AddImage.<init>");

        // The parent must be an AddMsg; any other JFrame makes this cast throw a
        // ClassCastException before the form is built.
        _parentFrame = (AddMsg) parentFrame;

        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Location
        this.setLocation(_parentFrame.getLocation().x + 10, _parentFrame.getLocation().y + 10);
        // Title
        this.setTitle(addImageBundle.getString("AddImage_title"));
        // Modal
        this.setModal(true);

        // Layout
        getContentPane().setLayout(new GridBagLayout());

        // Set size
        setSize(390, 170);

        // Button Panel
        pnlButtons = new DialogButtonsPanel(this, 6);

        // Location
        pnlLocation.setToolTipText((addImageBundle.getString("pnlLocation_toolTipText").length() != 0) ? addImageBundle
                .getString("pnlLocation_toolTipText")
                : null);
        // Inside the titled panel, row 0 holds the path field and the browse button, and row 1
        // holds the two check boxes.
        pnlLocation.setLayout(new GridBagLayout());

        Border lineBorder = BorderFactory.createEtchedBorder();
        TitledBorder tb = new TitledBorder(lineBorder, addImageBundle.getString("Image_Location"));

        pnlLocation.setBorder(tb);

        this.getContentPane().add(
                pnlLocation,
                new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));

        txtPath.setText(addImageBundle.getString("txtPath_text"));
        txtPath.setToolTipText((addImageBundle.getString("txtPath_toolTipText").length() != 0) ? addImageBundle
                .getString("txtPath_toolTipText")
                : null);

        pnlLocation.add(txtPath, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Location - Choose button
        SwingUtils.setupButton(btnChoose, addImageBundle, "btnChoose_text", "btnChoose_text_M",
                "btnChoose_actionCommand", "btnChoose_toolTipText");

        pnlLocation.add(btnChoose, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 4), 0, 0));

        // Send image checkbox
        chkSendImage = SwingUtils.checkBoxItem(addImageBundle,
                // Action Command
                "chkSendImage_actionCommand", "chkSendImage_text",
                // Mnemonic
                "chkSendImage_text_M",
                // Tooltip
                "chkSendImage_toolTipText");

        // Kept disabled until the path looks like a URL; onOk reads this box only for http or ftp
        // paths.
        chkSendImage.setEnabled(false);

        pnlLocation.add(chkSendImage, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 4, 0, 2), 0, 0));

        // Image - Center checkbox
        chkCenter = SwingUtils.checkBoxItem(addImageBundle,
                // Action Command
                "chkCenter_actionCommand", "chkCenter_text",
                // Mnemonic
                "chkCenter_text_M",
                // Tooltip
                "chkCenter_toolTipText");

        pnlLocation.add(chkCenter, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 2, 0, 4), 0, 0));

        // Button Panel
        getContentPane().add(pnlButtons, new GridBagConstraints(-1, 1, 0, 1, 1, 0, GridBagConstraints.SOUTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Default button
        pnlButtons.setDefaultButton(4);

        // Event handles
        btnChoose.addActionListener(this);
        // The check is deferred with invokeLater because keyTyped is delivered before the text
        // field inserts the typed character. Deferring it lets isPathUrl see the updated text.
        txtPath.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        chkSendImage.setEnabled(isPathUrl());
                    }
                });
            }
        });

        // Because the dialog is modal, this call blocks until close hides it, and only then does
        // the constructor return.
        setVisible(true);
    }

    /**
     * Stores chosen filename in _imagePath
     */
    private final void loadFile() {
        // Only an existing regular file that ApplicationManager does not flag as too large is
        // taken. A cancelled chooser gives null and leaves the field and _imagePath unchanged.
        File file = StickyFileChooser.chooseOpenFile(_parentFrame, ".gif;.jpg;.jpeg",
                addImageBundle.getString("AddImage_Image_Files"));
        // If a file was selected then import it.
        if (file != null && file.isFile() && !ApplicationManager.isFileTooLarge(file)) {
            txtPath.setText(file.getPath());
            _imagePath = file.getPath();
        }
    }

    /**
     * check if the path is url address
     * 
     * @return true if the path of the picture is web address or ftp
     */
    private final boolean isPathUrl() {
        String str = txtPath.getText().toLowerCase();
        if (str.startsWith("http://") || str.startsWith("ftp://")) return true;
        return false;
    }

    private final void handleKeyTyped(KeyEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                chkSendImage.setEnabled(isPathUrl());
            }
        });
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    JPanel pnlLocation = new JPanel();

    JFixedTextField txtPath = new JFixedTextField();

    JButton btnChoose = new JButton();

    JCheckBox chkSendImage = new JCheckBox();

    JCheckBox chkCenter = new JCheckBox();

    /**
     * The browse button is matched by source, while OK and cancel are matched by their command
     * strings.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        String cmd = e.getActionCommand();
        if (source == btnChoose) {
            loadFile();
        } else if (cmd == "ok") {
            onOk(e);
        } else if (cmd == "cancel") {
            // Clearing the path before close makes the parent's doAddImage receive an empty path
            // on cancel.
            _imagePath = "";
            close();
        }
    }

    /**
     * OK and cancel both end here, so the parent's doAddImage is called whether the user confirmed
     * or cancelled. The browse listener is removed first, so the button no longer reaches this
     * dialog.
     */
    public final void close() {
        btnChoose.removeActionListener(this);
        setVisible(false);

        _parentFrame.doAddImage(_imagePath, _isURL, _sendImage);

        dispose();
        iIM.GarbageCollect();
    }

    void onOk(ActionEvent e) {
        _imagePath = txtPath.getText();
        if (!_imagePath.equals("")) {
            // We accept absolute paths or url (http or ftp addresses)
            if (_imagePath.toLowerCase().startsWith("http://") || _imagePath.toLowerCase().startsWith("ftp://")) {
                _isURL = true;
                _sendImage = chkSendImage.isSelected();
            } else {
                _isURL = false;
                _sendImage = false;
            }
            close();
        } else {
            String msg = addImageBundle.getString("You_must_enter_a_valid_path");
            JOptionPane.showMessageDialog(this, msg);
        }
    }

    /**
     * Uses the same bundle base name as AddDestination and is shared by all instances.
     */
    static SafeResourceBundle addImageBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
}
