/*
 * Robolectric tests of the activity's setup and of ContentStorageBridge, which writes and reads a
 * JSON content envelope in the app's files directory. ShadowStatFs sets the space the bridge sees,
 * so a write can fail for lack of room, and the tests check which envelopes are refused and that a
 * failed write leaves nothing new stored.
 */
package com.melraria.qtwohang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A valid envelope: format 1 with a current object of schema 2; the non-ASCII word checks the
     * UTF-8 round trip.
     */
    private static final String ENVELOPE = "{\"format\":1,\"current\":{\"schema\":2,\"words\":[\"kuća\"]}}";

    @Test
    public void start() throws Exception {
        Page page = new Page();
        assertTrue(page.web.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.controller.get().getAssets().open("index.html"));
        assertNotNull(page.storage);
        assertNotNull(page.profile);
    }

    @Test
    public void saveContent() throws Exception {
        Page page = new Page();
        File files = page.controller.get().getFilesDir();
        ShadowStatFs.registerStats(files, 1000, 1000, 1000);
        assertEquals("ok", page.storage.write(ENVELOPE));
        assertEquals(ENVELOPE, new String(Files.readAllBytes(new File(files, "qt_content_v2.json").toPath()), "UTF-8"));
        assertEquals(ENVELOPE, page.storage.read());
        // 16 blocks are 65536 bytes: the envelope and its 64 KiB headroom don't fit.
        ShadowStatFs.registerStats(files, 1000, 16, 16);
        assertEquals("storage_space", page.storage.write(ENVELOPE));
        // A refused write leaves the earlier file in place.
        assertEquals(ENVELOPE, page.storage.read());
    }

    @Test
    public void envelopeRules() {
        Page page = new Page();
        ShadowStatFs.registerStats(page.controller.get().getFilesDir(), 1000, 1000, 1000);
        // A null envelope, a format other than 1, a schema other than 2 and a missing current are
        // all refused as storage_format.
        assertEquals("storage_format", page.storage.write(null));
        assertEquals("storage_format", page.storage.write("{\"format\":2,\"current\":{\"schema\":2}}"));
        assertEquals("storage_format", page.storage.write("{\"format\":1,\"current\":{\"schema\":1}}"));
        assertEquals("storage_format", page.storage.write("{\"format\":1}"));
        // Truncated JSON fails as storage_write instead, and with nothing written read gives an
        // empty string.
        assertEquals("storage_write", page.storage.write("{\"format\":1,"));
        assertEquals("", page.storage.read());
    }

    @Test
    public void loadContent() {
        Page page = new Page();
        assertEquals("", page.storage.read());
        ShadowStatFs.registerStats(page.controller.get().getFilesDir(), 100, 50, 40);
        // Available bytes are the available block count times 4096: 40 blocks give 163840.
        assertEquals(40L * 4096, page.storage.availableBytes());
    }
}
