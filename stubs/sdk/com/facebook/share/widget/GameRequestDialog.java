// Stand-in for the Facebook game request dialog: sending logs the request and reports success with a new request id.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.concurrent.atomic.AtomicLong;

public class GameRequestDialog {
    private static final AtomicLong LAST_REQUEST_ID = new AtomicLong();

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        // No dialog opens: without a stored token it reports an error, otherwise success with ids
        // counting from 1 across this JVM.
        if (AccessToken.getCurrentAccessToken() == null) {
            callback.onError(new FacebookException("Not logged in"));
            return;
        }
        String requestId = String.valueOf(LAST_REQUEST_ID.incrementAndGet());
        Log.i("Facebook", "Game request " + requestId + " sent: " + content.getMessage());
        callback.onSuccess(new Result(requestId));
    }

    public static class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
