package com.quavaren.push;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Provides access to a device instance id.
 * <p>
 * The id is a random UUID generated upon first access and stored in the app's internal storage.
 * <p>
 * Removing the instance id file can be done in order to regenerate a new instance ID.
 */
public final class InstanceId {
    private static volatile String identifier;

    /**
     * Lazily loads the id once per process with double-checked locking. The volatile field makes a
     * fully set value visible to other threads, and the class lock makes only one thread read or
     * write the file. Later calls return the cached value without locking. Throws IOException when
     * the file cannot be written or read.
     */
    public static String get(Context context) throws IOException {
        String result = identifier;
        if (result == null) {
            synchronized (InstanceId.class) {
                if (identifier == null) {
                    File installation = new File(context.getFilesDir(),
                                                 "com.quavaren.push.InstanceID");
                    if (!installation.exists()) writeInstallationFile(installation);
                    identifier = readInstallationFile(installation);
                    // An existing but empty file is overwritten with a fresh UUID and read again.
                    if (identifier == null || identifier.isEmpty()) {
                        writeInstallationFile(installation);
                        identifier = readInstallationFile(installation);
                    }
                }
                result = identifier;
            }
        }
        return result;
    }

    private static String readInstallationFile(File installation) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(installation, "r")) {
            // A file written by this class holds the 36-character UUID text, so its length fits in
            // an int.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return new String(bytes);
        }
    }

    /**
     * Truncates any existing file, so the previous id is replaced.
     */
    private static void writeInstallationFile(File installation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(installation)) {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        }
    }

    /**
     * This also stops instantiation through reflection.
     */
    private InstanceId() {
        throw new UnsupportedOperationException("Instantiation of this class is not allowed.");
    }
}
