/*
 * Reads and replaces whole files in the app's private storage, converting between text and UTF-8
 * bytes. read collects the entire file in memory before decoding it.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the app's private files as UTF-8 text.
 */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /** Throws FileNotFoundException when there is no file of that name. */
    static String read(Context context, String filename) throws IOException {
        // Opened before the try, so a missing file throws before there is a stream to close.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoding once, after the whole file is collected, keeps multibyte characters intact when
        // they are split across two 8192-byte reads.
        return bytes.toString("UTF-8");
    }

    static void write(Context context, String filename, String text) throws IOException {
        // Private mode without append truncates any existing file of that name.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
