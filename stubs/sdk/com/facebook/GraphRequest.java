// Stand-in for the Facebook Graph API: "/me/friends" lists the other users that signed in through the stand-in.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /** Answers on the main thread. Paths other than "/me/friends" answer without a body. */
    public void executeAsync() {
        // The body is built when this is called, not when the callback runs, and an unknown path
        // gives a null body with no error, unlike the Graph API.
        final GraphResponse response = new GraphResponse("/me/friends".equals(graphPath) ? friends() : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response);
            }
        });
    }

    private JSONObject friends() {
        JSONArray data = new JSONArray();
        try {
            for (String userId : AccessToken.SIGNED_IN_USERS) {
                if (!userId.equals(accessToken.getUserId())) {
                    data.put(new JSONObject().put("id", userId));
                }
            }
            return new JSONObject().put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
