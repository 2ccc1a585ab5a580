/*
 * Checks what Pdu.init records, ZipUtil's compress and uncompress paths, the empty-input cases,
 * Api.isRtSuccess, and StreamTools.readStream on a long stream.
 */
package cn.net.dratelix.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import cn.net.dratelix.pdu.api.Api;
import cn.net.dratelix.pdu.api.StreamTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class PduTest {

    @Test
    public void initRecordsSetupAndKeepsClientCodeButStaysDisabledInUnlistedApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String dir = activity.getFilesDir().getPath();
        Pdu.init(activity, "1.0", dir);
        String clientcode = Config.clientcode;

        // A second init with the same arguments must keep the client code from the first one
        // rather than make a new one.
        Pdu.init(activity, "1.0", dir);

        assertEquals("1.0", Config.ver);
        assertEquals(dir, Config.unitFolderPath);
        assertFalse(TextUtils.isEmpty(clientcode));
        assertEquals(clientcode, Config.clientcode);
        // init alone leaves Config.enable false in this test app.
        assertFalse(Config.enable);
    }

    @Test
    public void zipStringRoundTripsAndRawZlibStillUnzips() {
        // The second text has non-ASCII characters and JSON punctuation, so the round trip is
        // tested beyond plain ASCII.
        for (String text : new String[] {"hello", "网络异常 {\"dp\":[1,2,3]}"}) {
            assertEquals(text, ZipUtil.UnZipString(ZipUtil.ZipString(text.getBytes()).getBytes()));
        }
        // UnZipString must also accept the raw bytes from Compress, not just the text form that
        // ZipString returns.
        assertEquals("raw", ZipUtil.UnZipString(ZipUtil.Compress("raw".getBytes())));
    }

    @Test
    public void emptyInputGivesNullOrEmpty() {
        assertNull(ZipUtil.ZipString(new byte[0]));
        assertNull(ZipUtil.UnZipString(new byte[0]));
        Pdu.init(Robolectric.buildActivity(Activity.class).setup().get(), "1.0", "");
        assertEquals("", Pdu.dp.encodeObj(""));
    }

    @Test
    public void isRtSuccessReadsRtS() {
        assertTrue(Api.isRtSuccess("{\"rt\":{\"s\":true}}"));
        assertFalse(Api.isRtSuccess("{\"rt\":{\"s\":false}}"));
        // The text "null" gives no object, and the method must answer false rather than fail.
        assertFalse(Api.isRtSuccess("null"));
    }

    @Test
    public void readStreamReadsPastOneChunk() throws Exception {
        // 3000 'x' characters plus "end" make 3003 bytes, so a reader that stopped after a smaller
        // first buffer would lose the tail.
        String text = new String(new char[3000]).replace('\0', 'x') + "end";
        assertEquals(text, StreamTools.readStream(new ByteArrayInputStream(text.getBytes())));
    }
}
