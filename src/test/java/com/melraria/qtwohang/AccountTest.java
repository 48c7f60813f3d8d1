/*
 * Robolectric tests of the account side of ProfileBridge, driven through Page, which sends
 * requests as the page script does and reads the replies that reach qtReply. Every Page talks to
 * the one local account server Page starts, so state on that server lasts across tests.
 * firstInstall registers a player, stores a recovery payload in recover and wipes the stored
 * identity, so recover and devices can act as a second install of the same player. The tests check
 * stored profile snapshots, the clipboard, started intents and the error codes handed back.
 */
package com.melraria.qtwohang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Connect payload for the first install; a later connect sends another name to show that the
     * stored identity wins.
     */
    private static final String ANA = "{\"name\":\"Ana\"}";
    /**
     * Recover payload set by firstInstall; a test must call firstInstall before reading it.
     */
    private String recover;

    /**
     * Removes and answers the next Intent the application started, or null when none is left, so
     * each call consumes one.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void connect() throws Exception {
        Page first = new Page();
        JSONObject registered = first.data("connect", ANA);
        assertTrue(registered.getString("mobile_id").matches("QT-[A-F0-9]{32}"));
        JSONObject stored = new JSONObject(first.profile.snapshot());
        assertEquals(registered.getString("player_id"), stored.getString("player_id"));
        assertEquals("Ana", stored.getString("name"));
        // The access token comes back from connect but must not be kept in the saved snapshot.
        assertFalse(stored.has("access_token"));
        // Destroying the activity without clearing preferences keeps the identity, so the next
        // connect logs in as the same player and keeps Ana, ignoring Other.
        first.controller.destroy();
        JSONObject later = new Page().data("connect", "{\"name\":\"Other\"}");
        assertEquals(registered.getString("player_id"), later.getString("player_id"));
        assertEquals("Ana", later.getString("name"));
    }

    @Test
    public void refreshAndRename() throws Exception {
        Page page = new Page();
        page.data("connect", ANA);
        assertEquals(1, page.data("refresh", "{}").getInt("row_version"));
        // Rename must send the current row_version: sending 1 turns it into 2, and the snapshot is
        // updated by rename itself, before any refresh.
        JSONObject renamed = page.data("rename", "{\"name\":\"Bora\",\"row_version\":1}");
        assertEquals("Bora", renamed.getString("name"));
        assertEquals(2, renamed.getInt("row_version"));
        assertEquals(2, new JSONObject(page.profile.snapshot()).getInt("row_version"));
        assertEquals("Bora", page.data("refresh", "{}").getString("name"));
        JSONObject saved = new JSONObject(page.profile.snapshot());
        assertEquals("Bora", saved.getString("name"));
        assertEquals(2, saved.getInt("row_version"));
        // Sending the stale 1 again, when the version is now 2, is refused.
        assertEquals("ROW_VERSION_CONFLICT", page.request("rename", "{\"name\":\"Cica\",\"row_version\":1}"));
    }

    @Test
    public void recoveryCode() throws Exception {
        Page page = new Page();
        page.data("connect", ANA);
        String code = page.data("recovery-code", "{}").getString("recovery_code");
        // copyRecoveryCode answers true after a code was fetched and puts that code on the
        // clipboard; after clearRecoveryCode it answers false.
        assertTrue(page.profile.copyRecoveryCode());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        page.profile.clearRecoveryCode();
        assertFalse(page.profile.copyRecoveryCode());
    }

    /** Registers a first install, keeps its recovery code in recover and uninstalls it; answers its profile. */
    private JSONObject firstInstall() throws Exception {
        Page first = new Page();
        JSONObject profile = first.data("connect", ANA);
        recover = "{\"recovery_code\":\"" + first.data("recovery-code", "{}").getString("recovery_code") + "\"}";
        Page.uninstall(first);
        return profile;
    }

    @Test
    public void recover() throws Exception {
        String player = firstInstall().getString("player_id");
        Page fresh = new Page();
        assertEquals(player, fresh.data("recover", recover).getString("player_id"));
        assertEquals(player, new JSONObject(fresh.profile.snapshot()).getString("player_id"));
        // An install that already holds an identity can't recover again.
        assertEquals("ALREADY_LINKED", fresh.request("recover", recover));
    }

    @Test
    public void devices() throws Exception {
        String firstDevice = firstInstall().getString("mobile_id");
        Page second = new Page();
        String secondDevice = second.data("recover", recover).getString("mobile_id");
        // Both the uninstalled first install and this one are linked to the same player.
        assertEquals(2, second.data("devices", "{}").getJSONArray("devices").length());
        // Revoking needs confirm set to true and answers the remaining list, here only the current
        // device.
        JSONArray left = second.data("revoke-device", "{\"device_id\":\"" + firstDevice + "\",\"confirm\":true}").getJSONArray("devices");
        assertEquals(1, left.length());
        assertEquals(secondDevice, left.getJSONObject(0).getString("device_id"));
    }

    @Test
    public void premium() throws Exception {
        Page page = new Page();
        // With no player yet, requestPremiumEmail refuses; after connect it starts a SENDTO mailto
        // intent, checked below.
        assertFalse(page.profile.requestPremiumEmail());
        page.data("connect", ANA);
        assertFalse(page.data("premium-status", "{}").getJSONObject("license").getBoolean("premium"));
        assertFalse(page.profile.premiumEntitled());
        // The server in stubs refuses every key, so premium stays off.
        assertEquals("INVALID_KEY", page.request("premium-activate", "{\"key\":\"ANY-KEY-1234\"}"));
        assertFalse(page.profile.premiumEntitled());
        assertTrue(page.profile.requestPremiumEmail());
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    @Test
    public void updateCheck() throws Exception {
        Page page = new Page();
        page.profile.checkUpdates("x1");
        // Page.replies fails on a reply to any other id, so a reply to the earlier x1 check
        // reaching the page would fail this test.
        page.profile.checkUpdates("u1");
        List<JSONObject> replies = page.replies("u1");
        assertEquals(1, replies.size());
        assertEquals("0.37-menu-notices", replies.get(0).getJSONObject("data").getString("latest_version"));
    }

    @Test
    public void links() {
        Page page = new Page();
        page.profile.openWebsite();
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        page.profile.openNoticeLink("https://localhost/notice");
        assertEquals("https://localhost/notice", started().getDataString());
        // Only the https link opens; the http link starts nothing, so started answers null.
        page.profile.openNoticeLink("http://localhost/notice");
        assertNull(started());
    }

    @Test
    public void requestRules() throws Exception {
        Page page = new Page();
        page.profile.request("8", "refresh", "{}");
        page.profile.request("9", "refresh", "{}");
        // The second request, sent while the first is still running, is answered BUSY.
        assertEquals("BUSY", Page.last(page.replies("9")).getString("error"));
        // Only connect registers a new install.
        assertEquals("INVALID_CREDENTIAL", Page.last(page.replies("8")).getString("error"));
        // An unknown action is refused; the connect payload below is 2059 characters (9 before the
        // name, 2048 of name, 2 after) and is refused too.
        assertEquals("INVALID_INPUT", page.request("launch", "{}"));
        assertEquals("INVALID_INPUT", page.request("connect", "{\"name\":\"" + "x".repeat(2048) + "\"}"));
    }
}
