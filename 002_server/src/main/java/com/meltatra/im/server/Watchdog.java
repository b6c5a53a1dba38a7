/*
 * Keeps the IM server, the multiplexor and, optionally, the calendar agent alive. It checks each
 * one every period and restarts it when a check fails. main reads the -c and -v arguments,
 * initialises ServerConfig and Log, and then calls loadConf to fill the static settings that every
 * later step reads. loadConf runs again at the top of each cycle, so configuration edits take
 * effect without restarting the watchdog. Each process is wrapped in a WatchdogComponent chosen by
 * what can be loaded at run time. The loop compares each component's recent failure count with the
 * retry limit to decide when to stop supervising and exit, which the log messages call failing
 * over.
 */
package com.meltatra.im.server;

import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringUtility;

import java.io.File;

public class Watchdog {
    /**
     * Only gates console output from myPrint; Log calls are written whatever its value. It is
     * turned on by the -v argument.
     */
    private static boolean _verbose = false; // verbose mode for debug, prints to console
    private static boolean _watchServer; // whether to watch the server
    private static boolean _watchMux; // whether to watch the multiplexor
    private static boolean _watchAgent; // whether to watch the agents
    // whether to watch the calendar agent
    private static boolean _watchCalBot = false;
    /**
     * When true, the server component is built with a HostPort and _serverHostPort is parsed. When
     * false, _serverHostPort stays null, so every use of it must be guarded by this flag.
     */
    private static boolean _useServerPort; // whether use server port to check process
    /**
     * The initial true is overwritten by loadConf from iim_server.monitor.enable. main clears it
     * again if the monitoring classes cannot be loaded or constructed.
     */
    private static boolean _useMFWK = true; // whether use JES Monitoring Framework
    private static boolean _useSSL = false; // whether use SSL or not
    /**
     * Held in milliseconds. loadConf replaces it with the configured value, read in seconds, times
     * 1000; for example "120" becomes 120000.
     */
    private static int period = 300000; // period value
                                        // default 5*60*1000=5 minutes
    private static String _configFile = ".." + File.separator + "config" + File.separator
            + "iim.conf";
    /**
     * The number of failed cycles, within a component's window of recent cycles, at or above which
     * the loop disables calendar agent watching or considers failing over.
     */
    private static int _maxRetries = 3;
    private static String _cwd; // current working dir
    /**
     * loadConf replaces this with the resolved iim.instancevardir plus a trailing separator. The
     * log directory and all pid and JMX file paths are built from it.
     */
    private static String _varDir = ".."; // server instance var directory
    private static String _logDir; // log directory
    private static String _serverPidFile; // server pid file
    // mux pid file
    private static String _muxPidFile =
            ".." + File.separator + "log" + File.separator + "mux.pid";
    // calendar agent pid file
    private static String _calBotPidFile =
            ".." + File.separator + "log" + File.separator + "calimbot.pid";
    /**
     * Passed only to the monitoring framework component, as its fourth constructor argument.
     */
    private static String _serverJmxPortFile;
    private static HostPort _muxHostPort;
    private static HostPort _serverHostPort = null;

    private static final String PERIOD = "iim_wd.period";
    private static final String MAX_RETRIES = "iim_wd.maxretries";

    // time to wait after restarting a component
    private static final int svrWaitAfterStart = 60000;
    /**
     * Both values are milliseconds. Before a fail-over decision the loop sleeps this long so a
     * freshly restarted component can come up, and the time slept is then deducted from the next
     * period.
     */
    private static final int muxWaitAfterStart = 30000;

    /***
     * get current working directory
     */
    public static String getCWD() {
        File f = new File(".");
        String cwd = f.getAbsolutePath();

        // File(".").getAbsolutePath() ends in the "." itself, so dropping the last character
        // leaves the directory with a trailing separator, e.g. "/a/b/." becomes "/a/b/".
        return cwd.substring(0, cwd.length() - 1);
    }

    private static void myPrint(boolean newLine, String stuffToPiout) {
        // Prints nothing unless -v was given; newLine chooses between println and print.
        if (_verbose) {
            if (newLine) {
                System.out.println(stuffToPiout);
            } else {
                System.out.print(stuffToPiout);
            }
        }
    }

    private static void myPrint(String stuffToPiout) {
        myPrint(true, stuffToPiout);
    }

