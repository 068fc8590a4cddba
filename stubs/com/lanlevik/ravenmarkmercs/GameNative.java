/*
 * Stand-in for the game's native side: the engine and the game code are not in this repository.
 * RavenmarkMercs hands it each event, and it logs each with its values.
 */
package com.lanlevik.ravenmarkmercs;

import android.util.Log;

import java.util.Arrays;

final class GameNative {

    static final String TAG = "GameNative";

    private GameNative() {
    }

    static void event(String name, Object... values) {
        Log.i(TAG, name + " " + Arrays.toString(values));
    }
}
