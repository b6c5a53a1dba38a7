/*
 * Runs the XMPP server process. main finds the configuration, starts logging, builds the single
 * NMS instance and registers a shutdown hook that calls stop. The constructor resolves the
 * directories, the domain name and the worker pool. start then brings up monitoring, realms,
 * single sign-on, the three packet dispatchers and the components before opening any port, so all
 * of them exist before a connection arrives. Much of the state is static and set by the
 * constructor, and other classes reach it through the static getters and get(). Remote server and
 * component sessions are registered in a shared table keyed by lower-case address.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.util.Worker;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;

/**
 * The server: `NMS -c <config file>`. It reads the configuration, sets up the worker, realms,
 * dispatchers and components, then opens the server/component port (iim_server.port), the
 * direct client port (iim_server.clientport, off unless set) and the multiplexor port
 * (iim_server.muxport), writes the pid file and runs until it is stopped.
 *
 * Keys read here: iim_server.domainname [local host name], iim.instancevardir [..],
 * iim_server.dbdir [<var>/db], iim.configdir [the config file's directory],
 * iim_server.propstore [file; ldap keeps user settings, rooms and news in LDAP],
 * iim_server.maxthreads [50], iim_server.monitor.enable [false], iim_server.useport [true],
 * iim.pidfile [xmppd.pid]. Relative directories are taken from the config file's directory.
 */
public class NMS {

    /**
     * Null until the constructor assigns it.
     */
    public static JSOImplementation jso;

    /**
     * Assigned first in the constructor, so NMS.get() returns this instance while construction and
     * start() are still running.
     */
    private static NMS _nms;
    private static String _name;
    private static JID _jid;
    private static String _configDir, _varDir, _dbDir;
    /**
     * 1 when iim_server.propstore is ldap in any case, 0 otherwise.
     */
    private static int _propStore = 0;
    private static long _idCounter = 0;
    /**
     * The start time in base 36 keeps ids from different runs apart, even though the counter
     * restarts at zero.
     */
    private static String _idPrefix = Long.toString(System.currentTimeMillis(), 36) + "-";
    /**
     * A Hashtable, so each registration and each lookup from different threads is synchronized.
     */
    private static Hashtable _remoteSessions = new Hashtable();

    private Worker _worker;
    private MonitorInterface _monitor;
    /**
     * Volatile, so isRunning sees the change that stop makes on another thread, such as the
     * shutdown hook's.
     */
    private volatile boolean _running = true;
    private List _listeners = new ArrayList();
    private File _pidFile;

    ClientPacketDispatcher clientDispatcher;
    S2SPacketDispatcher s2sDispatcher;
    ComponentPacketDispatcher componentDispatcher;

    public static void main(String[] args) {
        String config = ".." + File.separator + "config" + File.separator + "iim.conf";
        for (int i = 0; i < args.length; i++) {
            // -c takes the next argument as the config path; a trailing -c with no value is
            // ignored and the default path stays.
            if (args[i].equals("-c") && i + 1 < args.length) {
                config = args[++i];
            }
        }
        if (!new File(config).isFile()) {
            System.err.println("Cannot read configuration " + config);
            System.exit(1);
        }
        // The configuration must be loaded before Log.init, which reads the log level and
        // directories from it.
        ServerConfig.init(config);
        Log.init("xmppd");
        Log.notice("Loading configuration from " + config);
        try {
            final NMS nms = new NMS();
            // The hook runs stop when the JVM shuts down, including on a termination signal, so
            // listeners are closed and the pid file is deleted.
            Runtime.getRuntime().addShutdownHook(new Thread("nms-stop") {
                public void run() {
                    nms.stop();
                }
            });
            nms.start();
        } catch (Throwable t) {
            Log.printStackTrace(t);
            Log.fatal("Server failed to start: " + t);
            System.err.println("Server failed to start: " + t);
            // Exits with status 1 after any failure in construction or start, including a port
            // that cannot be bound.
            System.exit(1);
        }
    }

