package com.meltatra.im.client.manager;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.swing.Topics;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationListener;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceListener;
import com.sun.im.service.PresenceService;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.Worker;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The static hub of the client: start-up flags, the login cache, the session and its services,
 * the worker thread and logging. The other managers extend it for its statics.
 */
public class Manager {

    // login cache (messenger.properties) and start-up parameters
    public static Properties NetLertProperties = new Properties();
    public static boolean _is_applet = false;
    public static boolean _is_portal_env = false;
    public static boolean _is_portal_secure = false;
    public static boolean _use_ssl = false;
    public static boolean _use_ssl_optional = false;
    public static boolean _register = false;
    public static boolean _auto_logon = false;
    public static boolean _disable_auto_logon = false;
    public static Applet _applet = null;
    public static String _server = null;
    public static String _resource = null;
    public static String _uid = null;
    public static String _domain = null;
    public static String _token = null;
    public static String _propFileName = null;
    public static String gateway_url = null;
    public static int flavor = 0;
    public static int MAX_MODERATED_TABLE_ITEMS = 100;

    // features chosen at start-up
    public static boolean MODERATED_FEATURE = false;
    public static boolean SHOW_POSTED_USER = false;
    public static boolean TRY_LDAP_LOGIN = false;
    public static boolean ALLOW_ALERT_ONLY = false;
    public static boolean ALLOW_ATTACHMENTS = true;

    // features the user's policy allows, set at login
    public static boolean ALLOW_CHAT = true;
    public static boolean ALLOW_CONTACT_MANAGEMENT = true;
    public static boolean ALLOW_NEWS_ACCESS = true;
    public static boolean ALLOW_POLLS = true;
    public static boolean ALLOW_PRESENCE_ACCESS = true;
    public static boolean ALLOW_PRESENCE_PUBLISH = true;
    public static boolean ALLOW_RECEIVE_ALERTS = true;
    public static boolean ALLOW_ROOM_ACCESS = true;
    public static boolean ALLOW_ROOM_MANAGEMENT = true;
    public static boolean ALLOW_SETTINGS_CHANGES = true;

    // the session and its services, set at login
    public static CollaborationSession _session = null;
    public static PresenceService _presenceSession = null;
    public static NewsService _newsSession = null;
    public static ConferenceService _conferenceSession = null;
    public static PersonalStoreService _personalStoreSession = null;
    public static NotificationService _notificationSession = null;

    /** Runs the server calls that must not block the caller. */
    public static Worker worker = null;

    static final String SECURE_PROVIDER = "com.sun.im.service.xmpp.XMPPSecureSessionProvider";

    private static boolean _debug = false;
    private static CollaborationSessionFactory _factory = null;
    private static CollaborationSessionFactory _secureFactory = null;
    private static int _priority = 0;
    private static Boolean _attachmentsChosen = null;

    static SafeResourceBundle managerBundle = new SafeResourceBundle("com.meltatra.im.client.manager.manager");

    /** Display strings of the priorities, and the values they stand for. */
    private static final String[] PRIORITY_KEYS = { "priority_high", "priority_normal", "priority_low" };
    private static final int[] PRIORITY_VALUES = { 10, 5, 0 };
    private static final int DEFAULT_PRIORITY = 1;

    // ------------------------------------------------------------------ logging

    public static void Out(String s) {
        Out(s, false);
    }

    /**
     * Printed when debugging is on, or when forced.
     */
    public static void Out(String s, boolean force) {
        if (_debug || force) {
            System.out.println(s);
        }
    }

    public static void Out(Object o) {
        if (_debug && o instanceof Throwable) {
            ((Throwable) o).printStackTrace();
        } else {
            Out(String.valueOf(o));
        }
    }

    public static void debug(String s) {
        Out("DEBUG: " + s);
    }

    public static boolean debugEnabled() {
        return _debug;
    }

    public static void setDebug(boolean b) {
        _debug = b;
    }

    // ------------------------------------------------------------------ life cycle

    public static void exit(int code) {
        System.exit(code);
    }

    /**
     * Forgets everything cached from the server.
     */
    public static void clearCache() {
        RoomManager.clearCache();
        ServerGroupManager.clearCache();
        TopicManager.clearCache();
        UserCache.clearCache();
    }

    /**
     * The applet parameter of that name, or def outside an applet or when it is not given.
     */
    public static String getParameter(String name, String def) {
        if (_applet != null) {
            String s = _applet.getParameter(name);
            if (s != null) {
                return s;
            }
        }
        return def;
    }

    public static void initFlavor(String s) {
        try {
            flavor = Integer.parseInt(s.trim());
        } catch (Exception e) {
            Out("INIT flavor: not a number: " + s);
        }
    }

    /**
     * Makes the session factory and the worker. Called more than once; does only what is left.
     */
    public static synchronized void initManager() throws Exception {
        getCollaborationSessionFactory();
        if (worker == null) {
            worker = new Worker(2);
        }
        // the user's text substitutions, applied to what is sent
        File scripts = new File(new File(PlatformUtil.getHomeDir(), ".sunmsgr"), "scripts.properties");
        if (scripts.exists()) {
            ScriptManager.loadScriptProperties(scripts);
        }
    }

