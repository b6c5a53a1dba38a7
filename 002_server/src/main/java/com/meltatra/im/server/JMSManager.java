/*
 * Runs a standalone process that reads JMS provider and consumer settings from ServerConfig,
 * builds one JMSProvider per configured provider key, and attaches topic subscribers whose
 * listener factories are loaded by class name. main must call initialize before start, because
 * initialize fills the provider map and resolves the server host and port, domain, component JID,
 * password and session factory. Those values are later used by getNotificationService to open a
 * component session lazily under _lock. stop sets the shutdown flag, stops every provider and
 * wakes doWaitForExitStatus, and connectionClosed restarts a provider only while that flag is
 * unset.
 */
package com.meltatra.im.server;

import com.sun.im.service.ApplicationInfo;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.NotificationService;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.util.HostPort;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JIDFormatException;

public class JMSManager {
    /**
     * Setting keys are composed from these parts; for example, if "jms.providers" is "a,b", the
     * factory for "a" is read from "jms.provider.a.factory" and its broker from
     * "jms.provider.a.broker".
     */
    private static final String PARAM_CONSUMERS = "jms.consumers";
    private static final String PARAM_PROVIDERS = "jms.providers";
    private static final String PARAM_CONSUMER_PREFIX = "jms.consumer.";
    private static final String PARAM_PROVIDER_PREFIX = "jms.provider.";
    private static final String PARAM_BROKER_SUFFIX = ".broker";
    private static final String PARAM_FACTORY_SUFFIX = ".factory";
    private static final String PARAM_PROVIDER_SUFFIX = ".provider";
    private static final String PARAM_DESTINATION_SUFFIX = ".destination";
    private static final String PARAM_PARAMETER_SUFFIX = ".param";
    private static final String PARAM_TYPE_SUFFIX = ".type";

    /**
     * Keyed by the provider key from the "jms.providers" list and filled only in initialize; start
     * and stop walk its values.
     */
    private HashMap _providers = new HashMap(3);

    public static long RETRY_PERIOD = 30000;
    public static final String DEFAULT_AGENT_CALENDAR = "agent-calendar.";
    /**
     * Set only by stop; connectionClosed reads it to decide whether to restart a provider, and
     * doWaitForExitStatus reads it to decide whether to keep waiting.
     */
    private boolean _shutdown = false;
    private static JMSManager sm_instance;

    private String _serviceURL;
    private String _compJID;
    private String _password;
    private CollaborationSessionFactory _collabFac;
    private boolean _trustAllCerts;
    private NotificationService _notificationService;

    private HostPort _serverHostPort;
    private String _domainName;
    /**
     * Guards _notificationService, which getNotificationService creates and SessionHandler.onError
     * clears.
     */
    private Object _lock = new Object();

    /**
     * Replaced by the secure provider class in _initCollabFactory when iim_server.usesslport is
     * true.
     */
    private String _provider = "com.sun.im.service.xmpp.XMPPComponentSessionProvider";

    private static final String SERVER_USESSLPORT = "iim_server.usesslport";
    private static final String SERVER_PORT = "iim_server.port";
    private static final String SERVER_SSLPORT = "iim_server.sslport";
    private static final String SERVER_DOMAIN_NAME = "iim_server.domainname";

    private static final String CALENDAR_JID = "agent-calendar.jid";
    private static final String CALENDAR_PASSWORD = "agent-calendar.password";

    /**
     * These are passed to HostPort as the default ports for plain and SSL connections.
     */
    private static final int SERVER_DEFAULT_NORMAL_PORT = 9909;
    private static final int SERVER_DEFAULT_SSL_PORT = 9910;

    /**
     * Creates the factory through its no-arg constructor. Any failure, such as a missing or null
     * class name, a wrong type or a constructor error, is logged and returns null, and the caller
     * then skips adding a subscriber.
     */
    private static JMSMessageListenerFactory getMessageListenerFactory(
            String factoryClass, String topic, String param) {
        try {
            return ((JMSMessageListenerFactory) Class.forName(factoryClass)
                    .newInstance());
        } catch (Exception e) {
            Log.printStackTrace(e);
            return null;
        }
    }

