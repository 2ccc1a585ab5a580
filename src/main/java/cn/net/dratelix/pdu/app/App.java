/*
 * Lazily creates one App holding the Context from the first getInstance call; later calls ignore
 * their argument and return that instance.
 */
package cn.net.dratelix.pdu.app;

import android.content.Context;

public class App {
    private Context context;
    private static App instance = null;

    private App(Context context) {
        this.context = context;
    }

    public static App getInstance(Context context) {
        if (instance == null) {
            synchronized (App.class) {
                if (instance == null) {
                    instance = new App(context);
                }
            }
        }
        return instance;
    }

}
