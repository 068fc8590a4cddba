package com.lanlevik.ravenmarkmercs;

import com.lanlevik.facebook.util.WHSFaceBookUtil;
import com.facebook.Session;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

/** What the game's native side was told, read from its log; and a clean process for each test. */
public final class GameEvents {

    private GameEvents() {
    }

    public static String last() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(GameNative.TAG);
        return items.isEmpty() ? null : items.get(items.size() - 1).msg;
    }

    /** Clears what the process kept: the game, the Facebook session, its cached token and helper. */
    public static void reset() {
        RavenmarkMercs.rvmm = null;
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        try {
            Field helper = WHSFaceBookUtil.class.getDeclaredField("fbutil");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
