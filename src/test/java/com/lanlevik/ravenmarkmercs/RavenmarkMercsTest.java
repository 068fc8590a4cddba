/*
 * Holds the static helpers that the other test classes share, plus one lifecycle test of
 * RavenmarkMercs. lastGameEvent reads the newest GameNative log line, which is the event name
 * followed by its values in brackets. newProcess resets the static state that would otherwise leak
 * between tests run in one JVM. The test walks an activity from create to destroy, checking rvmm,
 * both flags and the startedWith event along the way.
 */
package com.lanlevik.ravenmarkmercs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.Session;
import com.lanlevik.facebook.util.WHSFaceBookUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RavenmarkMercsTest {

    /** The last event the game's native side was told, read from its log. */
    public static String lastGameEvent() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(GameNative.TAG);
        // Returns null when GameNative has logged nothing yet; otherwise the last message, for
        // example "yourTurn [true]".
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    /** Clears what the process kept: the game, the Facebook session, its cached token and helper. */
    public static void newProcess() throws ReflectiveOperationException {
        RavenmarkMercs.rvmm = null;
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        // fbutil is private, so reflection is used to null it; the next sharedInstance call then
        // builds a new helper.
        Field helper = WHSFaceBookUtil.class.getDeclaredField("fbutil");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void lifecycle_tracksTheRunningGameAndHandsItTheNotificationExtras() throws Exception {
        newProcess();
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), RavenmarkMercs.class)
                .putExtra("matchID", 42).putExtra("isChat", 1);
        ActivityController<RavenmarkMercs> controller = Robolectric.buildActivity(RavenmarkMercs.class, opened).create();
        RavenmarkMercs game = controller.get();
        assertSame(game, RavenmarkMercs.rvmm);
        // After create alone the game is running but still counts as paused, since only onResume
        // clears mIsOnPause.
        assertTrue(game.mIsRunning && game.mIsOnPause);
        // Of the four extras only matchID 42 and isChat 1 were put, so requestID and isArena read
        // as 0.
        assertEquals("startedWith [42, 0, 1, 0]", lastGameEvent());
        assertTrue(Session.getActiveSession() != null); // made by WHSFaceBookUtil's helper

        controller.start().resume();
        assertFalse(game.mIsOnPause);
        controller.pause();
        assertTrue(game.mIsOnPause);
        controller.stop().destroy();
        assertFalse(game.mIsRunning);
        assertNull(RavenmarkMercs.rvmm);
    }
}