    /**
     * The factory of plain sessions, or of SSL sessions when _use_ssl is set.
     */
    public static synchronized CollaborationSessionFactory getCollaborationSessionFactory()
        throws CollaborationException {
        if (_use_ssl) {
            if (_secureFactory == null) {
                _secureFactory = new CollaborationSessionFactory(SECURE_PROVIDER);
            }
            return _secureFactory;
        }
        if (_factory == null) {
            _factory = new CollaborationSessionFactory();
        }
        return _factory;
    }

    /**
     * Logs in with the login cache: net.nms (host[:port]), net.user, net.password and
     * net.resource. Sets the session and its services, the policy flags and the current user,
     * and starts listening for messages, invitations and presence.
     */
    public static void login(CollaborationSessionListener l) throws Exception {
        String server = NetLertProperties.getProperty("net.nms", "").trim();
        String user = NetLertProperties.getProperty("net.user", "").trim();
        String password = iIMPropsUtil.getStoredPassword(NetLertProperties);
        String resource = NetLertProperties.getProperty("net.resource", iIMPropsUtil.DEFAULT_RESOURCE).trim();

        // an unknown host is told apart before any connection is tried
        String host = server.indexOf(':') > 0 ? server.substring(0, server.lastIndexOf(':')) : server;
        InetAddress.getByName(host);

        if (_session != null) {
            _session.logout();
            _session = null;
            clearCache();
        }
        CollaborationSessionListener listener = (l instanceof SecureSessionListener)
            ? new SecureSessionHandler((SecureSessionListener) l) : new SessionHandler(l);
        CollaborationSession session;
        try {
            session = getCollaborationSessionFactory().getSession(server, user + "/" + resource,
                password == null ? "" : password, listener);
        } catch (CollaborationException e) {
            // a server that can't be reached is told apart from a refused login
            if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
            throw e;
        }

        _presenceSession = session.getPresenceService();
        _conferenceSession = session.getConferenceService();
        _newsSession = session.getNewsService();
        _personalStoreSession = session.getPersonalStoreService();
        _notificationSession = session.getNotificationService();

        CollaborationPrincipal me = session.getPrincipal();
        initPolicy(me);
        CurrentUserManager.setCurrentUser(me);
        TopicManager.setTopicAlertChannelEnabled(
            iIMPropsUtil.isTopicAlertChannelEnabled(CurrentUserManager.getCurrentUserProperties()));
        initManager();

        IncomingHandler in = new IncomingHandler();
        _notificationSession.initialize(in);
        _conferenceSession.initialize(in);
        _presenceSession.initialize(in);
        _presenceSession.setPriority(_priority);
        _session = session;
        if (ALLOW_PRESENCE_PUBLISH) {
            UserStatusManager.setCurrentUserStatusToServerNow(me.getUID(), iIM.getPresenceStatus(),
                iIM.getPresenceStatusString());
        }
    }

    /**
     * The policy comes as principal properties "allow" or "deny"; a missing one allows.
     */
    private static void initPolicy(CollaborationPrincipal me) {
        ALLOW_CHAT = allowed(me, "sunIMAllowChat");
        ALLOW_ROOM_ACCESS = allowed(me, "sunIMAllowForumAccess");
        ALLOW_ROOM_MANAGEMENT = allowed(me, "sunIMAllowForumManage");
        ALLOW_RECEIVE_ALERTS = allowed(me, "sunIMAllowAlertsAccess");
        ALLOW_NEWS_ACCESS = allowed(me, "sunIMAllowNewsAccess");
        ALLOW_CONTACT_MANAGEMENT = allowed(me, "sunIMAllowContactListManage");
        ALLOW_SETTINGS_CHANGES = allowed(me, "sunIMAllowUserSettings");
        ALLOW_POLLS = allowed(me, "sunIMAllowPollingSend") && allowed(me, "sunIMAllowPollingAccess");
        ALLOW_PRESENCE_ACCESS = allowed(me, "sunPresenceAllowAccess");
        ALLOW_PRESENCE_PUBLISH = allowed(me, "sunPresenceAllowPublish");
        if (_attachmentsChosen == null) {
            _attachmentsChosen = Boolean.valueOf(ALLOW_ATTACHMENTS);
        }
        ALLOW_ATTACHMENTS = _attachmentsChosen.booleanValue() && allowed(me, "sunIMAllowFileTransfer");
        UserAccessControl.setPolicy(allowed(me, "sunIMAllowNewsManage"));
    }

    private static boolean allowed(CollaborationPrincipal me, String attr) {
        return !"deny".equalsIgnoreCase(me.getProperty(attr));
    }

    // ------------------------------------------------------------------ priority

