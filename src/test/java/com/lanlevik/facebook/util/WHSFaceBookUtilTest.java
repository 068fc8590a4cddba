/*
 * Tests WHSFaceBookUtil on a freshly built RavenmarkMercs, with the Facebook SDK's executor
 * replaced by one that counts each request and runs it at once, so network calls finish
 * synchronously. sessionOpenedWith opens an active session from a made-up token with chosen
 * permissions and the helper's callback, then idles the main looper so the callback's work runs.
 * nextFacebookLogin takes the next activity started for a result and asserts that it is Facebook's
 * LoginActivity. Together they check the login, extra-permission, logout and publish flows, what
 * the game is told, and that pendingAction survives recreation.
 */
package com.lanlevik.facebook.util;

import static com.lanlevik.ravenmarkmercs.RavenmarkMercsTest.lastGameEvent;
import static com.lanlevik.ravenmarkmercs.RavenmarkMercsTest.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.lanlevik.facebook.util.WHSFaceBookUtil.PendingAction;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class WHSFaceBookUtilTest {

    private ActivityController<RavenmarkMercs> controller;
    private RavenmarkMercs game;
    private WHSFaceBookUtil fb;
    private Executor sdkExecutor;
    /** Requests handed to Facebook; each runs at once and fails, as its servers can't be had. */
    private int requestsSent;

    @Before
    public void setUp() throws Exception {
        // newProcess must run before the activity is built, so that sharedInstance below starts
        // from a null fbutil and binds a new helper to this game.
        newProcess();
        controller = Robolectric.buildActivity(RavenmarkMercs.class).setup();
        game = controller.get();
        fb = WHSFaceBookUtil.sharedInstance(game);
        // The SDK's own executor is kept so tearDown can restore it; Settings is static, and the
        // counting executor would otherwise carry into other tests.
        sdkExecutor = Settings.getExecutor();
        Settings.setExecutor(request -> {
            requestsSent++;
            request.run();
        });
    }

    @After
    public void tearDown() {
        Settings.setExecutor(sdkExecutor);
    }

    /** Stands for a login that Facebook granted with these permissions (its servers can't be had). */
    private void sessionOpenedWith(String... permissions) {
        // The token expires an hour (3600000 ms) from now, so it is not already expired, and
        // fb.callback is passed so the helper reacts as it does to its own logins.
        Session.openActiveSessionWithAccessToken(game, AccessToken.createFromExistingAccessToken("test-token",
                new Date(System.currentTimeMillis() + 3600000), null, AccessTokenSource.TEST_USER,
                Arrays.asList(permissions)), fb.callback);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IntentForResult nextFacebookLogin() {
        IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }

    @Test
    public void login_startsFacebookLogin_andACancelShowsAnAlertAndTellsTheGame() {
        assertFalse(fb.facebookIsLoggedIn());
        fb.facebookStartLogin();
        idle();
        IntentForResult login = nextFacebookLogin();

        // The cancelled result is delivered to the activity, which passes it through
        // onActivityResult to the helper.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("facebookLoginFailure []", lastGameEvent());
        assertEquals(PendingAction.NONE, fb.pendingAction);
    }

    @Test
    public void login_asksForEmailWhenMissing_elseRequestsTheUser() {
        // Setting pendingAction directly puts the helper in the middle of a login without calling
        // facebookStartLogin.
        fb.pendingAction = PendingAction.LOGIN;
        sessionOpenedWith("public_profile");
        // With only public_profile granted, the helper starts another Facebook login to ask for
        // email, and LOGIN stays pending.
        nextFacebookLogin();
        assertEquals(PendingAction.LOGIN, fb.pendingAction);

        sessionOpenedWith("public_profile", "email");
        assertTrue(fb.facebookIsLoggedIn());
        // The user request goes to Facebook, which refuses or can't be reached: an alert, then failure.
        idle();
        assertEquals("facebookLoginFailure []", lastGameEvent());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logout_closesTheSessionAndTellsTheGame() {
        sessionOpenedWith("public_profile", "email");
        fb.facebookStartLogout();
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals("", Session.getActiveSession().getAccessToken());
        assertEquals("facebookLogout []", lastGameEvent());

        // After logout, a new login must start Facebook's LoginActivity again, and
        // nextFacebookLogin asserts this.
        fb.facebookStartLogin(); // logging in again shows Facebook's login
        shadowOf(game).receiveResult(nextFacebookLogin().intent, Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void publish_waitsForLogin_asksForPublishActions_thenPostsOnceGranted() {
        fb.facebookStartPublish("Victory", "http://example.org/win.png", "http://example.org", "Won in the arena");
        idle();
        assertEquals(PendingAction.POST_STATUS_UPDATE, fb.pendingAction);
        sessionOpenedWith("public_profile", "email"); // logged in: the post asks for publish_actions
        nextFacebookLogin();
        assertEquals(PendingAction.POST_STATUS_UPDATE, fb.pendingAction);
        assertEquals("Won in the arena", fb.description);

        // The count is taken after the first login, so the comparison below counts only the
        // request made once publish_actions is granted.
        int sent = requestsSent;
        // Reopening with publish_actions lets the waiting post go out: exactly one request is
        // sent, and pendingAction returns to NONE.
        sessionOpenedWith("public_profile", "email", "publish_actions"); // publish_actions granted
        assertEquals(PendingAction.NONE, fb.pendingAction);
        assertEquals(sent + 1, requestsSent);
    }

    @Test
    public void pendingAction_survivesTheActivityBeingRecreated() throws Exception {
        fb.pendingAction = PendingAction.POST_STATUS_UPDATE;
        Bundle saved = new Bundle();
        // State is saved before pause, so onSaveInstanceState hands the helper the bundle while
        // POST_STATUS_UPDATE is still pending.
        controller.saveInstanceState(saved).pause().stop().destroy();
        // Clearing fbutil and the session means the new activity's helper is built fresh, so the
        // value read below has to come from the bundle passed to create.
        newProcess();
        RavenmarkMercs again = Robolectric.buildActivity(RavenmarkMercs.class).create(saved).get();
        assertEquals(PendingAction.POST_STATUS_UPDATE, WHSFaceBookUtil.sharedInstance(again).pendingAction);
    }
}
