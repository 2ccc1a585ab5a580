package cn.net.dratelix.pdu.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.net.dratelix.pdu.Pdu;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CmdTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a fresh Activity, with Pdu set up on it before any command runs.
        Pdu.init(activity, "1.0", activity.getFilesDir().getPath());
    }

    /**
     * Returns the next Activity start recorded by Robolectric, or null when the command started
     * none.
     */
    private Intent started(String instruct) {
        Pdu.cmd.run(activity, instruct);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openUnitStartsUnitIntentWithParam() {
        // The query becomes the "param" extra as JSON text: id=1 stays the string "1", while
        // tags=[1,2] is parsed into a two-element array.
        Intent intent = started("openUnit://home?id=1&tags=[1,2]");

        assertEquals("cn.net.dratelix.pdu.unit.home", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getPackage());
        assertEquals("home", intent.getStringExtra("unitkey"));
        JSONObject param = JSON.parseObject(intent.getStringExtra("param"));
        assertEquals("1", param.getString("id"));
        assertEquals(2, param.getJSONArray("tags").size());
    }

    @Test
    public void widgetPopAndBackStartTheirIntents() {
        assertEquals("cn.net.dratelix.pdu.widget.card", started("openWidget://card").getAction());
        assertEquals("cn.net.dratelix.pdu.pop.ask", started("openPop://ask?x=1").getAction());
        Intent back = started("back://home");
        assertEquals("cn.net.dratelix.pdu.unit.home", back.getAction());
        // With no query, param holds the text "null" rather than being left out.
        assertEquals("null", back.getStringExtra("param"));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masking with the two flags only checks that both are set; other flags may be present
        // too.
        assertEquals(flags, back.getFlags() & flags);
    }

    @Test
    public void closeUnitFinishesActivity() {
        Pdu.cmd.run(activity, "closeUnit://home");
        // closeUnit starts nothing; it finishes the Activity passed in as the context.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doFunctionSendsBroadcast() {
        Pdu.cmd.run(activity, "doFunction://share?x=1");

        // Broadcasts are recorded on the application, not on the Activity.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("cn.net.dratelix.pdu.function.share", sent.get(0).getAction());
        assertEquals("1", JSON.parseObject(sent.get(0).getStringExtra("param")).getString("x"));
    }

    @Test
    public void rejectedTextsStartNothing() {
        // The three texts fail in different ways: no action prefix, an empty unitkey, and an
        // action that is not known. Passing instruct as the message makes a failure name the text.
        for (String instruct : new String[] {"home", "openUnit://?x=1", "jump://home"}) {
            assertNull(instruct, started(instruct));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void paramSplitParsesValues() {
        // Worked example: "a=b=c" gives "b", so text after a second '=' is dropped. "k" with no
        // '=' maps to "". Values that are valid JSON become a JSONObject or a JSONArray.
        Map<String, Object> params = Cmd.paramSplit("a=b=c&k&o={\"x\":1}&arr=[1,2]");
        assertEquals("b", params.get("a"));
        assertEquals("", params.get("k"));
        assertTrue(params.get("o") instanceof JSONObject);
        assertTrue(params.get("arr") instanceof JSONArray);

        assertEquals("http://x/?a=1&b=2", Cmd.paramSplit("url=http://x/?a=1&b=2").get("url"));
    }

    @Test
    public void isJSONValidTellsObjectArrayAndText() {
        // The codes are 1 for an object, 2 for an array and -1 for text that is not JSON.
        assertEquals(1, Cmd.isJSONValid("{\"a\":1}"));
        assertEquals(2, Cmd.isJSONValid("[1]"));
        assertEquals(-1, Cmd.isJSONValid("text"));
    }
}
