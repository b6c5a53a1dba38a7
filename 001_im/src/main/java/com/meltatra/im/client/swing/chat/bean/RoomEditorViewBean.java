/*
 * The compose panel of a chat room: an HTML text pane in a scroll pane, with a Send button on its
 * right. Key presses drive a one-shot typing timer and report typing start and stop to registered
 * RoomEditorUIListeners as integer-typed events. Caret moves record the current bold, italic,
 * underline, size and color so they can be reapplied after the pane is cleared. A document
 * listener enables or disables the frame's send action after each edit, and sendMessage fires the
 * HTML body to listeners before clearing and reformatting the pane. The parent frame must be a
 * RoomFrame, because the send and attach actions are taken from it.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ScriptManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.JFixedTextPane;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Keymap;
import javax.swing.text.Segment;

public class RoomEditorViewBean
    extends AutoOrientationJPanel
    implements ActionListener, CaretListener, RoomViewBean, KeyListener {

  static SafeResourceBundle chatBundle =
      Chat.chatPanelBundle;

  static SafeResourceBundle otherChatBundle =
       new
      SafeResourceBundle(
      "com.meltatra.im.client.swing.swing");

  /**
   * These five format fields start from the current user's properties; saveTxtFormat overwrites
   * them on every caret move and restoreTxtFormat writes them back to the pane.
   */
  private boolean _bold = false;

  private boolean _italic = false;

  private boolean _underline = false;

  private int _fontSize = iIMPropsUtil.getChatFontSize(CurrentUserManager.getCurrentUserProperties());

  private Color _fontColor = iIMPropsUtil.getChatFontColor(CurrentUserManager.getCurrentUserProperties());

  private boolean isTyping = false;

  RoomFrame.AttachAction attachAction;

  RoomFrame.SendAction sendAction;

  /**
   * Timer delay in milliseconds. Because the timer does not repeat and calls stopTyping when it
   * fires, typing stops being reported 8 seconds after the last key press.
   */
  private int TYPE_TIMER_INTERVAL = 8000;

  private Timer _typingTimer;

  /**
   * Installed on the text pane; the panel itself gets its own SymMouse in initComponents.
   */
  SymMouse aSymMouse = new SymMouse();

  private SmartJPopupMenu popup;

  private JMenuItem source, print;

  private JButton btnSend;

  private SymAction lSymAction = new SymAction();

  /**
   * Holds no duplicates because addRoomEditorUIListener checks contains before adding.
   */
  private LinkedList chatListeners = new LinkedList();

  JFrame _parentFrame;

  RoomEditorViewContainer _container;

  // Reference to the View we are in
  RoomView thisRoomView;

  static final int MAX_CHARACTERS = 300;

  private Hashtable _commands = null;

  int htmlPaddingLen = 0;

  /**
   * Removed and re-added on focus gain and on each key press, so exactly one registration sits on
   * whatever document the pane currently holds.
   */
  MessageDocumentListener mdl = new MessageDocumentListener();

  /** Set for Arabic and Hebrew locales; the compose document is then recreated on reset. */
  private boolean bug4979834Happens = false;

  public RoomEditorViewBean(
      JFrame f, RoomEditorViewContainer revc, RoomView rv) {

    _parentFrame = f;

    _container = revc;

    thisRoomView = rv;

    String lang = Locale.getDefault().getLanguage();

    if ((lang.equals("ar")) || (lang.equals("he"))) {
      bug4979834Happens = true;
    }

    initComponents();

  }

  private void initComponents() {
    // This bean is the timer's ActionListener; actionPerformed turns its single firing into
    // stopTyping.
    _typingTimer = new Timer(TYPE_TIMER_INTERVAL, this);
    _typingTimer.setRepeats(false);
    btnSend = new JButton();
    setLayout(new BorderLayout(5, 5));

    btnSend.setText(chatBundle.getString("Send")); //NOI18N
    btnSend.setMnemonic(chatBundle.getString("Send_M").charAt(0)); //NOI18N

    scrollPane.setAutoscrolls(true);
    scrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setOpaque(true);

    add("Center", scrollPane); //NOI18N
    add("East", btnSend); //NOI18N
    scrollPane.setViewportView(txtMessage);
    // The editor kit is set after the content type and before restoreTxtFormat, because
    // setEditorKit installs a fresh document and the initial format must land on that document.
    txtMessage.setContentType("text/html");
    txtMessage.setEditorKit(new IMHTMLEditorKit());
    restoreTxtFormat();
    txtMessage.addCaretListener(this);
    evaluateEnterBinding();
    // Ctrl+Enter always inserts a line break, whichever Enter binding evaluateEnterBinding chose.
    txtMessage.getInputMap().put(KeyStroke.getKeyStroke("ctrl ENTER"), //NOI18N
        new IMHTMLEditorKit.InsertBreakAction());

    txtMessage.addFocusListener(new
          FocusListener() {
            public void focusGained(FocusEvent e) {
              // Focus gain fires type 4 and focus loss fires type 5; gaining focus also reattaches
              // the document listener in case the document was replaced.
              fireRoomEditorUIListeners(txtMessage,
              4,
              null);
              txtMessage.getDocument().removeDocumentListener(mdl);
              txtMessage.getDocument().addDocumentListener(mdl);
            }

            public void focusLost(FocusEvent e) {
              fireRoomEditorUIListeners(txtMessage,
		5,
		null);
            }
          });

    txtMessage.addKeyListener(this);

    Dimension dim = SwingUtils.getComponentSize(txtMessage, 50, 3);
    txtMessage.setPreferredSize(dim);

    txtMessage.addMouseListener(aSymMouse);

    SymMouse aSymMouse = new SymMouse();
    this.addMouseListener(aSymMouse);

    //Action Object is Managed by the container.But btnSend button
    //corresponds to the visual side of button.
    //Thus visual component btnSend needs to be aware of its underlying action
    sendAction = ( ( RoomFrame) _parentFrame).getSendAction();
    btnSend.setAction(sendAction);
    SymPropertyChange lSymPropertyChange = new SymPropertyChange();
    this.addPropertyChangeListener(lSymPropertyChange);

    // Sending starts disabled until the document listener sees non-blank text or an attachment.
    sendAction.setEnabled(false);

    // Apply the current locale orientation to editor panel
    Orientation.apply(txtMessage);
  }

  /*
   * This sets or clears the enter key binding to send depending on the
   * configs.
   */
  public void evaluateEnterBinding() {
    //Set the key binding
    if (iIMPropsUtil.getChatEnterSend(
        CurrentUserManager.getCurrentUserProperties())) {
      EditorUtility.installEnterBinding(txtMessage);
    }
    else {
      // Change the keyboard map to default to allow breaks on
      // enter.
      Keymap map = txtMessage.getKeymap();

      if (map != null) {
        // Replaces the keymap with its resolve parent, dropping the bindings held in the current
        // map; each call in this branch moves one level up the chain.
        txtMessage.setKeymap(map.getResolveParent());
      }
    }
  }

  /**
   * Only the attach action is added here; showPopup appends the source and print items afterwards,
   * so attach comes first in the menu.
   */
  private void createPopupMenu() {
    popup = new SmartJPopupMenu();
    source = new JMenuItem(chatBundle.getString("View_Source")); //NOI18N
    print = new JMenuItem(chatBundle.getString("Print")); //NOI18N
    source.addActionListener(lSymAction);
    print.addActionListener(lSymAction);
    //Retrieve the Action object from the parent frame
    attachAction = ( ( RoomFrame) _parentFrame).getAttachAction();
    popup.add(attachAction);
  }

  private final void showPopup(int x, int y) {
    // The menu is built lazily on the first popup request and reused afterwards.
    if (popup == null) {
      createPopupMenu();
      popup.add(source); //NOI18N
      popup.add(print); //NOI18N

    }
    popup.show(txtMessage, new Point(x, y));
  }

  public JButton getDefaultButton() {
    return btnSend;
  }

  public void showInvite() {

    try {
      thisRoomView.showInviteDialog();
    }
    catch (CollaborationException e) {
      Manager.Out("Exception e:" + e);
    }
  }

  public void leave() {
    thisRoomView.exit();
  }

  public boolean requestDefaultFocus() {
    // On JDK 1.4 the focus request is queued on the event thread. The returned hasFocus value
    // reflects the state before that request runs, so it may be false even when focus later
    // arrives.
    if (PlatformUtil.isJDK1_4()) {
      SwingUtilities.invokeLater(
                   new
                     Runnable() {
        public void run() {
          txtMessage.requestFocus();
        }
      });
    }
    else {
      txtMessage.requestFocus();
    }

    return txtMessage.hasFocus();
  }

  private void resetTxtView() {
    resetTxtView(""); //NOI18N
  }

  private void resetTxtView(String msg) {
    // Arabic and Hebrew locales on older JDKs get a fresh i18n document
    if (bug4979834Happens && (PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4())) {

      AbstractDocument ad = (AbstractDocument)
          txtMessage.getEditorKit().createDefaultDocument();
      ad.putProperty("i18n", Boolean.TRUE); //NOI18N

      txtMessage.setDocument(ad);
    }
    txtMessage.setText(msg);
  }

  /**
   * inserts the text at the current position in the message panel.
   */
  public void insertText(String s) {
    // Replaces the selection, or inserts at the caret when nothing is selected.
    txtMessage.replaceSelection(s);
    txtMessage.requestFocus();
  }

  public JTextPane getTextEditorField() {
    return txtMessage;
  }

  public int getFontSize() {
    return _fontSize;
  }

  public Color getFontColor() {
    return _fontColor;
  }

  private final void saveTxtFormat() {
    _bold = EditorUtility.isCurrentCaretBold(txtMessage);
    _underline = EditorUtility.isCurrentCaretUnderline(txtMessage);
    _italic = EditorUtility.isCurrentCaretItalic(txtMessage);
    _fontSize = EditorUtility.getCurrentCaretFontSize(txtMessage);
    _fontColor = EditorUtility.getCurrentCaretFontColor(txtMessage);
  }

  private final void restoreTxtFormat() {
    EditorUtility.setTextBold(txtMessage, _bold);
    EditorUtility.setTextUnderline(txtMessage, _underline);
    EditorUtility.setTextItalic(txtMessage, _italic);
    EditorUtility.setFontSize(txtMessage, _fontSize);
    EditorUtility.setFontColor(txtMessage, _fontColor);
 }

  private final void resetTxtFormat() {
    setItalic(_italic);
    setBold(_bold);
    setUnderline(_underline);
    setFontColor(_fontColor);
    setFontSize(_fontSize);
  }

  private final void removeListeners() {
    txtMessage.removeKeyListener(this);
    txtMessage.removeCaretListener(this);
  }

  /**
   * Removes only the key and caret listeners and the room listeners; the focus, mouse and document
   * listeners stay attached.
   */
  public void close() {
    Manager.Out("   DEBUG CHAT: Closing Chat Editor"); //NOI18N
    removeListeners();
    chatListeners.clear();
  }

  public final boolean isUnderline() {
    return _underline;
  }

  public final boolean isBold() {
    return _bold;
  }

  public final boolean isItalic() {
    return _italic;
  }

  public final void setUnderline(boolean b) {
    EditorUtility.setTextUnderline(txtMessage, b);
    _underline = b;
  }

  public final void setBold(boolean b) {
    EditorUtility.setTextBold(txtMessage, b);
    _bold = b;
  }

  public final void setItalic(boolean b) {
    EditorUtility.setTextItalic(txtMessage, b);
    _italic = b;
  }

  public final void setFontSize(int size) {
    EditorUtility.setFontSize(txtMessage, size);
    _fontSize = size;
  }

  public final void setFontColor(Color c) {
    _fontColor = c;
    EditorUtility.setFontColor(txtMessage, c);
  }

  public void startTyping() {
    // With the timer present, only the first key press of a burst fires type 2 and starts the
    // timer. Later presses within the interval just restart it, so listeners get one start event
    // per burst.
    if (_typingTimer == null) {
    }
    else if (_typingTimer.isRunning()) {
      _typingTimer.restart();
    }
    else {
      fireRoomEditorUIListeners(txtMessage,
				2,
				null);
      _typingTimer.start();
    }
  }

  /**
   * Fires type 1 whether or not the timer is running; sendMessage relies on this to end typing
   * when a message goes out.
   */
  public final void stopTyping() {
    // called from the timer action as well
    fireRoomEditorUIListeners(txtMessage,
			      1,
                              null);
    _typingTimer.stop();
  }

  public String getHtmlSource() {
    return EditorUtility.getHtmlDocumentText(txtMessage);
  }

  public void print() {
    iIMUtility.printDoc(_parentFrame, _parentFrame.getTitle(), txtMessage);
  }

  public final void viewSource() {
    EditorUtility.viewSource(EditorUtility.getHtmlDocumentText(txtMessage),
			     chatBundle.getString("Source of compose panel")); //NOI18N
  }

  public void actionPerformed(ActionEvent event) {
    //Stop typing
    if (event.getSource() == _typingTimer) {
      stopTyping();
    }
  }

  /**
   * Although declared down here, these field initializers run before the constructor body, so
   * initComponents can use both components.
   */
  JScrollPane scrollPane = new JScrollPane();

  JTextPane txtMessage = new JFixedTextPane();

  public void sendMessage() {
    // Scripts are converted in the styled document before the HTML is extracted, so the converted
    // form is what listeners receive as the type 0 message.
    ScriptManager.convertScripts(txtMessage.getStyledDocument());
    String msg = HtmlUtility.getBody(EditorUtility.getHtmlDocumentText(txtMessage));
    fireRoomEditorUIListeners(txtMessage,
                              0,
                              msg);

    stopTyping();

    Sound.play(3);

    // The caret listener is detached while the pane is cleared. Otherwise the caret move would run
    // saveTxtFormat on the empty document, and restoreTxtFormat would reapply those defaults
    // instead of the user's format.
    txtMessage.removeCaretListener(this);
    resetTxtView();
    restoreTxtFormat();
    txtMessage.requestFocus();
    txtMessage.addCaretListener(this);
    // Disabled directly because the reset may have replaced the document and detached the listener
    // that would otherwise do this.
    sendAction.setEnabled(false);

  }

  private void showInsufficientPrivilegeDialog() {
    String msg = null;
    msg = otherChatBundle.getString("You_do_not_have_access_privilege_to_that");
    JOptionPane.showMessageDialog(_parentFrame, msg);
  }

  public void keyPressed(KeyEvent event) {
    Object source = event.getSource();
    int k = event.getKeyCode();

    // The document listener keeps the send button's state in step with the text
    txtMessage.getDocument().removeDocumentListener(mdl);
    txtMessage.getDocument().addDocumentListener(mdl);

    // Control combinations never call startTyping; among them only Ctrl+U acts, clearing the text
    // while keeping the stored format.
    if (event.isControlDown()) { // CTRL
      if (k == KeyEvent.VK_U) { // Ctrl+U clears the message
        txtMessage.removeCaretListener(this);
        resetTxtView();
        restoreTxtFormat();
        txtMessage.addCaretListener(this);
      }
    }
    else {
      startTyping();

      // Since && binds tighter than ||, this matches Backspace with the caret at 1 or Delete with
      // the caret at 0, the keys that would erase at the start of the content.
      if (k == KeyEvent.VK_BACK_SPACE &&
          txtMessage.getCaretPosition() == 1 ||
          k == KeyEvent.VK_DELETE &&
          txtMessage.getCaretPosition() == 0) {
        txtMessage.removeCaretListener(this);
        // Move the caret away and back; if that fails, reset the editor
        try {
          int pos = txtMessage.getCaretPosition();
          // If the document is too short for position 2, setCaretPosition throws
          // IllegalArgumentException and the catch clears the pane and disables sending.
          txtMessage.setCaretPosition(2);
          txtMessage.setCaretPosition(pos);
        }
        catch (Exception e) {
          resetTxtView();
          restoreTxtFormat();
          sendAction.setEnabled(false);
        }
        txtMessage.addCaretListener(this);
      }
    }
  }

  public void keyReleased(KeyEvent keyEvent) {
  }

  public void keyTyped(KeyEvent keyEvent) {
  }

  class SymMouse
      extends MouseAdapter {

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseReleased(MouseEvent e) {
      // Tested on release and also by the right button, so the menu appears on platforms whose
      // popup trigger comes on press.
      if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
        showPopup(e.getX(), e.getY());
      }
    }

  }

  public final void addRoomEditorUIListener(RoomEditorUIListener l) {
    if (!chatListeners.contains(l)) {
      chatListeners.add(l);
    }
  }

  public final void removeRoomEditorUIListener(RoomEditorUIListener l) {
    if (chatListeners != null) {
      chatListeners.remove(l);
    }
  }

  /**
   * Listeners are called synchronously in registration order. A listener must not add or remove
   * listeners from inside the callback, or the LinkedList iterator throws
   * ConcurrentModificationException.
   */
  public final void fireRoomEditorUIListeners(Object src,
                                              int type,
                                              String msg) {
    RoomEditorUIEvent event = new RoomEditorUIEvent(src, type, msg);
    Iterator i = chatListeners.iterator();
    while (i.hasNext()) {
      RoomEditorUIListener listener = (RoomEditorUIListener) i.next();
      listener.newRoomEditorEvent(event);
    }
  }

  class SymAction
      implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();

      // The popup's source item uses the title "Source", while viewSource uses "Source of compose
      // panel".
      if (object == source) {
	EditorUtility.viewSource(EditorUtility.getHtmlDocumentText(txtMessage),
				 chatBundle.getString("Source")); //NOI18N
      }
      else if (object == print) {
	iIMUtility.printDoc(_parentFrame, _parentFrame.getTitle(), txtMessage);
      }
    }

  }

  void RoomEditorViewBean_mouseClicked(MouseEvent event) {
  }

  class SymPropertyChange
      implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent event) {
      Object object = event.getSource();

      // Only property changes on this panel reach the handler, which does nothing.
      if (object == RoomEditorViewBean.this) {
	RoomEditorViewBean_propertyChange(event);
      }
    }

  }

  void RoomEditorViewBean_propertyChange(PropertyChangeEvent event) {
  }

  public void caretUpdate(CaretEvent e) {
    // The format is saved before type 7 fires, so listeners reading isBold and similar getters see
    // the attributes at the new caret position.
    saveTxtFormat();
    fireRoomEditorUIListeners(e.getSource(),
                              7,
                              null);
  }

  protected class MessageDocumentListener
      implements DocumentListener {

    public void insertUpdate(DocumentEvent e) {
      displayEditInfo(e);
    }

    public void removeUpdate(DocumentEvent e) {
      displayEditInfo(e);
    }

    public void changedUpdate(DocumentEvent e) {
      displayEditInfo(e);
    }

    /**
     * Enables the send action when there is non-blank text or an attachment.
     */
    private void displayEditInfo(DocumentEvent e) {
      Document document = e.getDocument();

      try {
        int docLen = document.getLength();
        Segment text = new Segment();
        int offs = 0;
        text.setPartialReturn(true);
        String docText = document.getText(0, docLen).toString().trim();
        int textLen = docText.length();
        sendAction.setEnabled(docLen > 0 && textLen > 0
            || !_container.isNotAttached());
      }
      catch (Exception ex) {
      }
    }
  }

}
