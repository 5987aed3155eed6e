/*
 * Stand-in for the host engine's call context (the engine can't be had here):
 * the arguments of one JS call to a module method, and the JS callback that answers it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    /** The JS callback, as whoever made the context hands it in. */
    public interface Callback {
        void onResult(JSONObject ret);
    }

    private final JSONObject mArgs;
    private Callback mCallback;

    public UZModuleContext(JSONObject args, Callback callback) {
        mArgs = args;
        mCallback = callback;
    }

    public String optString(String name) {
        return mArgs.optString(name);
    }

    /** Hands ret on to the callback; with delete, the callback is gone after this answer. */
    public void success(JSONObject ret, boolean delete) {
        if (mCallback != null) {
            mCallback.onResult(ret);
        }
        if (delete) {
            mCallback = null;
        }
    }
}
