package com.lanlevik.ravenmarkmercs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RavenmarkMercsTest {

    @Test
    public void lifecycle_tracksTheRunningGameAndHandsItTheNotificationExtras() {
        GameEvents.reset();
        Intent opened = new Intent(RuntimeEnvironment.getApplication(), RavenmarkMercs.class)
                .putExtra("matchID", 42).putExtra("isChat", 1);
        ActivityController<RavenmarkMercs> controller = Robolectric.buildActivity(RavenmarkMercs.class, opened).create();
        RavenmarkMercs game = controller.get();
        assertSame(game, RavenmarkMercs.rvmm);
        assertTrue(game.mIsRunning && game.mIsOnPause);
        assertEquals("startedWith [42, 0, 1, 0]", GameEvents.last());
        assertTrue(Session.getActiveSession() != null); // WHSFaceBookUtil's helper made it

        controller.start().resume();
        assertFalse(game.mIsOnPause);
        controller.pause();
        assertTrue(game.mIsOnPause);
        controller.stop().destroy();
        assertFalse(game.mIsRunning);
        assertNull(RavenmarkMercs.rvmm);
    }
}
