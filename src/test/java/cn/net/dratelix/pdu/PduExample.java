/*
 * Runs one command text through Pdu.cmd on a Robolectric Activity after Pdu.init. It then reports
 * the first effect it can find: a started Activity, otherwise a sent broadcast, otherwise whether
 * the Activity finished.
 */
package cn.net.dratelix.pdu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The host app's part: sets the module up and runs one command text, given as -Dcmd=...
 * (openUnit://home?id=1 by default), then prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class PduExample {

    @Test
    public void run() {
        String instruct = System.getProperty("cmd", "openUnit://home?id=1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init has to run before cmd.run, and it fills the Config fields printed below.
        Pdu.init(activity, "1.0", activity.getFilesDir().getPath());
        System.out.println("enabled: " + Config.enable);
        System.out.println("client code: " + Config.clientcode);

        Pdu.cmd.run(activity, instruct);
        // Checked in this order because open, widget, pop and back commands start Activities,
        // doFunction sends a broadcast, and closeUnit only finishes the Activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        if (started != null) {
            print("started", started);
        } else if (!sent.isEmpty()) {
            print("sent", sent.get(0));
        } else {
            System.out.println(instruct + ": " + (activity.isFinishing() ? "the Activity finished" : "nothing done"));
        }
    }

    private static void print(String what, Intent intent) {
        // Flags are printed in hex, so the bits set by a back command can be read off directly.
        System.out.println(what + ": " + intent.getAction() + " flags=0x" + Integer.toHexString(intent.getFlags())
                + " unitkey=" + intent.getStringExtra("unitkey") + " param=" + intent.getStringExtra("param"));
    }
}
