/*
 * Starts the messenger client and holds its main windows as static state that the rest of the
 * client reaches through forwarding methods. A desktop start goes through main, which reads
 * command-line arguments into Manager fields, loads the resource bundles and then calls init. An
 * applet start calls init directly, and init reads applet parameters first. init merges those
 * values with the properties file in the user's home directory, chooses the look and feel and
 * opens the login dialog, logging on automatically when credentials are cached. After a successful
 * logon, loadNetLert builds the Client and Alert, plus the Chat, BuddyList, Topics and Poll views
 * that the user's permissions allow. exit publishes an offline status, saves settings, closes the
 * views and the login dialog, and ends the process.
 */
package com.meltatra.im.client;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.manager.WebStartManager;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.BuddyList;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.Client;
import com.meltatra.im.client.swing.Poll;
import com.meltatra.im.client.swing.SubscriptionListener;
import com.meltatra.im.client.swing.Topics;
import com.meltatra.im.client.swing.calendar.CalendarBean;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.ViewUtility;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class iIM {

    /**
     * The three bundles stay null until initResources runs, from initArgs on a desktop start or
     * from initParams in an applet. Any getString on them before that throws a
     * NullPointerException, so initResources must come before any localized message is shown.
     */
    static SafeResourceBundle communicatorBundle = null;
    static SafeResourceBundle iIMBundle = null;
    static SafeResourceBundle brandBundle = null;

    /**
     * Filled from the brand bundle key messenger.version in initResources; main prints it at
     * startup.
     */
    public static String VERSION = null;

    /**
     * Set to the localized text of the Unknown key in initResources; nothing else in this class
     * changes it.
     */
    public static String IPADDRESS = null;
    public static final String FILEEXT = "file:///";
    private static boolean SHOW_SPLASH = false;
    public static boolean GET_IP = false;
    /**
     * When OPTIMIZE is true, init skips initLAF and the look and feel is left as it is.
     */
    public static boolean ENCODE_PW = true;
    public static boolean OPTIMIZE = false;
    /**
     * Taken from the help_codebase argument or parameter; startLogon passes it to HelpManager.init
     * for each login dialog it creates.
     */
    private static String helpCodebase = null;

    /**
     * Presence cache that main seeds with status OPEN and the localized Online text; the setters
     * below keep it current.
     */
    private static String savedStatus;
    private static String savedStatusString;
    private static String previousStatusStr;
    private static ImageIcon savedIcon;

    /**
     * View singletons shared by the forwarding methods below, each null until created;
     * closeMainViews nulls the five views but not _login or _client.
     */
    public static LoginDialog _login = null;
    public static Client _client = null;
    public static Chat _chat = null;
    public static BuddyList _buddylist = null;
    public static Topics _topics = null;
    public static Alert _alert = null;
    public static Poll _poll = null;

    /**
     * Localized no-privilege message, loaded in initResources.
     */
    public static String ID_NO_PRIVILEGE = null;

    /**
     * The order matters: applet parameters go into Manager fields first, then the local property
     * file replaces NetLertProperties, and only then are the fields merged into those properties.
     * The auto_connect argument is only a starting value and is forced to true when cached
     * credentials are complete.
     */
    public static void init(boolean auto_connect) {
        if (Manager._is_applet) {
            initParams();
        }

        // Replaces Manager.NetLertProperties with the contents of the user's file when it loads;
        // on failure it leaves an empty set.
        loadLocalProperties();

        // init properties with parameters if property not already set
        // needed if user is auto logged on and properties are already set
        Properties authProps = Manager.NetLertProperties;
        if (!authProps.containsKey("net.nms") && Manager._server != null &&
            !Manager._server.equals("")) {
            // A server already cached under net.nms wins here; the block below can still override
            // it when a full uid, server and token triple is supplied.
            authProps.put("net.nms", Manager._server);
        }

        // init properties with parameters if uid, server, and token is defined
        // needed when a new uid, server, or token is passed in via params
        // overrides existing password, host, and resource
        if (Manager._uid != null && Manager._uid.length() > 0 &&
            Manager._server != null && Manager._server.length() > 0 &&
            Manager._token != null && Manager._token.length() > 0) {
            // All three values must be non-empty. For example, a uid and server with an empty
            // token leave the cached net.user, net.nms and net.password untouched.
            authProps.put("net.user", Manager._uid);
            authProps.put("net.nms", Manager._server);
            authProps.put("net.password", Manager._token);
        }

        // auto log on if password, user, and host are cached
        if (authProps.containsKey("net.nms") && authProps.containsKey("net.password") &&
            authProps.containsKey("net.user")) {
            // Auto logon is turned on when all three keys exist, whether they came from the file
            // or from the parameters just merged. A caller's true is never turned back to false
            // when keys are missing.
            Manager.Out("Initiate Auto Logon");
            auto_connect = true;
        }

        // if JNI is used, load dll
        ApplicationManager.initJNI();

        // init look and feel
        if (!OPTIMIZE) {
            // The look and feel is set before startLogon so that the login dialog is created with
            // it.
            initLAF();
        }

        // construct login dialog box or if auto connected, init user's view
        startLogon(auto_connect);
    }

    /**
     * A value that getBoolean cannot parse is ignored and leaves the debug flag as it was.
     * Orientation debugging always follows the resulting Manager state.
     */
    private static void initDebugOption(String debug) {
        try {
            Manager.setDebug(StringUtility.getBoolean(debug));
        } catch (Exception e) {}
        Orientation.setDebugEnabled(Manager.debugEnabled());
        Manager.Out("INIT debug: " + debug);
    }

    /**
     * Both branches mark the client as running in a portal environment; only the secure flag
     * differs. When getBoolean throws, neither flag is touched. The portal flag makes a failed
     * auto logon in startLogon fatal.
     */
    private static void initSecureOption(String secure) {
        Manager.Out("INIT secure:" + secure);
        try {
            if (StringUtility.getBoolean(secure)) {
                Manager._is_portal_env = true;
                Manager._is_portal_secure = true;
            } else {
                Manager._is_portal_env = true;
                Manager._is_portal_secure = false;
            }
        } catch (Exception e) {}
    }

    /**
     * true gives SSL required and false gives SSL off. The optional mode is reached only in the
     * catch block, when getBoolean throws for the value; it then turns SSL on as optional.
     */
    private static void initSSLOption(String usessl) {
        Manager.Out("INIT usessl: " + usessl);
        try {
            if (StringUtility.getBoolean(usessl)) {
                Manager._use_ssl = true;
                Manager._use_ssl_optional = false;
            } else {
                Manager._use_ssl = false;
                Manager._use_ssl_optional = false;
            }
        } catch (Exception e) {
            if(usessl.equalsIgnoreCase("optional")) {
                Manager._use_ssl = true;
                Manager._use_ssl_optional = true;
            }
        }
    }

    /**
     * Sets Manager._register from a boolean string; an unparsable value leaves it unchanged.
     */
    private static void initRegister(String regis) {
        Manager.Out("INIT register: " + regis);
        try {
            if (StringUtility.getBoolean(regis)) {
                Manager._register = true;
            } else {
                Manager._register = false;
            }
        } catch (Exception e) {}
    }

    /**
     * This helper and the three after it share one pattern: a null value keeps the Manager
     * default, and an unparsable value is swallowed, which also keeps the default.
     */
    private static void initModeratedChatOption(String moderatedchat) {
        Manager.Out("INIT moderatedchat:" + moderatedchat);
        try {
            if (moderatedchat != null)
                Manager.MODERATED_FEATURE = StringUtility.getBoolean(moderatedchat);
        } catch (Exception e) {}
    }

    private static void initShowPostUserOption(String showpost) {
        Manager.Out("INIT showpostuser:" + showpost);
        try {
            if (showpost != null)
                Manager.SHOW_POSTED_USER = StringUtility.getBoolean(showpost);
        } catch (Exception e) {}
    }

    private static void initTryLdapOption(String tryldap) {
        Manager.Out("INIT tryldap:" + tryldap);
        try {
            if (tryldap != null)
                Manager.TRY_LDAP_LOGIN = StringUtility.getBoolean(tryldap);
        } catch (Exception e) {}
    }

    private static void initAllowAlertOnlyOption(String allowAlertOnly) {
        Manager.Out("INIT allow_alert_only: " + allowAlertOnly);
        try {
            if (allowAlertOnly != null)
                Manager.ALLOW_ALERT_ONLY = StringUtility.getBoolean(allowAlertOnly);
        } catch (Exception e) {}
    }

    private static void initAllowAttachments(String allowAttachments) {
        Manager.Out("INIT allow_attachments: " + allowAttachments);
        try {
            if (allowAttachments != null) {
                Manager.ALLOW_ATTACHMENTS = StringUtility.getBoolean(allowAttachments);
            }
        } catch (Exception e) {}
    }

    /**
     * Used by both argument paths; archive_control has no effect beyond this log line.
     */
    private static void initArchiveControl(String archiveControl) {
        Manager.Out("INIT archive_control: " + archiveControl);
        // The value is only logged
    }

    /**
     * The calendar listener is registered unless the value parses to false. A null value or a
     * getBoolean exception falls through to registration, so leaving calendar_alert unset enables
     * the reminder.
     */
    private static void initCalReminder(String calendarAlert) {
        try {
            if (calendarAlert != null && !StringUtility.getBoolean(calendarAlert)) {
                return;
            }
        } catch (Exception e) {}

        MBeanManager.addFactory(new CalendarBean());
        Manager.Out("Loaded Calendar reminder listener");
    }

    /**
     * Splits a comma-separated list and registers each trimmed id separately. StringTokenizer
     * skips empty fields, so "a, b,,c" registers a, b and c. The input must not be null.
     */
    private static void initAutoJoin(String roomUids) {
        Manager.Out("INIT autojoin: " + roomUids);

        StringTokenizer st = new StringTokenizer(roomUids, ",");
        if (st != null) {
            LinkedList list = new LinkedList();
            while (st.hasMoreTokens()) {
                String uid = st.nextToken().trim();
                RoomManager.addAutoJoin(uid);
            }
        }
    }

    /**
     * Unlike autojoin, all ids go to RoomManager in a single list, and only when at least one
     * token exists. For example, ",," adds nothing.
     */
    private static void initAutoInvite(String inviteUids) {
        Manager.Out("INIT autoinvite: " + inviteUids);

        StringTokenizer st = new StringTokenizer(inviteUids, ",");
        if (st != null) {
            LinkedList list = new LinkedList();
            while (st.hasMoreTokens()) {
                String uid = st.nextToken().trim();
                list.add(uid);
            }

            if (!list.isEmpty())
                RoomManager.addAutoInvite(list);
        }
    }

    /**
     * Splits on underscores into language, country and variant; "fr_CA" gives
     * Locale("fr","CA",""), and tokens after the third are ignored. It sets the JVM default
     * locale, so it must run before initResources for the bundles to load in that locale.
     */
    private static void initLocale(String locale) {
        Manager.Out("INIT Locale: " + locale);
        if (locale == null)
            return;

        StringTokenizer tk = new StringTokenizer(locale, "_");
        String lang = "";
        String country = "";
        String variant = "";
        if (tk.hasMoreTokens())
            lang = tk.nextToken();
        if (tk.hasMoreTokens())
            country = tk.nextToken();
        if (tk.hasMoreTokens())
            variant = tk.nextToken();

        Locale.setDefault(new Locale(lang, country, variant));
    }

    /**
     * Reloads all three bundles and the strings derived from them; both startup paths call it
     * after the locale has been applied.
     */
    private static void initResources() {
        communicatorBundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
        iIMBundle = new SafeResourceBundle("com.meltatra.im.client.client");
        brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");

        VERSION = brandBundle.getString("messenger.version");
        IPADDRESS = iIMBundle.getString("Unknown");

        ID_NO_PRIVILEGE = iIMBundle.getString("You_do_not_have_the_proper_privilege");
    }

    /**
     * Only "rtl" and "ltr" are acted on, ignoring case. Any other value, including the empty
     * default from initParams, leaves the orientation unchanged and only logs the before and after
     * state.
     */
    private static void initForceOrientation(String orientation) {
        if (orientation == null)
            return;

        Manager.Out("INIT force_orientation: " + orientation);
        Manager.Out("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + Orientation.isLeftToRight());

        if (orientation.equalsIgnoreCase("rtl")) {
            Manager.Out("DEBUG: iIM.initForceOrientation(): forcing right to left");
            Orientation.forceOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        } else if (orientation.equalsIgnoreCase("ltr")) {
            Manager.Out("DEBUG: iIM.initForceOrientation(): forcing left to right");
            Orientation.forceOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        }

        Manager.Out("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + Orientation.isLeftToRight());
    }

    /**
     * Start's the Login UI sequence. Creates a new LoginDialog object and
     * displays it. If auto_connect is true, then iIM trys to login with the
     * stored settings. If that failes, the LoginDialog is displayed
     * for the user so he can enter the right info.
     *
     * @param auto_connect
     *            should try to connect with default info. But if it fails,
     *            display Login UI
     *
     */
    public static final void startLogon(boolean auto_connect) {
        Manager.Out("startLogon()");

        // An earlier dialog is disposed before being replaced, because _login is the one dialog
        // that loadNetLert hands to Client and that showTopicView needs.
        if (_login != null) {
            _login.dispose();
            _login = null;
        }

        _login = new LoginDialog(auto_connect);
        HelpManager.init(_login, helpCodebase);

        if (auto_connect) { // connect with default info
            // connect returns null on success, and otherwise a message that is shown to the user
            // below.
            String result = _login.connect(Manager.NetLertProperties);
            if (result != null) {
                // In a portal a failed single sign-on is fatal. The secure or plain failure text
                // is shown, then exit(false) ends the client without saving properties.
                if (Manager._is_portal_env) { // close client if
                                                    // single sign on fails
                    _login.setVisible(false);
                    String msg;
                    if (Manager._is_portal_secure) {
                        msg = iIMBundle.getString("login_failed_secure");
                    } else {
                        msg = iIMBundle.getString("login_failed");
                    }
                    JOptionPane.showMessageDialog(_login, msg, iIMBundle.getString("login_failed_title"), JOptionPane.ERROR_MESSAGE);
                    exit(false);
                }
                // Alert user that auto logon failed
                else {
                    // Outside a portal the error is shown, and the auto-connecting dialog is
                    // closed and replaced by a manual one filled from default settings, so the
                    // user can correct the details.
                    JOptionPane.showMessageDialog(_login, result);
                    _login.setVisible(false);
                    _login.close(false);
                    _login = new LoginDialog(false);
                    HelpManager.init(_login, helpCodebase);
                    _login.loadDefaultSettings();
                }
            } else { // logon successful
                if (!Manager._is_portal_env) {
                    // Only a non-portal success is recorded as an auto logon.
                    Manager._auto_logon = true;
                }
                _login.setVisible(false);
            }
        } else { // not auto connect
            _login.loadDefaultSettings();
        }

        _login.requestDefaultFocus();

        // Manager is pre-initialized on a background thread only when the user still has to type
        // credentials, so the work overlaps with their typing. Any exception it throws is
        // discarded.
        if (!auto_connect) {
            // preinit manager
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Manager.initManager();
                    } catch (Exception e) {}
                }
            });
            t.start();
        }

    }

    /**
     * Loads the complete UI, and the different windows. This should be called
     * ONLY after the user has successfully logged on to the server. If the
     * user has no access to any functionality or there is no session, the
     * client exits.
     */

    public static final void loadNetLert(int flavor) {
        Manager.Out("loadiIM()");

        // The buddy list is the home for both presence and rooms, so either permission is a reason
        // to build it.
        boolean aReasonToShowTheBuddyList = Manager.ALLOW_PRESENCE_ACCESS ||
            Manager.ALLOW_ROOM_ACCESS;

        boolean aReasonForAnything = aReasonToShowTheBuddyList ||
            Manager.ALLOW_RECEIVE_ALERTS || Manager.ALLOW_NEWS_ACCESS;

        // With no permission at all there is nothing to show, so the user is told and the client
        // exits through exit(true).
        if (!aReasonForAnything) {
            JOptionPane.showMessageDialog(null,
                                          iIMBundle.getString("no_access_to_functionality"),
                                          iIMBundle.getString("no_access_to_functionality_title"),
                                          JOptionPane.ERROR_MESSAGE);
            exit(true);
        }

        // Without a session, exit(false) ends the client without saving properties to the server.
        if (Manager._session == null) {
            System.out.println("Could not load messenger - No connection to server");
            exit(false);
        }

        // Close existing tray icon

        if (_buddylist != null) {
            // On a reload, the old buddy list's tray icon is removed before closeMainViews closes
            // and drops that list.
            _buddylist.removeTrayIcon();
        }

        if (_client != null) {
            // The previous Client is stopped here; closeMainViews does not touch _client, and it
            // is replaced two statements below.
            _client.stop();
        }

        closeMainViews();

        // Init user's data

        _client = new Client(_login);
        // The Client is built from the current login dialog, so startLogon must already have run.
        _client.init();

        _alert = new Alert(_client);
        _alert.init();

        if (Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS) {
            Manager.Out("iIM.loadNetLert(): Initialize chat");

            // The chat view is created for direct chat or for rooms; unlike the other views, init
            // is not called on it here.
            _chat = new Chat(_client);
        }

        if (Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS) {
            Manager.Out("iIM.loadNetLert(): Initialize buddy list");

            _buddylist = new BuddyList(_client);
            _buddylist.init();
        }

        // If the hybrid client only allows news access (as opposed to other access),
        // we automatically display the topic manager

        if (Manager.ALLOW_NEWS_ACCESS && !Manager.ALLOW_PRESENCE_ACCESS && !Manager.ALLOW_ROOM_ACCESS) {
            // Topics are otherwise created only on demand through showTopicView. They are opened
            // here when news is the user's only window-worthy permission, since no buddy list
            // exists.
            showTopicView();
        }

        if (Manager.ALLOW_POLLS) {
            Manager.Out("iIM.loadNetLert(): Initialize poll");

            // A poll view is created only when polls are allowed.
            _poll = new Poll(_client);
            _poll.init();
        }

        // Client.showViews receives the flavor passed in by the caller.
        _client.showViews(flavor);

        // If showViews opened no window, the client exits with code 1 unless alert-only mode is
        // allowed. For example, a user with only alert access and ALLOW_ALERT_ONLY true keeps
        // running with no frame.
        if (!ApplicationManager.hasOpenWindows() && !Manager.ALLOW_ALERT_ONLY) {
            Manager.Out("No frame could be opened.  Exiting");
            Manager.exit(1);
        }
    }

    private static final void printOptions() {
        // Prints the extra command-line options through Manager.Out.
        Manager
            .Out(".... EXTRA DEBUG OPTIONS - THESE OPTIONS ARE SUBJECT TO CHANGE AND MAY NOT BE SUPPORTED.....");
        Manager.Out("....Usage:   iIM -option1 [arg] -option2 [arg]");
        Manager.Out("    -p propfile.name   Name of property file to use");
        Manager.Out("    -nojni             do not load win32 dll");
        Manager.Out("    -debug             Turn ON Debugging Print-Outs");
        Manager.Out("    -chatbuffer size   Size of viewable Chat buffer (default 5000)");
        Manager.Out("    -nothreadedsound   Turn Off Threaded Sound");
        Manager.Out("    -nostrongsound     Turn Off New Strong Sound");
        Manager.Out("    -nochatattach      Turn Off Ability to send Chat attachments");
        Manager.Out("    -nomsgattach       Turn Off Ability to send Any attachments");
        Manager.Out("    -maxfilesize size  Max file of sendable file in KB");
        Manager.Out("    -jnifilename       name of jni library to load if different from clientjni");
        Manager.Out("    -nopwencoding      turn off password encoding");
        Manager.Out("    -autoclose         do not ask before closing client");
        Manager.Out("    -workercount       # of worker threads to create");
        Manager.Out("    -nosplash          turn of opening splash screen");
        Manager.Out("    -usejnipath        include path when loading jni dll");
        Manager.Out("    -splashurl         url of splash screen img");
        Manager.Out("    -backgroundurl     url of background img");
        Manager.Out("    -optimize          Optimize client by removing added view formatting");
        Manager.Out("\n");
    }

    /**
     * Mutable holder reused by getNextArg, so that one call can return a parameter and a value
     * alongside the next index.
     */
    static class iIMArgument {
        public String parameter;
        public String value;
    }

    /**
     * Accepts two forms. "server=host1" in one element gives parameter server and value host1 and
     * returns the same index. "-server" followed by "host1" reads both elements and returns index
     * + 1. A leading '=' (index 0) does not count as a separator, and a last element with no '='
     * leaves both fields null.
     */
    private static int getNextArg(int index, String[] args, iIMArgument arg) {
        Manager.Out("Reading argument: " + args[index]);
        // The fields are cleared so the caller sees a null parameter when neither form matches,
        // rather than the previous pair.
        arg.parameter = arg.value = null;
        int equalIndex = args[index].indexOf('=');
        if (equalIndex > 0) {
            arg.parameter = args[index].substring(0, equalIndex).trim();
            arg.value = args[index].substring(equalIndex + 1).trim();
            Manager.Out("    " + arg.parameter + " = " + arg.value);
        } else if (args.length > (index + 1)) {
            arg.parameter = args[index].trim();
            arg.value = args[++index].trim();
            Manager.Out("    " + arg.parameter + " = " + arg.value);
        }

        return index;
    }

    private static final void initArgs(String [] argv) {
        // Defaults to enabling the calendar reminder; it is applied only after the loop, so a
        // calendar_alert argument in any position counts.
        String enableCalReminder = "true";
        iIMArgument arg = new iIMArgument();
        for (int n = 0; n < argv.length; ++n) {
            // getNextArg may consume the following element, and the loop's ++n then moves past it.
            n = getNextArg(n, argv, arg);
            String param =  arg.parameter;
            if (param == null) {
                // A null parameter arises only from a final element with no value, so processing
                // stops there.
                break;
            }

            // Every pair is handed to WebStartManager, including names the chain below does not
            // match.
            WebStartManager.setParameter(param, arg.value);   

            if      (param.equalsIgnoreCase("server") || 
                     param.equalsIgnoreCase("-server")) {
                Manager._server = arg.value;
            }
            else if (param.equalsIgnoreCase("resource") ||
                     param.equalsIgnoreCase("-resource")) {
                Manager._resource = arg.value;
            }
            else if (param.equalsIgnoreCase("locale")) {
                initLocale(arg.value);
            }
            else if (param.equalsIgnoreCase("debug")) {
                initDebugOption(arg.value);
            }
            else if (param.equalsIgnoreCase("uid")) {
                Manager._uid = arg.value;
            }
            else if (param.equalsIgnoreCase("domain")) {
                Manager._domain = arg.value;
            }
            else if (param.equalsIgnoreCase("token")) {
                Manager._token = arg.value;
            }
            else if (param.equalsIgnoreCase("secure")) {
                initSecureOption(arg.value);
            } 
            else if (param.equalsIgnoreCase("usessl")) {
                initSSLOption(arg.value);
            }
            else if (param.equalsIgnoreCase("register") || 
                     param.equalsIgnoreCase("-register")) {
                initRegister(arg.value);
            }
            else if (param.equalsIgnoreCase("modchat_maxtableitems")) {
                // Integer.parseInt is not guarded here, so a non-numeric value throws a
                // NumberFormatException out of initArgs and main.
                Manager.MAX_MODERATED_TABLE_ITEMS = Integer.parseInt(arg.value);
            }
            else if (param.equalsIgnoreCase("modchat_enable")) {
                initModeratedChatOption(arg.value);
            }
            else if (param.equalsIgnoreCase("modchat_showpostuser")) {
                initShowPostUserOption(arg.value);
            }
            else if (param.equalsIgnoreCase("try_ldap_login")) {
                initTryLdapOption(arg.value);
            }
            else if (param.equalsIgnoreCase("allow_alert_only")) {
                initAllowAlertOnlyOption(arg.value);
            }
            else if (param.equalsIgnoreCase("allow_alert_only")) {
                initAllowAlertOnlyOption(arg.value);
            }
            else if (param.equalsIgnoreCase("mbean")) {
                MBeanManager.init(arg.value);
            }
            else if (param.equalsIgnoreCase("flavor")) {
                Manager.initFlavor(arg.value);
            }
            else if (param.equalsIgnoreCase("allow_attachments")) {
                initAllowAttachments(arg.value);
            }
            else if (param.equalsIgnoreCase("archive_control")) {
                initArchiveControl(arg.value);
            }
            else if (param.equalsIgnoreCase("calendar_alert")) {
                enableCalReminder = arg.value;
            }
            else if (param.equalsIgnoreCase("autoinvite")) {
                initAutoInvite(arg.value);
            }
            else if (param.equalsIgnoreCase("autojoin")) {
                initAutoJoin(arg.value);
            }
            else if (param.equalsIgnoreCase("help_codebase")) {
                helpCodebase = arg.value;
            }
            else if (param.equalsIgnoreCase("force_orientation")) {
                initForceOrientation(arg.value);
            }
            else if (param.equalsIgnoreCase("gateway_url")) {
                Manager.gateway_url = arg.value;
            }
        }

        // Bundles load after the whole loop, so a locale argument applies to them wherever it
        // appears, and main can then read communicatorBundle.
        initResources();
        initCalReminder(enableCalReminder);
    }

    private static final void initParams() {
        String s;

        // Applet parameters are read in a fixed order: locale is applied before initResources so
        // the bundles load in that locale.
        Manager._uid = Manager.getParameter("uid", null);
        Manager._domain = Manager.getParameter("domain", null);
        Manager._server = Manager.getParameter("server", null);
        // Both "server" and "-server" are accepted, and the plain name takes precedence; the same
        // holds for resource below.
        if (Manager._server == null) {
            Manager._server = Manager.getParameter("-server", null);
        }

        Manager._resource = Manager.getParameter("resource", null);
        if (Manager._resource == null) {
            Manager._resource = Manager.getParameter("-resource", null);
        }

        Manager._token = Manager.getParameter("token", null);

        s = Manager.getParameter("locale", null);
        if (s != null)
            initLocale(s);

        // The bundles are loaded here, before any of the option helpers below run.
        initResources();

        s = Manager.getParameter("debug", "");
        // Options read with an empty default always reach their helper; how an empty string is
        // treated depends on StringUtility.getBoolean.
        initDebugOption(s);

        s = Manager.getParameter("secure", "");
        initSecureOption(s);
        
        s = Manager.getParameter("usessl", "");
        initSSLOption(s);

        s = Manager.getParameter("register", "");
        initRegister(s);

        s = Manager.getParameter("modchat_maxtableitems", null);
        // As in initArgs, a non-numeric value throws from Integer.parseInt.
        if (s != null)
            Manager.MAX_MODERATED_TABLE_ITEMS = Integer.parseInt(s);

        s = Manager.getParameter("modchat_enable", "");
        initModeratedChatOption(s);

        s = Manager.getParameter("try_ldap_login", "");
        initTryLdapOption(s);

        s = Manager.getParameter("modchat_showpostuser", "");
        initShowPostUserOption(s);

        s = Manager.getParameter("allow_alert_only", null);
        // A null result is passed through, and the helper then keeps the default.
        initAllowAlertOnlyOption(s);

        s = Manager.getParameter("mbean", null);
        if (s != null)
            MBeanManager.init(s);

        s = Manager.getParameter("flavor", null);
        if (s != null)
            Manager.initFlavor(s);

        s = Manager.getParameter("allow_attachments", null);
        if (s != null)
            initAllowAttachments(s);

        s = Manager.getParameter("archive_control", null);
        if (s != null)
            initArchiveControl(s);

        s = Manager.getParameter("calendar_alert", null);
        // This is called even when the parameter is absent, and a null value registers the
        // calendar reminder.
        initCalReminder(s);

        s = Manager.getParameter("autoinvite", null);
        if (s != null)
            initAutoInvite(s);

        s = Manager.getParameter("autojoin", null);
        if (s != null)
            initAutoJoin(s);

        // A missing parameter sets helpCodebase to null.
        helpCodebase = Manager.getParameter("help_codebase", null);

        s = Manager.getParameter("force_orientation", "");
        initForceOrientation(s);

        // Overwritten unconditionally, so a missing parameter leaves gateway_url null.
        Manager.gateway_url = Manager.getParameter("gateway_url", null);
    }

    public static void main(String[] argv) {
        // The Mac-specific system properties are set before any Swing class is used, so they can
        // take effect.
        System.setProperty("apple.mrj.application.growbox.intrudes", "false");
        loadMacMenubar();

        // Arguments are processed first, so the debug flag and bundles are ready for the logging
        // and the Online string below.
        initArgs(argv);

        Manager.Out("Starting messenger...");

        // elapsed load timer
        long time = System.currentTimeMillis();

        // initialize global vars
        Manager._is_applet = false;

        // Show JVM version and messenger version
        Manager.Out("Messenger version: " + VERSION);
        Manager.Out("Protocol version:  " + iIMUtility.getNETVersion());
        Manager.Out("JRE version:       " + PlatformUtil.getJavaVersion());
        Manager.Out("Operating System:  " + PlatformUtil.getOSName());

        if (PlatformUtil.is98() || PlatformUtil.is95()) {
            // Windows 95 and 98 get an extra WinSock load through PlatformUtil before networking
            // starts.
            PlatformUtil.loadWinSock();
        }

        // These defaults stand if no status is ever set later.
        savedStatus = "OPEN"; // default initialization in case all fails
        savedIcon = null; // default initialization in case all fails
        savedStatusString = communicatorBundle.getString("Online"); // string
                                                                          // is
                                                                          // localized
        previousStatusStr = savedStatusString;

        // Run
        iIM.init(false);

        // print elapsed time to debug window
        printElapsedTime(time);

        // Perform garbage collection of resources
        iIM.GarbageCollect();
    }

    /**
     * On macOS the menu bar is moved to the screen's top bar; other platforms are unaffected.
     */
    public static void loadMacMenubar() {
        if (PlatformUtil.isMac()) {
            System.setProperty("com.apple.laf.useScreenMenuBar", "true");
        }
    }

    private static final void loadLocalProperties() {
        // Properties live in a .sunmsgr folder in the home directory, as messenger.properties, or
        // messenger.prp on OS/2.
        String filename = "messenger.properties";
        if (PlatformUtil.isOS2()) {
            filename = "messenger.prp";
        }
        try {
            File tmpf = new File(PlatformUtil.getHomeDir(), ".sunmsgr");
            if (!tmpf.exists()) {
                // The folder is created when missing; its permissions are then set whether it is
                // new or old.
                tmpf.mkdir();
            }
            // restrict the settings directory to its owner
            FileUtility.setFilePermissions(tmpf, "0700");

            tmpf = new File(tmpf, filename);


            // The path is kept in Manager._propFileName so the settings can be written back to the
            // same file.
            Manager._propFileName = tmpf.toString();
            Properties props = iIMPropsUtil
                .loadNLProperties(Manager._propFileName);
            // A null from the loader keeps whatever NetLertProperties already held.
            if (props != null) {
                Manager.NetLertProperties = props;
            }
        } catch (Exception e) {
            // Any exception leaves an empty property set and no file name.
            Manager.NetLertProperties = new Properties();
            Manager._propFileName = null;
        }
    }

    private static final void printElapsedTime(long time) {
        // elapsed load time
        StringBuffer buf = new StringBuffer(" \n TIME TO LOAD: < ");
        // Elapsed milliseconds since the start time that main took, written through Manager.Out.
        buf.append((System.currentTimeMillis() - time));
        buf.append(" >\n");
        Manager.Out(buf.toString());
        buf = null;
    }

    /**
     * Tries look and feel sources in order and stops at the first one that applies: user property
     * messenger.lookandfeel.<OS name without spaces>, then the user's messenger.lookandfeel, then
     * the same two keys in the brand bundle. Blank or failing values fall through to the next
     * source. If none applies, Unix gets ViewUtility.setJavaLAF and other systems get
     * setDefaultLAF.
     */
    public static final void initLAF() {
        // Set before any look and feel is applied, so buttons lay out their text and icon with no
        // gap.
        UIManager.put("Button.textIconGap", new Integer(0));

        // get look and feel specific to separate platforms
        String lafClassName = Manager.NetLertProperties.getProperty(
            "messenger.lookandfeel." + PlatformUtil.getNoSpaceOSName());
        if (lafClassName != null) {
            lafClassName = lafClassName.trim();
            if (lafClassName.length() > 0) {
                try {
                    ViewUtility.setLAF(lafClassName);
                    return;
                } catch (Exception e) {
                    System.out.println("Failed to set look and feel: " +
                                       lafClassName + " : " + e.toString());
                }
            }
        }

        // get look and feel for client itself
        lafClassName = Manager.NetLertProperties.getProperty(
            "messenger.lookandfeel");
        if (lafClassName != null) {
            lafClassName = lafClassName.trim();
            if (lafClassName.length() > 0) {
                try {
                    ViewUtility.setLAF(lafClassName);
                    return;
                } catch (Exception e) {
                    System.out.println("Failed to set look and feel: " +
                                       lafClassName + " : " + e.toString());
                }
            }
        }

        // get brand standard look and feel specific to separate platforms
        lafClassName = brandBundle.getString(
            "messenger.lookandfeel." +
            PlatformUtil.getNoSpaceOSName());
        if (lafClassName != null) {
            lafClassName = lafClassName.trim();
            if (lafClassName.length() > 0) {
                try {
                    ViewUtility.setLAF(lafClassName);
                    return;
                } catch (Exception e) {
                    System.out.println("Failed to set look and feel: " +
                                       lafClassName + " : " + e.toString());
                }
            }
        }

        // get brand standard look and feel for client itself
        lafClassName = brandBundle.getString("messenger.lookandfeel");
        if (lafClassName != null) {
            lafClassName = lafClassName.trim();
            if (lafClassName.length() > 0) {
                try {
                    ViewUtility.setLAF(lafClassName);
                    return;
                } catch (Exception e) {
                    System.out.println("Failed to set look and feel: " +
                                       lafClassName + " : " + e.toString());
                }
            }
        }

        // native look and feel for UNIX users
        if (PlatformUtil.isUnix()) {
            // Reached only when none of the four sources applied.
            ViewUtility.setJavaLAF();
        }
        else { // native look and feel for other users
            ViewUtility.setDefaultLAF();
        }
    }

    public static final void GarbageCollect() {
        // Runs pending finalizers before asking for a collection; main calls this once startup is
        // done.
        System.runFinalization();
        System.gc();
    }

    public static final void showBuddyList(boolean min) {
        // This method and the other view helpers below do nothing while their view is null, so
        // they are harmless before loadNetLert or after closeMainViews.
        if (_buddylist != null) {
            _buddylist.showBuddyList(min);
        }
    }

    public static final void updateChatRoomModels() {
        if (_buddylist != null) {
            _buddylist.updateChatRoomModels();
        }
    }

    //
    // Room Methods
    //
    public static final boolean addRoom(String name, String server,
                                        int access, boolean showUserList) {
        // Returns false when there is no buddy list; the server argument is not passed on.
        if (_buddylist != null) {
            return _buddylist.addRoom(name, access, showUserList);
        }
        return false;
    }

    public static final void refreshRooms() {
        if (_buddylist != null) {
            _buddylist.refreshRooms();
        }
    }

    public static final void addUsersToBuddyListGroup(String[] ids, String group) {
        if (_buddylist != null) {
            _buddylist.addUsersToBuddyListGroup(ids, group);
        }
    }

    public static final void addUsersToBuddyListGroup(CollaborationPrincipal[] principals,
                                      String group) {
        if (_buddylist != null) {
            _buddylist.addUsersToBuddyListGroup(principals, group);
        }
    }

    public static final void updateBuddyList(boolean b) {
        if (_buddylist != null) {
            _buddylist.update(b);
        }
    }

    /**
     * Returns all users in the buddylist, sorted.
     */
    public static CollaborationPrincipal[] getAllUsersInBuddyList() {
        // Sorts the buddy list elements through StringUtility and casts the result back to a
        // principal array.
        return (CollaborationPrincipal[])StringUtility.sort(BuddyListManager.getAllElements());
    }

    public static void connectionLost() {
        // Both views are told: the buddy list is notified, and the chat view shows two localized
        // status lines.
        if (_buddylist != null) {
            _buddylist.connectionLost();
        }
        if (_chat != null) {
            _chat.localStatusMessage(iIMBundle.getString("Messenger_has_lost_connection"));
            _chat.localStatusMessage(iIMBundle.getString("Chat_session_not_active"));
        }
    }

    public static void revertPreviousStatus() {
        if (_buddylist != null) {
            _buddylist.revertPreviousStatus();
        }
    }

    public static void changeFont() {
        if (_buddylist != null) {
            _buddylist.changeFont();
        }
    }

    //
    // Topic Methods
    //
    public static final void openTopicManager() {
        if (_topics != null) {
            _topics.openTopicManager();
        }
    }

    public static final void refreshTopicViews(boolean update) {
        if (_topics != null) {
            _topics.refreshTopicViews(update);
        }
    }

    public static final void fireSubscriptionListeners(String name, int eventType, String owner) {
        if (_topics != null) {
            _topics.fireSubscriptionListeners(name, eventType, owner);
        }
    }

    public static final void removeSubscriptionListener(SubscriptionListener idl) {
        if (_topics != null) {
            _topics.removeSubscriptionListener(idl);
        }
    }

    public static final void deleteTopic(NewsChannel topic) {
        if (_topics != null) {
            _topics.deleteTopic(topic);
        }
    }

    public static final void showTopicView() {
        // Topics are created lazily on first use; creation needs both _client and _login, which
        // exist only after startLogon and loadNetLert.
        if (Manager.ALLOW_NEWS_ACCESS)
        {
            if (_topics == null && _client != null && _login != null)
            {
                Manager.Out("iIM.loadNetLert(): Initialize news");

                _topics = new Topics(_client, _login);
                _topics.init();
            }

            // Without those two fields _topics stays null at this call, so this path must run only
            // after logon.
            _topics.showTopicView();
        }
    }

    public static void showTopicSubscription() {
        if (_topics != null) {
            _topics.showTopicSubscription();
        }
    }

    public static final boolean addTopic(String name, String server, int access) {
        if (_topics != null) {
            // Returns false when no topics view exists.
            return _topics.addTopic(name, server, access);
        }
        return false;
    }

    public static void refreshTopics() {
        if (_topics != null) {
            _topics.refreshTopics();
        };
    }

    public static final void AddMsg(com.sun.im.service.Message m) {
        // Alert messages go to the Alert view, which loadNetLert always creates.
        if (_alert != null) {
            _alert.AddMsg(m);
        }
    }

    public static final void AddMsg(Vector users, Vector actives, int type) {
        if (_alert != null) {
            _alert.AddMsg(users, actives, type);
        }
    }

    /**
     * Copies both arrays into Vectors for the Vector overload. A null nu is forwarded as a null
     * Vector, while a null au means nothing is forwarded. For example, two new users and one
     * active user give Vectors of sizes 2 and 1.
     */
    public static final void AddMsg(CollaborationPrincipal[] nu, CollaborationPrincipal[] au, int type) {
        Vector v = null;
        Vector a = null;
        if (nu != null) {
            v = new Vector(nu.length);
            for (int n = 0; n < nu.length; ++n) {
                v.addElement(nu[n]);
            }
        }

        if (au != null) {
            a = new Vector(au.length);
            for (int m = 0; m < au.length; ++m) {
                a.addElement(au[m]);
            }

            AddMsg(v, a, type);
        }
    }

    public static final void Poll(Frame parent, Vector users, Vector extra) {
        if (_poll != null) {
            _poll.Poll(parent, users, extra);
        }
    }

    public static final void startNewChat(CollaborationPrincipal[] nm) {
        try {
            // A CollaborationException is only logged, so the caller gets no signal that the chat
            // did not start.
            if (_chat != null) {
                _chat.startNewChat(nm);
            }
        } catch (CollaborationException e) {
            Manager.Out("Exception e: " + e);
        }
    }

    public static final void enterRoom(Conference r) {
        if (_chat != null) {
            _chat.enterRoom(r);
        }
    }

    public static final RoomView getRoomViewFor(String roomUid) {
        if (_chat != null) {
            // Returns null when no chat view exists or the chat view has none for that uid.
            return _chat.getRoomViewFor(roomUid);
        }

        return null;
    }

    public static final void receiveChatInvite(Conference r,
                                               InviteMessage m) {
        try {
            if (_chat != null) {
                _chat.receiveChatInvite(r, m);
            }
        } catch (CollaborationException e) {
            Manager.Out("Exception e: " + e);
        }
    }

    public static final void handleModeratedChatMsg(Message m) {
        try {
            if (_chat != null) {
                _chat.attachModeratedMessageToConference(m);
            }
        } catch (CollaborationException e) {
            Manager.Out("Exception e: " + e);
        }
    }

    public static final void openDestinationAdmin(JFrame parent, int admin_type) {
        // Unlike the view helpers, the client methods below use _client with no null check, so
        // they need loadNetLert to have run.
        _client.openDestinationAdmin(parent, admin_type);
    }

    public static final void openDestinationAdmin(JFrame parent, int admin_type,
                                      Conference selectedRoom) {
        _client.openDestinationAdmin(parent, admin_type, selectedRoom);
    }

    public static final void reLogOn() {
        _client.reLogOn();
    }

    public static final void openUserAdmin() {
        _client.openUserAdmin();
    }

    public static final void showSettings(CollaborationPrincipal user, String imageFilename) {
        // Delegates to the static Client.showSettings, so no Client instance is needed.
        Client.showSettings(user, imageFilename);
    }

    //
    // Applies changed user settings (font, tray icon, topic alerts) to the open windows
    //
    public static void refreshWindows() {
        // Reads the current user's properties once and applies font, tray icon and topic alert
        // settings. Subscription listeners for the alert channel are then fired so they see the
        // change, and ApplicationManager refreshes last.
        Properties currentUserProperties = CurrentUserManager.getCurrentUserProperties();
        changeFont();
        if (_buddylist != null) {
            _buddylist.setTrayIconVisible(iIMPropsUtil.getShowTrayIcon(currentUserProperties));
        }
        TopicManager.setTopicAlertChannelEnabled(iIMPropsUtil.isTopicAlertChannelEnabled(currentUserProperties));
        Topics.fireSubscriptionListeners(TopicManager.ID_ALERT_ID, 5, null);
        ApplicationManager.refresh();
    }

    //
    // Used to make the Messenger window active
    //

    public static void setActiveWindow(final long windowHandle) {
        // The native activation is queued on the Swing event thread rather than run on the
        // caller's thread.
        SwingUtilities.invokeLater(new SetActiveRunnable(windowHandle));
    }

    private static class SetActiveRunnable implements Runnable {
        /**
         * Native window handle passed through to JNILink.
         */
        private long l;

        public SetActiveRunnable(long l) {
            this.l = l;
        }

        public void run() {
            JNILink.setActiveWindow(l);
        }
    }

    //
    // Exit
    //
    public static final boolean canExit(Frame frame) {
        // Can we exit?

        if (!ApplicationManager.NETLERT_CAN_EXIT) {
            // The checks run in order: a global veto returns false without asking, then auto-close
            // or a missing frame returns true without a prompt. Only after that is the user asked.
            return false;
        }

        // Will close without prompting, we don't have a frame
        if (ApplicationManager.AUTO_CLOSE || frame == null)
            return true;

        String msg = iIMBundle.getString("Are_you_sure_you_want_to_exit");
        Object[] message = { msg };
        String title = iIMBundle.getString("Exit");
        int result = JOptionPane.showOptionDialog(frame, msg, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, null, null);
        // Yes is option 0; choosing No or closing the dialog gives a non-zero result, which
        // cancels the exit.
        if (result != 0)
            return false;
        return true;
    }

    private static void closeMainViews() {

        // Views close in the order chat, buddy list, topics, alert, poll, and each is nulled so
        // the forwarding helpers become no-ops; _client and _login are left alone.
        if (_chat != null) {
            _chat.close();
            _chat = null;
        }

        if (_buddylist != null) {
            _buddylist.close();
            _buddylist = null;
        }

        if (_topics != null) {
            _topics.close();
            _topics = null;
        }

        if (_alert != null) {
            _alert.close();
            _alert = null;
        }

        if (_poll != null) {
            _poll.close();
            _poll = null;
        }
    }

    public static final void exit(boolean save) {
        // No frame means no prompt for an offline message.
        exit(null, save);
    }

    public static final void exit(Frame frame) {
        // Exiting from a frame always saves settings.
        exit(frame, true);
    }

    /**
     * Exit
     *
     * @param save
     *            determines whether resources should always be saved.
     *            Sometimes, some of the resouces may be empty due to trasient
     *            problems while loading and in such cases save should be false.
     */
    public static final void exit(Frame frame, boolean save) {
        // FIRST TELL IM OURSELVES IS OFFLINE
        if (Manager.ALLOW_PRESENCE_PUBLISH) {
            // The offline presence is CLOSED with the localized Offline reason. That reason is
            // replaced only when a frame exists, the user's setting asks for a prompt, and a
            // non-empty text is entered; cancelling keeps Offline.
            String status = "CLOSED";
            String reason = iIMBundle.getString("Offline");

            // Did the user ask to enter an optional offline string
            if (frame != null && iIMPropsUtil.getSetOfflineStatus(CurrentUserManager.getCurrentUserProperties())) {
                Manager.Out("   DEBUG: SET STATUS ");

                String msg = iIMBundle.getString("Enter_Your_Offline_Status");
                String tmp = JOptionPane.showInputDialog(frame, msg);
                if (tmp != null && !tmp.equals("")) {
                    reason = tmp;
                }
            }

            // Sent to the server right away, while the session is still open, before views close
            // and the worker stops.
            UserStatusManager.setCurrentUserStatusToServerNow(
                CurrentUserManager.getCurrentUserID(), status, reason);
        }

        // save properties on close
        if (Manager.ALLOW_SETTINGS_CHANGES && save) {
            // Saving needs both the permission and save true; the failure paths pass false so that
            // partly loaded settings are not written back.
            Manager.saveAllPropertiesToServer(false, true);
        }

        // close all views
        closeMainViews();

        // clear the cache, if applet
        if (Manager._is_applet) {
            // Only an applet start clears Manager's cache.
            Manager.clearCache();
        }

        // shutdown worker
        if (Manager.worker != null) {
            // The worker is stopped and dropped before the login dialog closes and the process
            // ends.
            Manager.worker.stop();
            Manager.worker = null;
        }

        if (_login != null) {
            _login.close(false);
            _login = null;
        }

        // exit
        Manager.exit(0);
    }

    public static BuddyList getBuddyList() {
        return _buddylist;
    }

    public static Topics getTopics() {
        return _topics;
    }

    public static String getPresenceStatus() {
        // The getters and setters below read and write the presence cache that main seeded.
        return savedStatus;
    }

    public static String getPresenceStatusString() {
        return savedStatusString;
    }

    public static ImageIcon getPresenceIcon() {
        return savedIcon;
    }

    public static String getPreviousStatusString() {
        return previousStatusStr;
    }

    public static void setPresenceStatus(String status) {
        savedStatus = status;
    }

    public static void setPresenceStatusString(String statusString) {
        // The old text shifts to the previous slot first. Setting Busy after Online leaves Busy as
        // current and Online as previous. setPresenceStatus and setPresenceIcon keep no history.
        setPreviousStatusString(savedStatusString);
        savedStatusString = statusString;
    }

    public static void setPresenceIcon(ImageIcon icon) {
        savedIcon = icon;
    }

    public static void setPreviousStatusString(String status) {
        // Overwrites the previous text directly, without touching the current one.
        previousStatusStr = status;
    }
}
