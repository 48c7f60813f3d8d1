package com.melraria.qtwohang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubs.AccountServer;

/** MainActivity as its page script sees it: the registered bridges and the replies that reach qtReply. */
final class Page {
    static {
        try {
            System.setProperty("qtwohang.base", "https://localhost:" + AccountServer.start(0).port() + "/index.php?route=");
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final WebView web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    final ContentStorageBridge storage = (ContentStorageBridge) shadowOf(web).getJavascriptInterface("ContentStorageBridge");
    final ProfileBridge profile = (ProfileBridge) shadowOf(web).getJavascriptInterface("ProfileBridge");
    private String seen;
    private int next;

    /** A new install: the next Page starts with no identity or profile. */
    static void uninstall(Page page) {
        page.controller.destroy();
        RuntimeEnvironment.getApplication().getSharedPreferences("qt_online_identity_v1", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Sends a request as the page does and answers its final reply's data, or its error code. */
    Object request(String action, String payload) throws Exception {
        JSONObject reply = last(exchange(action, payload));
        return reply.getBoolean("ok") ? reply.getJSONObject("data") : reply.getString("error");
    }

    /** Sends a request as the page does and answers every reply to it. */
    List<JSONObject> exchange(String action, String payload) throws Exception {
        String id = String.valueOf(++next);
        // The worker frees the bridge just after its reply, so a request sent at once may meet BUSY.
        for (int tries = 0; ; tries++) {
            profile.request(id, action, payload);
            List<JSONObject> replies = replies(id);
            if (tries == 50 || !"BUSY".equals(last(replies).optString("error"))) return replies;
            Thread.sleep(10);
        }
    }

    JSONObject data(String action, String payload) throws Exception {
        Object answer = request(action, payload);
        assertTrue(action + ": " + answer, answer instanceof JSONObject);
        return (JSONObject) answer;
    }

    static JSONObject last(List<JSONObject> replies) {
        return replies.get(replies.size() - 1);
    }

    /** Runs the main looper until the final reply to the id; any reply to another id fails. */
    List<JSONObject> replies(String id) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            String script = shadowOf(web).getLastEvaluatedJavascript();
            if (script != null && script != seen) {
                seen = script;
                assertTrue(script, script.startsWith("qtReply(\"" + id + "\","));
                JSONObject reply = new JSONObject(script.substring(script.indexOf(',') + 1, script.length() - 1));
                out.add(reply);
                if (!reply.has("progress")) return out;
            } else if (looper.isIdle()) {
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
        }
        throw new AssertionError("no reply to " + id);
    }
}
