package com.melraria.qtwohang;

import android.content.Context;
import android.os.StatFs;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Stores the JavaScript content envelope in application-private storage.
 *
 * <p>The envelope arrives as a string, is validated and its encoded size
 * checked against free space, then written to disk through an atomic UTF-8
 * file transaction. Methods are synchronized, so a previous save finishes
 * before the next begins.</p>
 */
public final class ContentStorageBridge {
    private static final int IO_BUFFER = 8192;
    private static final long HEADROOM = 64L * 1024L;

    private final AtomicFile file;

    public ContentStorageBridge(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "qt_content_v2.json"));
    }

    /** Returns free bytes in the private-storage partition. */
    @JavascriptInterface
    public synchronized long availableBytes() {
        return new StatFs(file.getBaseFile().getParent()).getAvailableBytes();
    }

    /**
     * Reads the saved envelope. Empty means no save exists; an error token
     * starting with '!' means an existing save could not be read.
     */
    @JavascriptInterface
    public synchronized String read() {
        try (Reader reader = new InputStreamReader(file.openRead(), StandardCharsets.UTF_8)) {
            StringBuilder out = new StringBuilder();
            char[] buffer = new char[IO_BUFFER];
            int read;
            while ((read = reader.read(buffer)) != -1) out.append(buffer, 0, read);
            return out.toString();
        } catch (FileNotFoundException error) {
            File primary = file.getBaseFile();
            File backup = new File(primary.getPath() + ".bak");
            // A missing file and its .bak sibling mean no save exists, so the result is empty; if
            // either still exists, the save is reported as unreadable.
            return primary.exists() || backup.exists() ? "!storage_read" : "";
        } catch (OutOfMemoryError error) {
            // The whole file is held in memory, so a very large save can run out of memory here.
            return "!storage_memory";
        } catch (Exception error) {
            return "!storage_read";
        }
    }

    /** Encodes JavaScript's UTF-16 string directly as UTF-8 file bytes. */
    private static void encode(String value, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (int offset = 0; offset < value.length(); offset += IO_BUFFER)
            writer.write(value, offset, Math.min(IO_BUFFER, value.length() - offset));
        writer.flush();
    }

    /** Counts encoded bytes without retaining a document-sized buffer. */
    private static long encodedSize(String value) throws IOException {
        final long[] count = {0};
        encode(value, new OutputStream() {
            @Override public void write(int one) { count[0]++; }
            @Override public void write(byte[] bytes, int offset, int length) { count[0] += length; }
        });
        return count[0];
    }

    /** Accepts only the current envelope contract and leaves content opaque. */
    private static boolean validEnvelope(String value) throws IOException {
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            boolean format = false;
            boolean schema = false;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("format")) {
                    format = reader.nextInt() == 1;
                } else if (name.equals("current")) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        if (reader.nextName().equals("schema")) schema = reader.nextInt() == 2;
                        else reader.skipValue();
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Requires format 1, current.schema 2 and nothing after the object. For a repeated key
            // the last value decides. Malformed JSON throws here, so write reports storage_write,
            // not storage_format.
            return format && schema && reader.peek() == JsonToken.END_DOCUMENT;
        }
    }

    /** Streams the committed file once and compares it char-by-char with the given string. */
    private boolean verified(String value) throws IOException {
        int position = 0;
        try (Reader reader = new InputStreamReader(file.openRead(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[IO_BUFFER];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Stops before reading past the string when the file is longer than the value.
                if (position + read > value.length()) return false;
                for (int index = 0; index < read; index++) {
                    if (value.charAt(position + index) != buffer[index]) return false;
                }
                position += read;
            }
        }
        // A file shorter than the value fails here.
        return position == value.length();
    }

    /** Atomically commits a valid envelope and verifies the file read back. */
    @JavascriptInterface
    public synchronized String write(String value) {
        FileOutputStream out = null;
        try {
            if (value == null || !validEnvelope(value)) return "storage_format";
            // This counts UTF-8 bytes, not chars: "é" is one char but two bytes.
            long requestedBytes = encodedSize(value);
            // The free space must cover the UTF-8 size plus 64 KiB. For example, a 1,000,000-byte
            // envelope needs at least 1,065,536 free bytes.
            if (availableBytes() < requestedBytes + HEADROOM) return "storage_space";
            out = file.startWrite();
            encode(value, out);
            // Forces the bytes to the device before finishWrite commits the file.
            out.getFD().sync();
            file.finishWrite(out);
            // The stream is already committed, so clearing it keeps the catch blocks from calling
            // failWrite on it.
            out = null;
            // Verification runs after the commit, so a storage_verify result leaves the new file
            // in place.
            return verified(value) ? "ok" : "storage_verify";
        } catch (OutOfMemoryError error) {
            // Discards the partial file, so the previous save stays intact.
            if (out != null) file.failWrite(out);
            return "storage_memory";
        } catch (Exception error) {
            if (out != null) file.failWrite(out);
            return "storage_write";
        }
    }
}
