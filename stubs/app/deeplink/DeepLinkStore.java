package app.deeplink;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;

import app.common.ReadyCallback;

/*
 * Stand-in for the outside deferred deep-link service (a link followed before the app was
 * installed, handed to the app at its first start). There is no service here: the deferred link
 * is loaded at once and brings no parameters. The parameters of a link that opened the app are
 * kept as the service keeps them.
 */

public class DeepLinkStore {
    private final Parameters parameters = new Parameters();
    private boolean deferredLinkLoaded;

    public Parameters getParameters() {
        return parameters;
    }

    public boolean isDeferredLinkLoaded() {
        return deferredLinkLoaded;
    }

    public void loadDeferredLink(Activity activity, ReadyCallback callback) {
        deferredLinkLoaded = true;
        if (callback != null) {
            callback.onReady();
        }
    }

    /**
     * The link's parameters by name: "ref" and those of its query.
     */
    public static class Parameters extends HashMap<String, String> {

        public void parseQuery(String query) {
            Uri uri = Uri.parse("?" + query);
            for (String name : uri.getQueryParameterNames()) {
                put(name, uri.getQueryParameter(name));
            }
        }

        public String getString(String name) {
            return get(name);
        }

        public boolean getBoolean(String name) {
            return Boolean.parseBoolean(get(name));
        }
    }
}