    /***
     * load configuration
     */
    private static boolean loadConf() {
        // Returns false if anything throws before rv is set, including a non-numeric
        // iim_wd.maxretries value; that stops main at start-up and ends the loop on reload. An
        // exception after rv is set is only printed and true is still returned, leaving _useSSL or
        // _useMFWK at their previous values.
        boolean rv = false;

        try {
            ServerConfig sc = ServerConfig.getFreshServerConfig();
            // retrieve the period from the configuration file
            try {
                // A non-numeric value falls back to 300. That value, like the default string, is
                // in seconds and is scaled below.
                period = Integer.parseInt(sc.getSetting(PERIOD, "300"));
            } catch (Exception e) {
                Log.error("unable to parse watchdog period value from config file. Defaulting to 5 minutes");
                Log.printStackTrace(e);
                period = 300;
            }
            // seconds to milliseconds
            period = period * 1000;
            _watchServer =
                    StringUtility.getBoolean(sc.getSetting("iim_server.enable", "true"),
                            true);
            _watchMux =
                    StringUtility.getBoolean(sc.getSetting("iim_mux.enable", "true"),
                            true);
            _watchAgent =
                    StringUtility.getBoolean(sc.getSetting("iim_agent.enable",
                            "false"), false);
            // The calendar agent is only considered when agent watching is on.
            _watchCalBot = false;
            // The calendar agent setting is read only when agent watching is on; otherwise
            // _watchCalBot is forced back to false on every reload.
            if (_watchAgent) {
                _watchCalBot =
                        StringUtility.getBoolean(sc.getSetting(
                                "iim_agent.agent-calendar.enable", "false"), false);
            }

            // retrieve the max retries from the configuration file
            _maxRetries = Integer.parseInt(sc.getSetting(MAX_RETRIES, "3"));

            // server instance var dir
            _varDir = ServerConfig.resolve(sc.getSetting("iim.instancevardir", "..")) + File.separator;
            // log directory
            _logDir = _varDir + "log" + File.separator;
            // server pid file
            _serverPidFile =
                    _logDir
                            + sc.getSetting("iim.pidfile",
                                    "xmppd.pid");
            // mux pid file
            _muxPidFile = _logDir + "mux.pid";
            // calendar pid file
            _calBotPidFile = _logDir + "agent-calendar.pid";
            // server jmx file
            _serverJmxPortFile =
                    _logDir
                            + "xmppd.jmx";
            // The multiplexor host/port is always parsed, because main always creates the
            // multiplexor component. The server's host/port is parsed only when port checks are
            // enabled.
            _muxHostPort =
                    new HostPort(sc.getSetting("iim_mux.listenport", "5222"), 5222);
            _useServerPort =
                    StringUtility.getBoolean(sc.getSetting(
                            "iim_server.useport", "true"), true);
            if (_useServerPort) {
                _serverHostPort =
                        new HostPort(sc.getSetting("iim_server.port", "5269"), 5269);
            }
            // Set once all paths and ports are in place; the remaining steps only affect SSL,
            // logging and the monitoring flag.
            rv = true;

            // get whether use SSL or not
            _useSSL =
                    StringUtility.getBoolean(sc.getSetting("iim_mux.usessl", "off"), false);

            // logging debug message
            Log.info("Watchdog using [" + _configFile + "] as configuration file");
            Log.debug("watchdog main parameters: "
                    + "monitoring server?[" + _watchServer + "] "
                    + "monitoring multiplexor?[" + _watchMux + "] "
                    + "monitoring agent-calendar?[" + _watchCalBot + "] " + "period [" + period
                    + "] fail over after [" + _maxRetries + "] retries var dir [" + _varDir
                    + "] log dir[" + _logDir + "]");
            // _serverHostPort.toString() is reached only when _useServerPort is true, because
            // _serverHostPort is null otherwise.
            Log.debug("server main parameters:"
                    + (_useServerPort ? ("server hostport [" + _serverHostPort.toString()) : "")
                    + "] server jmx file [" + _serverJmxPortFile + "] " + "server pid file ["
                    + _serverPidFile + "]");
            Log.debug("multiplexor main parameters: " + "multiplexor hostport [" + _muxHostPort
                    + "] " + "SSL on?[" + _useSSL + "] " + "multiplexor pid file[" + _muxPidFile
                    + "]");
            Log.debug("agents main parameters: " + "calendar agent pid file [" + _calBotPidFile
                    + "]");

            // whether the monitoring framework is enabled
            _useMFWK = StringUtility.getBoolean(sc.getSetting("iim_server.monitor.enable"), false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /***
     * show usage
     */
    private static void usage() {
        // Prints only in verbose mode and does not stop start-up, so the default configuration
        // path stays in use.
        myPrint("Usage: config file must be specified");
    }

    public static void main(String[] args) {
        WatchdogComponent wdcServer;
        WatchdogComponent wdcMux;
        WatchdogComponent wdcCalBot;
        boolean serverRestarted;
        boolean muxRestarted;
        // Cleared either when a fail-over condition is met or when the configuration cannot be
        // reloaded; leaving the loop reaches System.exit(0).
        boolean keepLooping = true;
        _cwd = getCWD();
        try {
            // read in the parameters
            for (int i = 0; i < args.length; i++) {
                // The ++i consumes the next argument as the path. A trailing -c with nothing after
                // it prints usage and keeps the default path.
                if (args[i].equals("-c")) {
                    if (i + 1 < args.length) {
                        _configFile = args[++i];
                    } else {
                        usage();
                    }
                }
                // Matched case-insensitively, unlike -c, which must match exactly.
                if (args[i].equalsIgnoreCase("-v")) {
                    _verbose = true;

                }
            }

            // init a default server configuration instance
            ServerConfig.init(_configFile);
            // init log service
            Log.init("iim_wd");
            // logging debug message
            Log.notice("Loading configuration from " + _configFile);
            // loads configuration
            if (!loadConf()) {
                String msg = "Could not load configuration file";
                Log.fatal(msg);

                myPrint(msg);
                System.exit(0);
            }

            wdcServer = null;
            try {
                // Probes for the monitoring framework through the system class loader. If the
                // class is absent, the framework is not used whatever the configuration says.
                ClassLoader.getSystemClassLoader().loadClass("com.sun.mfwk.util.instrum.MfStatus");
            } catch (Exception e) {
                _useMFWK = false;
            }

            // Builds WatchdogComponentMFWK by name from four String arguments: config, pid file,
            // module label and JMX port file. Any exception, such as a missing class or
            // constructor, clears _useMFWK so that the block below builds a fallback.
            if (_useMFWK) {
                try {
                    Class javaLangString =
                            ClassLoader.getSystemClassLoader().loadClass("java.lang.String");
                    Class[] paramTypes = {javaLangString, javaLangString, javaLangString,
                            javaLangString};
                    Object[] params =
                            {_configFile, _serverPidFile, "server", _serverJmxPortFile};
                    wdcServer =
                            (WatchdogComponent) Class.forName(
                                    "com.meltatra.im.server.WatchdogComponentMFWK")
                                    .getDeclaredConstructor(paramTypes).newInstance(params);
                    Log.notice("JES Monitoring framework found");
                } catch (Exception e) {
                    _useMFWK = false;
                }
            }

            if (!_useMFWK) {
                Log.info("Not using Monitoring framework");
                try {
                    // With port checks enabled, builds WatchdogComponentJSO by name from three
                    // Strings and the server HostPort; otherwise the base component is used. A
                    // failure here returns from main without calling System.exit.
                    if (_useServerPort) {
                        Class javaLangString =
                                ClassLoader.getSystemClassLoader().loadClass("java.lang.String");
                        Class[] paramTypes =
                                {javaLangString, javaLangString, javaLangString,
                                        ClassLoader.getSystemClassLoader().loadClass(
                                                "com.sun.im.service.util.HostPort")};
                        Object[] params =
                                {_configFile, _serverPidFile, "server", _serverHostPort};
                        wdcServer =
                                (WatchdogComponent) Class.forName(
                                        "com.meltatra.im.server.WatchdogComponentJSO")
                                        .getDeclaredConstructor(paramTypes).newInstance(params);
                    } else {
                        // With the base class, check() reduces to reading the pid file and running
                        // ps on that pid.
                        wdcServer = new WatchdogComponent(_configFile, _serverPidFile, "server");
                    }
                } catch (Exception e) {
                    Log.error("Failed to start watchdog: " + e);
                    e.printStackTrace();
                    Log.printStackTrace(e);
                    return;
                }
            }

            // with or without SSL
            wdcMux =
                    new WatchdogComponentJSO(_useSSL, _configFile, _muxPidFile, "mux", _muxHostPort);
            // Always created, but consulted only when _watchCalBot is true.
            wdcCalBot = new WatchdogComponent(_configFile, _calBotPidFile, "calbot");
            serverRestarted = false;
            muxRestarted = false;
            // watchdog initial setup
            if (_watchServer) {
                // At start-up a failed check leads straight to restart without recording a cycle,
                // so the logged counts here are 0 failures in 0 cycles.
                if (!wdcServer.check()) {
                    wdcServer.restart();
                    serverRestarted = true;
                    // logging debug message
                    Log.info("Server started");
                    Log.info("Server failed " + wdcServer.getFailuresCount()
                            + " times in the last " + wdcServer.getNumberOfCycles()
                            + " cycles and max is set to " + _maxRetries);
                } else {
                    // logging debug message
                    Log.info("Server running and operational");
                }
            }

            if (_watchMux) {
                // The full multiplexor check runs only when the server is watched and was already
                // up. After a server restart, or when the server is not watched, only the
                // multiplexor process is checked.
                if (_watchServer && !serverRestarted) {
                    if (!wdcMux.check()) {
                        wdcMux.restart();
                        muxRestarted = true;
                    }
                } else {
                    if (!wdcMux.checkRunning()) {
                        wdcMux.restart();
                        muxRestarted = true;
                    }
                }
            }
            if (muxRestarted) {
                // logging debug message
                Log.info("Multiplexor started");
                Log.info("Multiplexor failed " + wdcMux.getFailuresCount() + " times in the last "
                        + wdcMux.getNumberOfCycles() + " cycles and max is set to " + _maxRetries);
            } else {
                // logging debug message
                Log.info("Multiplexor running and operational");
            }

            // watch the calendar agent
            if (_watchCalBot) {
                // Same start-up handling as the server: restart on a failed check, with no cycle
                // recorded.
                if (!wdcCalBot.check()) {
                    wdcCalBot.restart();
                    // logging debug message
                    Log.info("Agent-calendar started");
                    Log.info("Agent-calendar failed " + wdcCalBot.getFailuresCount()
                            + " times in the last " + wdcCalBot.getNumberOfCycles()
                            + " cycles and max is set to " + _maxRetries);
                } else {
                    Log.info("Agent-calendar running");
                }
            }

            // Once set, it stays true for the rest of the run; later configuration reloads do not
            // clear it.
            boolean calbotUnconfigured = false;
            // watch loop
            int compTimeWait = 0;
            while (keepLooping) {
                // compTimeWait holds time already slept for a fail-over wait in the previous cycle
                // and shortens this sleep. For example, with a 300000 ms period and a 60000 ms
                // server wait, the next sleep is 240000 ms. If the period is not longer than the
                // wait, the next cycle starts at once.
                if (period > compTimeWait) {
                    Log.debug("Will check again in " + (period - compTimeWait) + " ms");
                    try {
                        Thread.sleep(period - compTimeWait);
                    } catch (InterruptedException ie) {
                        // An interrupt only ends the sleep early; the cycle then proceeds as
                        // usual.
                        Log.warning(ie.toString());
                    }
                } else {
                    Log.debug("Will check again in 0 ms");
                }
                compTimeWait = 0;
                serverRestarted = false;
                muxRestarted = false;
                // The configuration is reloaded every cycle, so period, enable flags and retry
                // limit follow edits. If the reload fails, the loop stops.
                if (loadConf()) {
                    if (_watchServer) {
                        // watch() returns true only when a restart was attempted in this cycle.
                        if (wdcServer.watch()) {
                            // logging debug message
                            Log.info("Server restarted");
                            serverRestarted = true;
                        }
                    }
                    // Logged even when the server is not watched. wdcServer is never null here,
                    // because every path that fails to build it has already returned.
                    Log.debug("Server failed " + wdcServer.getFailuresCount()
                            + " times in the last " + wdcServer.getNumberOfCycles()
                            + " cycles and max is set to " + _maxRetries);

                    if (_watchMux) {
                        if (_watchServer) {
                            // The full multiplexor check is used only when the server was neither
                            // restarted this cycle nor shut down (its pid file gives no pid).
                            // Otherwise only the multiplexor process is checked.
                            if (!serverRestarted && !wdcServer.checkShutDown()) {
                                muxRestarted = wdcMux.watch();
                            } else {
                                muxRestarted = wdcMux.watchRunning();
                            }
                        } else {
                            muxRestarted = wdcMux.watchRunning();
                        }
                    }
                    if (muxRestarted) {
                        // logging debug message
                        Log.info("Multiplexor restarted");
                        myPrint("muliplexor restarted");
                    }
                    Log.debug("Multiplexor failed " + wdcMux.getFailuresCount()
                            + " times in the last " + wdcMux.getNumberOfCycles()
                            + " cycles and max is set to " + _maxRetries);
                    // watch the cal bot if enabled
                    if (_watchCalBot && !calbotUnconfigured) {
                        // The calendar agent's watch result is not used; only its failure count
                        // drives the decision below.
                        wdcCalBot.watch();
                        Log.debug("Agent:Calendar failed " + wdcCalBot.getFailuresCount()
                                + " times in the last " + wdcCalBot.getNumberOfCycles()
                                + " cycles and max is set to " + _maxRetries);
                        // For example, with a limit of 3 and the default window of 10 cycles, the
                        // third failed cycle within the last 10 stops calendar agent watching for
                        // the rest of the run.
                        if (wdcCalBot.getFailuresCount() >= _maxRetries) {
                            // max retries exeeded, not try again
                            calbotUnconfigured = true;
                            String msg =
                                    "Restarted Agent:Calendar " + _maxRetries + " times in "
                                            + wdcCalBot.getNumberOfCycles()
                                            + " cycles - Disabling Agent:Calendar watching";
                            System.out.println(msg);
                            Log.warning(msg);
                        }
                    }
                    if (serverRestarted) {
                        // Fail-over is considered only in a cycle that restarted the server and
                        // whose window count has reached the limit, e.g. 3 failed cycles among the
                        // last 10 with a limit of 3.
                        if (wdcServer.getFailuresCount() >= _maxRetries) {
                            // Fail over
                            if (svrWaitAfterStart > compTimeWait) {
                                try {
                                    Thread.sleep(svrWaitAfterStart - compTimeWait);
                                } catch (InterruptedException ie) {
                                    Log.warning(ie.toString());
                                }
                                compTimeWait = svrWaitAfterStart;
                            }
                            // fail over when the server just restart for failover often
                            if (!wdcServer.checkShutDown() && !wdcServer.check()) {
                                keepLooping = false;
                                String msg =
                                        "Failing over as watchdog restarted server "
                                                + wdcServer.getFailuresCount() + " times within "
                                                + wdcServer.getNumberOfCycles()
                                                + " cycles and latest restart attempt failed.";
                                // logging debug message
                                Log.error(msg);

                                myPrint(msg);
                            }
                        }
                    }
                    // The keepLooping guard skips the multiplexor decision when the server has
                    // already ended the loop.
                    if (muxRestarted && keepLooping) {
                        if (wdcMux.getFailuresCount() >= _maxRetries) {
                            // Fail over
                            if (muxWaitAfterStart > compTimeWait) {
                                try {
                                    Thread.sleep(muxWaitAfterStart - compTimeWait);
                                } catch (InterruptedException ie) {
                                    Log.warning(ie.toString());
                                }
                                compTimeWait = muxWaitAfterStart;
                            }
                            // fail over when the multiplexor just restart for failover often
                            if (!wdcMux.checkShutDown()) {
                                // Mirrors the choice made earlier: a full check only when the
                                // server is watched, has a pid and was last found operational;
                                // otherwise a process-only check.
                                if (_watchServer && !wdcServer.checkShutDown()
                                        && wdcServer.isOperational()) {
                                    if (!wdcMux.check())
                                        keepLooping = false;
                                } else {
                                    if (!wdcMux.checkRunning())
                                        keepLooping = false;
                                }
                            }
                            if (!keepLooping) {
                                String msg =
                                        "Failing over as watchdog restarted multiplexor "
                                                + wdcMux.getFailuresCount() + " times within "
                                                + wdcMux.getNumberOfCycles()
                                                + " cycles and latest restart attempt failed.";

                                // logging debug message
                                Log.error(msg);

                                myPrint(msg);
                            }
                        }
                    }
                } else {
                    // logging debug message
                    keepLooping = false;
                    // Ends the loop instead of continuing with stale settings.
                    String msg = "Could not reload configuration file";
                    Log.fatal(msg);

                    myPrint(msg);
                }
            }

        } catch (Exception e) {
            // Any unexpected exception exits with status 1; a normal end of the loop exits with 0
            // below.
            Log.printStackTrace(e);
            System.exit(1);
        }
        System.exit(0);
    }
}
