/*
 * Writes a byte array to a file, turning any IOException into a false result. It also applies an
 * octal permission string to a file, falling back to java.io.File's owner-or-everyone flags where
 * the file system lacks POSIX permissions.
 */
package com.sun.im.service.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * File helpers.
 */
public final class FileUtility {

    private FileUtility() {
    }

    /** Writes content to f; false on failure. */
    public static boolean save(File f, byte[] content) {
        try {
            FileOutputStream os = new FileOutputStream(f);
            try {
                os.write(content);
            } finally {
                os.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sets the permissions of f from an octal mode such as "0700". */
    public static void setFilePermissions(File f, String octalMode) throws IOException {
        int mode = Integer.parseInt(octalMode, 8);
        try {
            PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
            Set perms = new HashSet();
            // The mask 0400 >> i picks the i-th of the nine rwx bits, in the same order as the
            // enum. For example, "0750" (488) grants OWNER_READ, OWNER_WRITE, OWNER_EXECUTE,
            // GROUP_READ and GROUP_EXECUTE.
            for (int i = 0; i < 9; i++) {
                if ((mode & (0400 >> i)) != 0) perms.add(all[i]);
            }
            Files.setPosixFilePermissions(f.toPath(), perms);
        } catch (UnsupportedOperationException e) {
            // The fallback can only mean owner alone or everyone. The flag is limited to the owner
            // when no group or other bit grants it.
            f.setReadable((mode & 0400) != 0, (mode & 044) == 0);
            f.setWritable((mode & 0200) != 0, (mode & 022) == 0);
            f.setExecutable((mode & 0100) != 0, (mode & 011) == 0);
        }
    }
}
