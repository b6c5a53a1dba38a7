/*
 * Reports the OS, Java version, user and directories from system properties. The OS tests match
 * the name read once at class load, by prefix or exactly. It also offers a write-then-rename pair
 * for replacing a file: getTempFile creates the temporary file in the target's own directory, so
 * that renameTempFile moves it within a single directory.
 */
package com.sun.im.service.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Answers questions about the platform the program runs on.
 */
public final class PlatformUtil {

    /**
     * An absent property gives "", so the tests below return false instead of throwing.
     */
    private static final String OS = System.getProperty("os.name", "");
    private static final String JAVA = System.getProperty("java.version", "");

    private PlatformUtil() {
    }

    public static String getJavaVersion() {
        return JAVA;
    }

    public static String getOSName() {
        return OS;
    }

    public static String getNoSpaceOSName() {
        // For example, "Mac OS X" becomes "MacOSX".
        return OS.replaceAll("\\s", "");
    }

    public static String getOSArch() {
        return System.getProperty("os.arch", "");
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String getHomeDir() {
        return System.getProperty("user.home");
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public static boolean isWin() {
        return OS.startsWith("Windows");
    }

    public static boolean is95() {
        return OS.equals("Windows 95");
    }

    public static boolean is98() {
        return OS.equals("Windows 98");
    }

    public static boolean isOS2() {
        return OS.startsWith("OS/2");
    }

    public static boolean isMac() {
        return OS.startsWith("Mac");
    }

    public static boolean isSun() {
        return OS.equals("SunOS") || OS.equals("Solaris");
    }

    public static boolean isLinux() {
        return OS.startsWith("Linux");
    }

    public static boolean isUnix() {
        // Any platform with '/' as separator counts as Unix, unless its OS name starts with "Mac".
        return File.separatorChar == '/' && !isMac();
    }

    public static boolean isJava2() {
        return true;
    }

    public static boolean isJDK1_3() {
        return JAVA.startsWith("1.3");
    }

    public static boolean isJDK1_4() {
        return JAVA.startsWith("1.4");
    }

    /** Old Windows needed its socket library loaded first; nothing to do elsewhere. */
    public static void loadWinSock() {
    }

    /** A new file beside target, to be written and then renamed over it. */
    public static File getTempFile(File target) throws IOException {
        // The target's directory is created if it is missing. The temporary name looks like
        // ".name." followed by random digits and ".tmp".
        File dir = target.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        return File.createTempFile("." + target.getName() + ".", ".tmp", dir);
    }

    /** Replaces target by tmp; false on failure. */
    public static boolean renameTempFile(File tmp, File target) {
        try {
            // ATOMIC_MOVE makes the replacement all or nothing. If the move cannot be done
            // atomically, Files.move throws, false is returned, and tmp is left in place.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                       StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