    public static List getPriorityList() {
        Vector v = new Vector();
        for (int i = 0; i < PRIORITY_KEYS.length; i++) {
            v.addElement(managerBundle.getString(PRIORITY_KEYS[i]));
        }
        return v;
    }

    public static String getDefaultPriorityString() {
        return managerBundle.getString(PRIORITY_KEYS[DEFAULT_PRIORITY]);
    }

    /**
     * The priority of the combo entry; the default one for no selection.
     */
    public static int getPriorityValue(int comboIndex) {
        if (comboIndex < 0 || comboIndex >= PRIORITY_VALUES.length) {
            comboIndex = DEFAULT_PRIORITY;
        }
        return PRIORITY_VALUES[comboIndex];
    }

    public static void setSessionPriority(int priority) {
        _priority = priority;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The name with every character that can't stand in an address's local part replaced by
     * '_', e.g. "my room" gives "my_room".
     */
    public static String getValidDestinationName(String name) {
        StringBuffer buf = new StringBuffer(name.trim());
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (Character.isWhitespace(c) || "\"&'/:<>@".indexOf(c) >= 0) {
                buf.setCharAt(i, '_');
            }
        }
        return buf.toString();
    }

    public static Vector getVectorFromArray(Object[] a) {
        if (a == null) {
            return null;
        }
        return new Vector(Arrays.asList(a));
    }

    public static Vector getVectorFromEnumeration(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    /**
     * Saves the user's settings to the server (store) and tells the windows about them (notify).
     */
    public static void saveAllPropertiesToServer(boolean notify, boolean store) {
        if (store) {
            UserPropsManager.saveUserProperties(CurrentUserManager.getCurrentProfile(),
                CurrentUserManager.getCurrentUserProperties());
        }
        if (notify) {
            UserPropsManager.firePropertyChange();
        }
    }

    /**
     * Files the desktop can open; programs never.
     */
    public static boolean isFileLaunchable(String name) {
        return !_is_applet && name != null
            && com.meltatra.im.client.util.iIMUtility.isAppAttachment(name)
            && java.awt.Desktop.isDesktopSupported()
            && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN);
    }

    /**
     * Writes the content to a temporary file of that name and opens it.
     */
    public static void launchFile(String name, byte[] content) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "iim-" + System.currentTimeMillis());
        dir.mkdirs();
        File f = new File(dir, new File(name).getName());
        dir.deleteOnExit();
        f.deleteOnExit();
        if (!FileUtility.save(f, content)) {
            throw new Exception("Could not write " + f);
        }
        java.awt.Desktop.getDesktop().open(f);
    }

    /**
     * Opens the URL in the browser, or in the applet's browser window of that target.
     */
    public static void openLink(String url, String target) {
        try {
            if (_is_applet && _applet != null) {
                _applet.getAppletContext().showDocument(new URL(url), target);
            } else {
                JNILink.executeWinApp(url);
            }
        } catch (Exception e) {
            Out("openLink: " + e);
        }
    }

    // ------------------------------------------------------------------ session events

    private static class SessionHandler implements CollaborationSessionListener {
        private CollaborationSessionListener _l;

        SessionHandler(CollaborationSessionListener l) {
            _l = l;
        }

        public void onError(CollaborationException e) {
            Out("Session error: " + e);
            if (_l != null) {
                _l.onError(e);
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    iIM.connectionLost();
                }
            });
        }
    }

    private static class SecureSessionHandler extends SessionHandler implements SecureSessionListener {
        private SecureSessionListener _sl;

        SecureSessionHandler(SecureSessionListener l) {
            super(l);
            _sl = l;
        }

        public boolean onX509Certificate(X509Certificate[] chain) {
            return _sl.onX509Certificate(chain);
        }
    }

    /**
     * What the server sends unasked: messages (bean content types, else alerts), invitations,
     * moderated messages and presence. Handed to the windows on the event thread.
     */
    private static class IncomingHandler implements NotificationListener, ConferenceListener, PresenceListener {

        public void onMessage(final Message m) {
            MessengerAppContext ctx = MessengerAppContext.getAppContext();
            if (ctx != null && ctx.fireMessage(m)) {
                return;
            }
            if (!ALLOW_RECEIVE_ALERTS) {
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Topics.handleAlertMsg(m);
                    iIM.AddMsg(m);
                }
            });
        }

        public void onInvite(final Conference c, final InviteMessage m) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    iIM.receiveChatInvite(c, m);
                }
            });
        }

        /** A visitor's message for the moderator of a room. */
        public void onMessageAdded(Conference c, final Message m) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    iIM.handleModeratedChatMsg(m);
                }
            });
        }

        public void onUserJoined(Conference c, String uid) {
        }

        public void onUserLeft(Conference c, String uid) {
        }

        public void onPresence(String address, String status, String note) {
            BuddyListManager.setPresence(address, status);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    iIM.updateBuddyList(false);
                }
            });
        }

        public void onSubscribeRequest(String address) {
            BuddyListManager.addWatcher(address);
        }
    }
}
