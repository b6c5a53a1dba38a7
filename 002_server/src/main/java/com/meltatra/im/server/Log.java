package com.meltatra.im.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one program, written to <iim.instancevardir>/log/<name>.log (relative to the config file) (stderr until init or
 * when the file cannot be opened). iim.loglevel (DEBUG, INFO, NOTICE, WARNING, ERROR, FATAL; default
 * INFO) sets the least level written; iim.log.snoop=true also logs raw channel data.
 */
public class Log {

    private static final String[] LEVELS = { "DEBUG", "XFER", "INFO", "NOTICE", "WARNING", "ERROR", "FATAL" };
    private static final int DEBUG = 0, XFER = 1, INFO = 2, NOTICE = 3, WARNING = 4, ERROR = 5, FATAL = 6;

    private static int _level = INFO;
    private static boolean _snoop = false;
    private static PrintStream _out = System.err;
    private static String _name = "";
    private static SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    public static synchronized void init(String logName) {
        _name = logName;
        ServerConfig sc = ServerConfig.getServerConfig();
        String level = sc.getSetting("iim.loglevel", "INFO").toUpperCase();
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equals(level)) _level = i;
        }
        _snoop = "true".equalsIgnoreCase(sc.getSetting("iim.log.snoop", "false"));
        File dir = new File(ServerConfig.resolve(sc.getSetting("iim.instancevardir", "..")), "log");
        try {
            dir.mkdirs();
            _out = new PrintStream(new FileOutputStream(new File(dir, logName + ".log"), true), true, "UTF-8");
        } catch (Exception e) {
            System.err.println("Cannot open log in " + dir + ": " + e);
        }
    }

    public static boolean snoop() {
        return _snoop && _level == DEBUG;
    }

    private static void log(int level, String msg) {
        if (level < _level) return;
        synchronized (Log.class) {
            _out.println(_df.format(new Date()) + " " + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + msg);
        }
    }

    public static void debug(String msg) { log(DEBUG, msg); }
    public static void xfer(String msg) { log(XFER, msg); }
    public static void info(String msg) { log(INFO, msg); }
    public static void notice(String msg) { log(NOTICE, msg); }
    public static void warning(String msg) { log(WARNING, msg); }
    public static void error(String msg) { log(ERROR, msg); }
    public static void fatal(String msg) { log(FATAL, msg); }

    /**
     * Stack traces are logged at info level; the callers log the error itself.
     */
    public static void printStackTrace(Throwable t) {
        if (_level > INFO) return;
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(INFO, sw.toString());
    }
}