    private NMS() throws Exception {
        _nms = this;
        ServerConfig sc = ServerConfig.getServerConfig();
        _configDir = ServerConfig.resolve(sc.getSetting("iim.configdir", "."));
        _varDir = ServerConfig.resolve(sc.getSetting("iim.instancevardir", ".."));
        _dbDir = ServerConfig.resolve(sc.getSetting("iim_server.dbdir", _varDir + File.separator + "db"));
        new File(_dbDir).mkdirs();
        new File(_varDir, "log").mkdirs();
        _name = sc.getSetting("iim_server.domainname");
        if (_name == null || _name.length() == 0) {
            // Without a configured domain, the host's canonical name is used.
            _name = InetAddress.getLocalHost().getCanonicalHostName();
        }
        // All later uses of the domain and the server JID see the lower-case form.
        _name = _name.toLowerCase();
        _jid = new JID(_name);
        _propStore = "ldap".equalsIgnoreCase(sc.getSetting("iim_server.propstore", "file")) ? 1 : 0;
        // A non-numeric maxthreads throws NumberFormatException, which main reports as a start
        // failure.
        _worker = new Worker(Integer.parseInt(sc.getSetting("iim_server.maxthreads", "50")));
        jso = JSOImplementation.getInstance();
        Log.info("[NMS] domain=" + _name + " config=" + _configDir + " var=" + _varDir + " db=" + _dbDir);
    }

    private void start() throws Exception {
        ServerConfig sc = ServerConfig.getServerConfig();
        // A monitor that fails to load only turns monitoring off, and the server still starts.
        if (StringUtility.getBoolean(sc.getSetting("iim_server.monitor.enable", "false"), false)) {
            try {
                _monitor = new MonitorImpl(_varDir);
                _monitor.starting();
            } catch (Throwable t) {
                Log.printStackTrace(t);
                Log.warning("[NMS] monitoring is off: " + t);
                _monitor = null;
            }
        }
        // Realms and sign-on are set up before the dispatchers and components, and all of these
        // before any listener is opened.
        RealmManager.init();
        SSO.init();
        clientDispatcher = new ClientPacketDispatcher();
        s2sDispatcher = new S2SPacketDispatcher();
        componentDispatcher = new ComponentPacketDispatcher();
        XMPPComponent.init();

        if (StringUtility.getBoolean(sc.getSetting("iim_server.useport", "true"), true)) {
            NormalPortListener l = new NormalPortListener(new HostPort(sc.getSetting("iim_server.port", "5269"), 5269), this);
            _listeners.add(l);
            l.start();
            Log.notice("[NMS] server port " + l.logPrefix);
        }
        String clientPort = sc.getSetting("iim_server.clientport");
        if (clientPort != null && clientPort.length() > 0) {
            NormalPortListener l = new NormalPortListener(new HostPort(clientPort, 5222), this);
            // Marks this selector as serving clients rather than servers, then starts it with
            // begin(), unlike the server port listener, which is started with start().
            l.getNIOSelector()._isS2SPort = false;
            _listeners.add(l);
            l.getNIOSelector().begin();
            Log.notice("[NMS] client port " + l.logPrefix);
        }
        String muxPort = sc.getSetting("iim_server.muxport", "45222");
        // Setting iim_server.muxport to an empty value turns the multiplexor port off; without the
        // key it defaults to 45222.
        if (muxPort.length() > 0) {
            HostPort hp = new HostPort(muxPort, 45222);
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            // Address reuse lets a restart bind the port while old connections are still closing,
            // and up to 50 pending connections can queue.
            ss.bind(new InetSocketAddress(hp.getHost(), hp.getPort()), 50);
            _listeners.add(new NormalPortListener(ss, this));
            Log.notice("[NMS] multiplexor port " + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort());
        }

        // The pid file sits in the instance log directory, and stop removes it again.
        _pidFile = new File(new File(_varDir, "log"), sc.getSetting("iim.pidfile", "xmppd.pid"));
        FileWriter w = new FileWriter(_pidFile);
        // ProcessHandle requires Java 9 or later.
        w.write(Long.toString(ProcessHandle.current().pid()) + "\n");
        w.close();
        if (_monitor != null) _monitor.running();
        Log.notice("[NMS] server " + _name + " running");
    }