    private JMSManager() {
    }

    public static void main(String[] args) {
        // "-c" takes the next argument as the config file. A trailing "-c" with no value prints
        // usage and exits, and other arguments are ignored.
        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("-c")) {
                if (i + 1 < args.length) {
                    ServerConfig.init(args[++i]);
                } else {
                    usage();
                }
            }
        }
        Log.init("agent-calendar");

        // Assigned before initialize runs, so getInstance already returns this object during
        // initialization.
        sm_instance = new JMSManager();

        try {
            // Any initialization error exits with status 1 before any provider is started.
            sm_instance.initialize();
        } catch (Exception e) {
            Log.fatal("Intialization failed");
            Log.printStackTrace(e);
            System.exit(1);
        }
        sm_instance.start();
    }

    private static void usage() {
        System.out.println("Usage: com.meltatra.im.server.JMSManager "
                + "[-c configfile]");
        System.exit(1);
    }

    public static JMSManager getInstance() {
        return sm_instance;
    }

    private void initialize() throws Exception {

        ServerConfig sc = ServerConfig.getServerConfig();

        String s = sc.getSetting(PARAM_PROVIDERS);
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            while (st.hasMoreTokens()) {
                String sKey = st.nextToken();
                String sFactory = sc.getSetting(PARAM_PROVIDER_PREFIX + sKey
                        + PARAM_FACTORY_SUFFIX, null);
                String sBroker = sc.getSetting(PARAM_PROVIDER_PREFIX + sKey
                        + PARAM_BROKER_SUFFIX, null);
                // A provider with no factory setting is skipped without a message; the broker may
                // be null.
                if (sFactory != null) {
                    JMSProvider p = new JMSProvider(sFactory, sBroker);
                    if (p != null) {
                        _providers.put(sKey, p);
                    }
                }
            }
            // The host and port must be resolved here, because _initServiceURL and
            // _initTrustAllCerts read them later.
            _initServerHostPort();
            s = sc.getSetting(PARAM_CONSUMERS);
            if (s != null) {
                st = new StringTokenizer(s, ",");
                while (st.hasMoreTokens()) {
                    String sKey = st.nextToken();

                    String sTopic = sc.getSetting(PARAM_CONSUMER_PREFIX + sKey
                            + PARAM_DESTINATION_SUFFIX);
                    String sParam = sc.getSetting(PARAM_CONSUMER_PREFIX + sKey
                            + PARAM_PARAMETER_SUFFIX);
                    String sFactory = sc.getSetting(PARAM_CONSUMER_PREFIX
                            + sKey + PARAM_FACTORY_SUFFIX);

                    // The factory is created even when the consumer names no provider, in which
                    // case it is not used.
                    JMSMessageListenerFactory mlf = getMessageListenerFactory(
                            sFactory, sTopic, sParam);

                    String sProvider = sc.getSetting(PARAM_CONSUMER_PREFIX
                            + sKey + PARAM_PROVIDER_SUFFIX, null);
                    // Only a consumer whose provider key is set and whose type is "topic" (in any
                    // case) gets a subscriber, and only if its factory loaded.
                    if (sProvider != null) {
                        JMSProvider p = (JMSProvider) _providers
                                .get(sProvider);

                        String sType = sc.getSetting(PARAM_CONSUMER_PREFIX
                                + sKey + PARAM_TYPE_SUFFIX);

                        if ("topic".equalsIgnoreCase(sType)) {
                            if (mlf != null) {
                                p.addSubscriber(sTopic, sParam, mlf);
                            }
                        }
                    }
                }
            } else {
                throw new Exception("No Consumers found");
            }
            // Order matters: the service URL needs _serverHostPort, and the default component JID
            // needs _domainName.
            _initServiceURL();
            _initDomainName();
            _initCompJID();
            _initPassword();
            _initCollabFactory();
            // Certificate trust is evaluated only for SSL; otherwise _trustAllCerts stays false.
            if (Boolean.valueOf(
                    ServerConfig.getServerConfig().getSetting(SERVER_USESSLPORT,
                    "false"))
                     .booleanValue()) {
                _initTrustAllCerts();
            }
        } else {
            throw new Exception("No Providers found");
        }
    }

    /**
     * Providers start in HashMap iteration order, which is unspecified.
     */
    public void start() {
        Iterator i = _providers.values().iterator();

        while (i.hasNext()) {
            JMSProvider p = (JMSProvider) i.next();
            p.start();
        }
    }

    public void stop() {
        // The flag is set before the providers stop, so connectionClosed calls made during
        // shutdown do not restart them; the notify then wakes doWaitForExitStatus.
        _shutdown = true;
        Iterator i = _providers.values().iterator();

        while (i.hasNext()) {
            JMSProvider p = (JMSProvider) i.next();
            p.stop();
        }
        synchronized (shutdownLock) {
            shutdownLock.notify();
        }
    }

    /**
     * The argument must be a JMSProvider. It is stopped first, then started again unless shutdown
     * has begun.
     */
    public void connectionClosed(Object o) {
        JMSProvider p = (JMSProvider) o;
        p.stop();
        if (!_shutdown) {
            p.start();
        }
    }

    /**
     * @return the server host and port
     */
    public HostPort getServerHostPort() {
        return _serverHostPort;
    }

    public String getServerDomainName() {
        return _domainName;
    }

    /**
     * On failure the field stays null and null is returned, so the next call tries again. After
     * SessionHandler.onError clears the field, the next call opens a new session.
     */
    public NotificationService getNotificationService() {
        synchronized (_lock) {
            if (_notificationService == null) {
                try {
                    CollaborationSession session = _collabFac.getSession(
                            _serviceURL, _compJID, _password,
                            new SessionHandler());
                    _notificationService = session.getNotificationService();
                    _notificationService.initialize(null);
                } catch (CollaborationException e) {
                    _notificationService = null;
                    Log
                            .error("Unable to obtain the Notification Service");
                    Log.printStackTrace(e);
                }
            }
            return _notificationService;
        }
    }

    private class SessionHandler implements SecureSessionListener {
        public void onError(CollaborationException e) {
            synchronized (_lock) {
                _notificationService = null;
            }
            Log.error("Error received on Collaboration Session");
            Log.printStackTrace(e);
        }

        /**
         * A server certificate chain is accepted only if _initTrustAllCerts found the server
         * address on a local interface.
         */
        public boolean onX509Certificate(X509Certificate[] xchain) {
            return _trustAllCerts;
        }
    }

    private void _initServiceURL() {
        _serviceURL = getServerHostPort().toString();
        Log.debug("ServiceURL : " + _serviceURL);
    }

    /**
     * For example, with no agent-calendar.jid setting and domain "example.com", the component JID
     * becomes "agent-calendar.example.com". A value that fails JID parsing falls back to the same
     * default.
     */
    private void _initCompJID() {
        _compJID = ServerConfig.getServerConfig().getSetting(CALENDAR_JID);
        if (_compJID == null) {
            _compJID = DEFAULT_AGENT_CALENDAR + getServerDomainName();
        } else {
            try {
                new JID(_compJID);
            } catch (JIDFormatException jfe) {
                Log.debug("compJID is not in a valid jid format: " + _compJID);
                _compJID = DEFAULT_AGENT_CALENDAR + getServerDomainName();
                Log.debug("Falling back to default compJID: " + _compJID);
            }
        }
        Log.debug("CompJID: " + _compJID);
    }

    private void _initPassword() {
        // The password defaults to an empty string when the setting is absent.
        _password = ServerConfig.getServerConfig().getSetting(
                CALENDAR_PASSWORD, "");
    }

    private void _initCollabFactory() throws Exception {
        if (Boolean.valueOf(
                ServerConfig.getServerConfig().getSetting(SERVER_USESSLPORT,
                "false"))
                 .booleanValue()) {
            _provider = "com.sun.im.service.xmpp.XMPPSecureComponentSessionProvider";
        }

        // The application info is set on the provider before any session is requested in
        // getNotificationService.
        _collabFac = new CollaborationSessionFactory(_provider);
        ApplicationInfo appinfo = new ApplicationInfo();
        appinfo.setCategory("component");
        appinfo.setType("generic");
        appinfo.setName("agent_handler");
        _collabFac.getCollaborationSessionProvider().setApplicationInfo(
                appinfo);

        Log.debug("CollabFactory : " + _provider);
    }

    /**
     * The SSL flag decides whether iim_server.sslport or iim_server.port is read, with 9910 or
     * 9909 as the default.
     */
    private void _initServerHostPort() {

        ServerConfig sc = ServerConfig.getServerConfig();
        if (Boolean.valueOf(
                sc.getSetting(SERVER_USESSLPORT, "false")).booleanValue()) {
            _serverHostPort = new HostPort(sc.getSetting(SERVER_SSLPORT),
                    SERVER_DEFAULT_SSL_PORT);
        } else {
            _serverHostPort = new HostPort(sc.getSetting(SERVER_PORT),
                    SERVER_DEFAULT_NORMAL_PORT);
        }
    }

    /**
     * Resolves the configured host to an IP address and compares it with every address on every
     * local interface. A match sets _trustAllCerts; the break exits only the inner loop, but the
     * flag stays true. A lookup failure propagates out of initialize and ends the process.
     */
    private void _initTrustAllCerts() throws Exception {
        String serverAddress = InetAddress.getByName(
                getServerHostPort().getHostName()).getHostAddress();
        Enumeration e = null;
        try {
            e = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            Log.warning("Unable to get all NetworkInterfaces");
        }
        if (e != null) {
            while (e.hasMoreElements()) {
                NetworkInterface nwi = (NetworkInterface) e.nextElement();
                for (Enumeration inetAddrs = nwi.getInetAddresses(); inetAddrs
                        .hasMoreElements();) {
                    InetAddress addr = (InetAddress) inetAddrs.nextElement();
                    if (addr.getHostAddress().equals(serverAddress)) {
                        _trustAllCerts = true;
                        break;
                    }
                }
            }
        }
        Log.debug("TrustAllCerts : " + _trustAllCerts);
    }

    /**
     * The domain comes from configuration first, then from the local host name, then from
     * "localhost" if the host name cannot be resolved.
     */
    private void _initDomainName() {
        _domainName = ServerConfig.getServerConfig().getSetting(
                SERVER_DOMAIN_NAME);
        if (_domainName == null) {
            try {
                _domainName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                _domainName = "localhost";
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Service control methods for stopping the JMS Manager
    // ----------------------------------------------------------------------------------------
    int SERVICE_CONTROL_STOP = 1;
    /**
     * These are service control codes; dispatchSCMEvent acts only on the stop code.
     */
    int SERVICE_CONTROL_PAUSE = 2;
    int SERVICE_CONTROL_CONTINUE = 3;
    Object shutdownLock = new Object();

    /**
     * Blocks until stop runs. _shutdown is checked again inside the lock, and stop's notify needs
     * that same lock, so a stop cannot slip in unseen between the check and the wait.
     * Interruptions are swallowed and the wait is repeated, and the method always returns 1.
     */
    public int doWaitForExitStatus() {

        while (!_shutdown) {
            try {
                synchronized (shutdownLock) {
                    if (!_shutdown) {
                        shutdownLock.wait();
                    }
                }
            } catch (Exception ex) {
            }
        }
        return 1;
    }

    /**
     * Pause and continue codes are accepted but have no effect.
     */
    public void dispatchSCMEvent(int i) {
        if (i == SERVICE_CONTROL_STOP) {
            stop();
        }
    }
}
