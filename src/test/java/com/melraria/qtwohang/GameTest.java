/*
 * Robolectric tests of the game side of ProfileBridge through Page against the account server in
 * stubs: a content download with progress replies, the picture check, install and commit whose
 * files the activity's interceptor then serves, and the play and daily-puzzle ticket calls. Each
 * test starts from connected, since these routes need a logged-in player. installPictures fetches
 * the picture list, installs each listed image and commits, after which play-start reports the
 * installed picture ids.
 */
package com.melraria.qtwohang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * A new Page whose install has registered a player named Ana.
     */
    private static Page connected() throws Exception {
        Page page = new Page();
        page.data("connect", "{\"name\":\"Ana\"}");
        return page;
    }

    /** Checks, installs and commits the stand-in's pictures. */
    private static void installPictures(Page page) throws Exception {
        JSONArray images = page.data("pictures", "{}").getJSONObject("pictures").getJSONArray("images");
        for (int index = 0; index < images.length(); index++)
            page.data("picture-install", "{\"id\":\"" + images.getJSONObject(index).getString("id") + "\"}");
        page.data("picture-commit", "{}");
    }

    @Test
    public void contentPackages() throws Exception {
        Page page = connected();
        // Version 0 lists every package newer than it; the test expects two, with core first.
        JSONArray packages = page.data("content-list", "{\"version\":0}").getJSONArray("packages");
        assertEquals("core", packages.getJSONObject(0).getString("package_id"));
        assertEquals(2, packages.length());
        // Room is registered on the cache directory before the download, as AppTest does for the
        // files directory.
        ShadowStatFs.registerStats(page.controller.get().getCacheDir(), 1000, 1000, 1000);
        // exchange keeps every reply: progress replies from received 0 up to the full size, then
        // one final reply carrying the payload.
        List<JSONObject> replies = page.exchange("content-download", "{\"package_id\":\"core\"}");
        long size = packages.getJSONObject(0).getLong("size_bytes");
        assertEquals(0, replies.get(0).getJSONObject("progress").getLong("received"));
        // replies.size() - 2 is the last progress reply, just before the final data reply.
        assertEquals(size, replies.get(replies.size() - 2).getJSONObject("progress").getLong("received"));
        assertEquals(new String(Files.readAllBytes(Path.of("stubs/content/core.json")), "UTF-8"),
                Page.last(replies).getJSONObject("data").getString("payload"));
    }

    @Test
    public void pictures() throws Exception {
        Page page = connected();
        // Installing before the pictures list was fetched is refused.
        assertEquals("PICTURE_CHECK_FIRST", page.request("picture-install", "{\"id\":\"PX-001\"}"));
        JSONArray images = page.data("pictures", "{}").getJSONObject("pictures").getJSONArray("images");
        page.data("picture-install", "{\"id\":\"PX-001\"}");
        // Commit needs every listed picture installed; with only PX-001 of the two it is refused.
        assertEquals("PICTURE_INCOMPLETE", page.request("picture-commit", "{}"));
        page.data("picture-install", "{\"id\":\"PX-002\"}");
        JSONObject catalog = page.data("picture-commit", "{}").getJSONObject("catalog");
        assertEquals(2, catalog.getJSONArray("images").length());
        // After commit, pictureCatalog answers the same catalog the commit returned.
        assertEquals(catalog.toString(), page.profile.pictureCatalog());
        WebViewClient client = shadowOf(page.web).getWebViewClient();
        // Pictures are served under their sha256 plus .webp; a request named by id instead gets a
        // response with null data.
        String served = "file:///android_asset/puzzle/" + images.getJSONObject(0).getString("sha256") + ".webp";
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/pictures/PX-001.webp")),
                client.shouldInterceptRequest(page.web, served).getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(page.web, "file:///android_asset/puzzle/PX-001.webp").getData());
    }

    @Test
    public void play() throws Exception {
        Page page = connected();
        installPictures(page);
        // The PX-999 sent is not kept: the ticket lists the two committed pictures.
        JSONObject ticket = page.data("play-start", "{\"mode\":\"classic\",\"picture_ids\":[\"PX-999\"]}").getJSONObject("ticket");
        assertEquals("[\"PX-001\",\"PX-002\"]", ticket.getJSONArray("picture_ids").toString());
        String id = "\"ticket_id\":\"" + ticket.getString("ticket_id") + "\"";
        // Each play-turn adds one turn to the held ticket.
        assertEquals(1, page.data("play-turn", "{" + id + ",\"letter\":\"A\"}").getJSONObject("ticket").getJSONArray("turns").length());
        // Only play-finish may send more than 2048 chars.
        JSONObject result = page.data("play-finish", "{" + id + ",\"score\":70,\"log\":\"" + "a".repeat(3000) + "\"}").getJSONObject("result");
        assertEquals(1, result.getInt("turns"));
        String player = result.getString("player_id");
        // The one account server lasts for the whole test JVM, so the leaders may hold results
        // from other tests; the loop only looks for this player with score 70.
        boolean listed = false;
        JSONArray leaders = page.data("play-leaders", "{}").getJSONArray("leaders");
        for (int index = 0; index < leaders.length(); index++)
            listed |= leaders.getJSONObject(index).getString("player_id").equals(player) && leaders.getJSONObject(index).getInt("score") == 70;
        assertTrue(listed);
        JSONObject insights = page.data("play-insights", "{}").getJSONObject("insights");
        assertEquals(1, insights.getInt("games"));
        assertEquals(70, insights.getInt("best_score"));
        String next = page.data("play-start", "{}").getJSONObject("ticket").getString("ticket_id");
        // play-release answers the id of the ticket it dropped.
        assertEquals(next, page.data("play-release", "{\"ticket_id\":\"" + next + "\"}").getString("released"));
        JSONObject status = page.data("play-status", "{}");
        assertFalse(status.getBoolean("premium"));
        // The released ticket isn't counted: only the finished game is.
        assertEquals(1, status.getJSONObject("progress").getInt("games"));
        assertFalse(page.profile.premiumEntitled());
    }

    @Test
    public void dailyPuzzle() throws Exception {
        Page page = connected();
        // Before today's daily finish, the status carries no result.
        assertFalse(page.data("play-daily-status", "{}").getJSONObject("daily").has("result"));
        String ticket = page.data("play-daily-start", "{}").getJSONObject("ticket").getString("ticket_id");
        // The finished daily result keeps the score sent, and the next status reports it.
        assertEquals(40, page.data("play-daily-finish", "{\"ticket_id\":\"" + ticket + "\",\"score\":40}").getJSONObject("result").getInt("score"));
        assertEquals(40, page.data("play-daily-status", "{}").getJSONObject("daily").getJSONObject("result").getInt("score"));
    }
}