    synchronized void stop() {
        // The flag makes stop run only once when it is called both directly and from the shutdown
        // hook, and synchronization orders the two calls.
        if (!_running) return;
        _running = false;
        Log.notice("[NMS] server stopping");
        if (_monitor != null) _monitor.stopping();
        // A listener that fails to close is logged, and the remaining listeners still close.
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            try {
                ((NormalPortListener)i.next()).close();
            } catch (Exception e) {
                Log.printStackTrace(e);
            }
        }
        try {
            RealmManager.reset();
        } catch (Exception e) {
            Log.printStackTrace(e);
        }
        S2SSession.cleanup();
        if (_pidFile != null) _pidFile.delete();
        if (_monitor != null) _monitor.stopped();
        Log.notice("[NMS] server stopped");
        // The worker stops last, after the final log line.
        _worker.stop();
    }

    public static NMS get() {
        return _nms;
    }

    public static String getName() {
        return _name;
    }

    public static JID getJID() {
        return _jid;
    }

    public static synchronized String getUniqueID() {
        // Example: counter value 35 gives the prefix plus z, and 36 gives the prefix plus 10.
        // Synchronization keeps two threads from getting the same number.
        return _idPrefix + Long.toString(++_idCounter, 36);
    }

    public static String getConfigDir() {
        return _configDir;
    }

    public static String getDBDir() {
        return _dbDir;
    }

    public static String getInstanceVarDir() {
        return _varDir;
    }

    public static int getPropStore() {
        return _propStore;
    }

    /**
     * The server or component session for a JID, looked up by full JID, bare JID and domain;
     * null for the local domain.
     */
    public static RemoteSession getRemoteSession(JID jid) {
        // An address in the local domain always returns null, whatever the table holds.
        if (jid == null || _name.equalsIgnoreCase(jid.getDomain())) return null;
        RemoteSession rs = (RemoteSession)_remoteSessions.get(jid.toString().toLowerCase());
        if (rs == null) rs = (RemoteSession)_remoteSessions.get(jid.toBareJID().toString().toLowerCase());
        // Example: for a@remote/r the keys tried are a@remote/r, then a@remote, then remote. The
        // first hit wins, so a session registered for a full address takes precedence over its
        // domain's session.
        if (rs == null) rs = (RemoteSession)_remoteSessions.get(jid.getDomain().toLowerCase());
        return rs;
    }

    public static void addRemoteSession(String domain, RemoteSession rs) {
        Log.debug("[NMS] remote session for " + domain);
        _remoteSessions.put(domain.toLowerCase(), rs);
    }

    public static void addRemoteSession(JID jid, RemoteSession rs) {
        // Registered under the whole JID string, which getRemoteSession tries first.
        addRemoteSession(jid.toString(), rs);
    }

    public Worker getWorker() {
        return _worker;
    }

    public ClientPacketDispatcher getClientPacketDispatcher() {
        return clientDispatcher;
    }

    public MonitorInterface getMonitorInterface() {
        return _monitor;
    }

    public boolean isRunning() {
        return _running;
    }

    /**
     * Forwards a message by mail; pager style sends only the start of the text.
     */
    public void sendEmail(String subject, String body, BaseUser originator, String to, boolean pagerStyle, String lang) {
        if (to == null || to.length() == 0) return;
        if (body == null) body = "";
        if (subject == null) subject = "";
        // Pager style cuts a 200-character body to its first 140 characters; shorter bodies are
        // left whole.
        if (pagerStyle && body.length() > 140) {
            body = body.substring(0, 140);
        }
        // Without an originator, the sender address and display name are passed to Email.send as
        // null.
        String from = (originator != null) ? originator.getEmailAddress() : null;
        String display = (originator != null) ? originator.getDisplayName() : null;
        Email.send(from, display, to, subject, body, false, lang);
    }
}
