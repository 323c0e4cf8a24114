// Stand-in for the Presage ad SDK (no ad network here): every ad asked for is not found, later on
// the main thread as the network's answer would be.
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.utils.IADHandler;

public class Presage {
    private static final Presage instance = new Presage();

    public static Presage getInstance() {
        return instance;
    }

    public void setContext(Context context) {}

    public void start() {}

    public void adToServe(String type, final IADHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                handler.onAdNotFound();
            }
        });
    }
}
