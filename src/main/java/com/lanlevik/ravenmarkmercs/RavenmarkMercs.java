/*
 * Runs the game screen and relays what happens to it to GameNative. On create it records itself in
 * the static rvmm and sends a startedWith event built from the launching intent's int extras. The
 * callFor methods turn push messages into events, and the static notify methods do the same for
 * Facebook login results. Each lifecycle callback first calls super, updates the two flags, then
 * forwards to the shared WHSFaceBookUtil instance, so that helper sees create, save, result,
 * resume, pause and destroy in step with the activity.
 */
package com.lanlevik.ravenmarkmercs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevik.facebook.util.WHSFaceBookUtil;

/**
 * The game activity. It hands the game's native side the events of push messages and Facebook,
 * and forwards its lifecycle to WHSFaceBookUtil.
 */
public class RavenmarkMercs extends Activity {

    /** The running game, or null when none is. */
    public static RavenmarkMercs rvmm;
    /**
     * Set in onCreate and cleared in onDestroy, so it is true only between those two callbacks.
     */
    public boolean mIsRunning;
    /**
     * Starts true so that an activity which is created but not yet resumed counts as paused; only
     * onResume clears it, and onPause sets it again.
     */
    public boolean mIsOnPause = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rvmm = this;
        mIsRunning = true;
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnCreate(savedInstanceState);

        // The extras of the notification the game was opened from, all 0 otherwise.
        Intent intent = getIntent();
        // For example, extras matchID 42 and isChat 1 send the event startedWith [42, 0, 1, 0],
        // with requestID and isArena taking the default.
        GameNative.event("startedWith", intent.getIntExtra("matchID", 0), intent.getIntExtra("requestID", 0),
                intent.getIntExtra("isChat", 0), intent.getIntExtra("isArena", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsOnPause = false;
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsOnPause = true;
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsRunning = false;
        WHSFaceBookUtil.sharedInstance(this).facebookUtilOnDestroy();
        // Clears rvmm only if it still points here, so destroying an older instance after a newer
        // one was created does not drop the newer game.
        if (rvmm == this) {
            rvmm = null;
        }
    }

    public void callForYouGotChatNotification(int matchID) {
        GameNative.event("youGotChat", matchID);
    }

    public void callForYourTurnNotification(boolean soundHandled) {
        GameNative.event("yourTurn", soundHandled);
    }

    public void callForYouGotChallengedNotification(boolean soundHandled) {
        GameNative.event("youGotChallenged", soundHandled);
    }

    public static void notifyOfFacebookLoginSuccess(String userId, String userName, String accessToken,
            String expirationDate) {
        GameNative.event("facebookLoginSuccess", userId, userName, accessToken, expirationDate);
    }

    public static void notifyOfFacebookLoginFailure() {
        GameNative.event("facebookLoginFailure");
    }

    public static void notifyOfFacebookLogout() {
        GameNative.event("facebookLogout");
    }
}
