/*
 * Checks the greenDAO layer directly against its own database file. It also checks Pdu.dp's pool
 * reads and writes, dotted-path lookup, placeholder expansion, the shapes of queue keys and an
 * empty submit queue. Each test runs after Pdu.init in a test app where Config.enable stays false.
 */
package cn.net.dratelix.pdu.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import cn.net.dratelix.pdu.Pdu;
import cn.net.dratelix.pdu.api.Api;
import cn.net.dratelix.pdu.api.ApiCallBack;
import cn.net.dratelix.pdu.dp.dao.DaoMaster;
import cn.net.dratelix.pdu.dp.dao.SKBEntityDao;
import cn.net.dratelix.pdu.dp.dao.bean.SKBEntity;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DpTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pdu.init(activity, "1.0", activity.getFilesDir().getPath());
    }

    @Test
    public void daoUpdatesRowByKeyAndDropCreateEmptiesTable() {
        // DevOpenHelper creates the table the first time test.db is opened, so the DAO works
        // without a createAllTables call.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), "test.db", null)
                .getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        SKBEntityDao dao = daoMaster.newSession().getSKBEntityDao();
        dao.insert(new SKBEntity("p_pool", "old"));
        // update finds the row by its KEY primary key, so "old" is replaced by "new" instead of a
        // second row being added.
        dao.update(new SKBEntity("p_pool", "new"));

        // A new session is used so the row is read from the database rather than from the first
        // session's identity cache.
        List<SKBEntity> rows = daoMaster.newSession().getSKBEntityDao().queryBuilder()
                .where(SKBEntityDao.Properties.Key.eq("p_pool")).list();
        assertEquals(1, rows.size());
        assertEquals("new", rows.get(0).getValue());

        DaoMaster.dropAllTables(daoMaster.getDatabase(), true);
        // Dropping and then creating, each with its guard, leaves an empty table, so count returns
        // 0.
        DaoMaster.createAllTables(daoMaster.getDatabase(), true);
        assertEquals(0, daoMaster.newSession().getSKBEntityDao().count());
    }

    @Test
    public void unlistedAppLeavesPoolsAsTheyAre() {
        Pdu.dp.set("p.a", "1");

        // In this app the write is not kept: get returns "", and the missing pools give an object
        // and an array of size 0 rather than null.
        assertEquals("", Pdu.dp.get("p.a"));
        assertEquals(0, Pdu.dp.getJsonObject("p").size());
        assertEquals(0, Pdu.dp.getJsonArray("p.x").size());
        // update answers true for a dp list with entries and false for an empty list.
        assertTrue(Pdu.dp.update("{\"dp\":[{\"k\":\"p.a\",\"v\":\"1\"}]}"));
        assertFalse(Pdu.dp.update("{\"dp\":[]}"));
    }

    @Test
    public void getJsonDataReadsNestedValueAndMissingLevelGivesEmpty() {
        com.alibaba.fastjson.JSONObject pool = JSON.parseObject("{\"p\":{\"a\":{\"b\":\"x\"}}}");
        // "p.a.b" walks p, then a, then b and gives "x". In "p.z.b" the level z is missing, so the
        // result is "" rather than an error.
        assertEquals("x", Pdu.dp.getJsonData(pool, "p.a.b"));
        assertEquals("", Pdu.dp.getJsonData(pool, "p.z.b"));
    }

    @Test
    public void strExpandsPlaceholdersAndDropsUnknownOnes() {
        // Worked example: {dp.p} becomes "{}", while {dp.p.none} and {dp.x.y} resolve to nothing
        // and become "", which gives "a{}b-".
        assertEquals("a{}b-", Pdu.dp.str("a{dp.p}b{dp.p.none}-{dp.x.y}"));
    }

    @Test
    public void queueKeysHaveTheirShapes() {
        // A submit key is "s." + id + ".s" + digits; the digits vary, so a pattern is matched. A
        // local key is "l." + id + "." + name.
        assertTrue(Pdu.dp.newSubmitQueue("42").matches("s\\.42\\.s\\d+"));
        assertEquals("l.7.a", Pdu.dp.newLocalQueue("7", "a"));
    }

    @Test
    public void emptySubmitPoolGivesEmptyQueueArray() {
        Api api = new Api("home/init", new ApiCallBack() {
            @Override
            public void onResponse(String response, boolean updated) {
            }

            @Override
            public void onError(String message) {
            }
        });
        // With nothing submitted, the queue array for "home" is empty rather than null.
        assertEquals(0, api.genSubmitQueueArray("home").size());
    }
}
