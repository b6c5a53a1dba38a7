/*
 * Holds the server settings loaded from a properties file, with one shared instance behind
 * synchronized static accessors. init sets the file path and loads it at once. getServerConfig
 * loads the current path only the first time it is called, and getFreshServerConfig replaces the
 * shared instance on each call. resolve places relative paths beside whichever config file is
 * current.
 */
package com.meltatra.im.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server configuration: a properties file of "key=value" lines (iim.conf).
 */
public class ServerConfig {

    /**
     * Without init the default is ../config/iim.conf, taken relative to the working directory.
     */
    private static String _file = ".." + java.io.File.separator + "config" + java.io.File.separator + "iim.conf";
    private static ServerConfig _config;

    private Properties _props = new Properties();

    private ServerConfig(String file) {
        try {
            InputStream is = new FileInputStream(file);
            try {
                _props.load(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any read or parse failure, including a missing file, comes out as
            // IllegalArgumentException, so callers see one exception type.
            throw new IllegalArgumentException("Cannot read configuration " + file + ": " + e);
        }
    }

    public static synchronized void init(String file) {
        _file = file;
        _config = new ServerConfig(file);
    }

    public static synchronized ServerConfig getServerConfig() {
        if (_config == null) {
            _config = new ServerConfig(_file);
        }
        return _config;
    }

    /**
     * Reads the file again on every call.
     */
    public static synchronized ServerConfig getFreshServerConfig() {
        _config = new ServerConfig(_file);
        return _config;
    }

    /**
     * A relative path is taken from the config file's directory.
     */
    static String resolve(String path) {
        File f = new File(path);
        // With the default file, "logs" resolves to the canonical form of ../config/logs. If
        // canonicalisation fails, the absolute path is returned instead.
        if (!f.isAbsolute()) f = new File(new File(_file).getAbsoluteFile().getParentFile(), path);
        try {
            return f.getCanonicalPath();
        } catch (Exception e) {
            return f.getAbsolutePath();
        }
    }

    public String getSetting(String key) {
        String v = _props.getProperty(key);
        // Values are trimmed. A key that is present but blank gives "", not null, so the default
        // in the two-argument form applies only to keys that are missing.
        return (v == null) ? null : v.trim();
    }

    public String getSetting(String key, String def) {
        String v = getSetting(key);
        return (v == null) ? def : v;
    }
}
