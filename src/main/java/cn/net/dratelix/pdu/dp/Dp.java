/*
 * Keeps seven JSON trees ("pools") in memory and mirrors each one into a single-table SQLite
 * store, as a salted, Base64-encoded string stored under the pool's name. A dotted key such as
 * p.user.name picks the pool by its prefix: syn for the sync pool, otherwise the first character.
 * It then walks nested objects one segment at a time, so the first segment must match the root key
 * of the pool's seed object. The constructor and clear load every pool through the same lazy path
 * that reads use. Writes change the in-memory tree under the instance lock, then queue a task that
 * rewrites the affected pool rows. When the package name is not in Config.PACKAGE_NAME, no
 * database is opened and writes leave the trees unchanged.
 */
package cn.net.dratelix.pdu.dp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.net.dratelix.pdu.Config;
import cn.net.dratelix.pdu.EncodeUtils;
import cn.net.dratelix.pdu.ZipUtil;
import cn.net.dratelix.pdu.dp.dao.DaoMaster;
import cn.net.dratelix.pdu.dp.dao.SKBEntityDao;
import cn.net.dratelix.pdu.dp.dao.bean.SKBEntity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Dp {

    /**
     * Row keys in the database. initJsonObject also passes these names to get, and their first
     * characters (or syn) route each call to its own pool.
     */
    private final String CONFIG_POOL = "config_pool";                // 配置池
    private final String PUBLIC_POOL = "public_pool";                // 公有池
    private final String UNIT_POOL = "unit_pool";                    // 数据化组件池
    private final String SUBMIT_POOL = "submit_pool";                // 提交队列池
    private final String LOCAL_POOL = "local_pool";                  // 本地数据队列池
    private final String ORDER_POOL = "order_pool";                  // 订单数据池
    private final String SYN_POOL = "syn_pool";                      // 同步数据池

    // key prefixes selecting the pool
    private static final String POOL_CONFIG = "c";
    private static final String POOL_PUBLIC = "p";
    private static final String POOL_UNIT = "u";
    private static final String POOL_SUBMIT = "s";
    private static final String POOL_LOCAL = "l";
    private static final String POOL_ORDER = "o";
    /**
     * Three characters long and tested before the one-character prefixes, so any key starting with
     * syn goes to the sync pool and never to the submit pool s.
     */
    private static final String POOL_SYN = "syn";

    /**
     * Root trees of the pools. Each is seeded as {"<prefix>":{}} when nothing is stored, and stays
     * null until first loaded; _set ignores writes to a null pool.
     */
    private JSONObject cJsonObject;
    private JSONObject pJsonObject;
    private JSONObject uJsonObject;
    private JSONObject sJsonObject;
    private JSONObject lJsonObject;
    private JSONObject oJsonObject;
    private JSONObject synJsonObject;

    /**
     * Runs save tasks. Several may run at once, but each takes the Dp lock, so the writes to disk
     * happen one after another.
     */
    private ExecutorService executorService;

    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile Dp dp;

    /**
     * The database must be set up before initJsonObject, because loading a pool reads its row
     * through dao.
     */
    private Dp(Context context) {
        setupDatabase(context);
        initJsonObject();
        executorService = Executors.newCachedThreadPool();
    }

    private Dp() {

    }

    /**
     * Calls get with each pool's row name only for its side effect of loading that pool; the
     * returned values are discarded. public_pool starts with p, submit_pool with s, syn_pool with
     * syn, and so on.
     */
    private void initJsonObject() {
        get(PUBLIC_POOL);
        get(CONFIG_POOL);
        get(SUBMIT_POOL);
        get(UNIT_POOL);
        get(LOCAL_POOL);
        get(ORDER_POOL);
        get(SYN_POOL);
    }

    /**
     * Double-checked locking: only the first call's context is used, and later calls get the same
     * instance whatever context they pass.
     */
    public static Dp getInstance(Context context) {
        if (dp == null) {
            synchronized (Dp.class) {
                if (dp == null) {
                    dp = new Dp(context);
                }
            }
        }

        return dp;
    }

    /**
     * Used by clear to drop and recreate the tables; stays null when the package check fails.
     */
    SQLiteDatabase database;
    private SKBEntityDao dao;

    /**
     * Config.enable is a shared static flag, so once it is false this method returns at once.
     * Otherwise it is cleared and set again only if the package name equals an entry of
     * Config.PACKAGE_NAME. Only then are skb_entity.db and dao opened; otherwise dao stays null.
     */
    private void setupDatabase(Context context) {

        if (!Config.enable) {
            return;
        }

        Config.enable = false;

        String packageName = context.getPackageName();

        for (int i = 0; i < Config.PACKAGE_NAME.length; i++) {
            if (Config.PACKAGE_NAME[i].equals(packageName)) {
                Config.enable = true;
            }
        }

        if (!Config.enable) {
            return;
        }

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "skb_entity.db", null);
        database = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(database);
        dao = daoMaster.newSession().getSKBEntityDao();
    }

    /**
     * Overwrites the row named after a pool. The JSON text goes through
     * EncodeUtils.getAddSaltBytes and is then Base64-encoded. An existing row with that key is
     * updated, otherwise a new row is inserted. Only the save task calls this, while holding the
     * Dp lock.
     */
    private void set2db(String key, String value) {

        value = EncodeUtils.base64Encode2String(EncodeUtils.getAddSaltBytes(value.getBytes()));
        List<SKBEntity> list = getSkbEntityQuery(key).list();
        if (list.size() > 0) {
            SKBEntity entity = new SKBEntity(key, value);
            dao.update(entity);
        } else {
            SKBEntity entity = new SKBEntity(key, value);
            dao.insert(entity);
        }
    }

    /**
     * Reverse path of set2db: the stored text is Base64-decoded and the bytes go through
     * getAddSaltBytes again. If several rows share the key, the last one listed wins. A missing or
     * empty value, or any exception (including the null query when disabled), yields "", which
     * callers replace with the seed object.
     */
    private String get4db(String key) {
        try {
            String value = "";
            List<SKBEntity> list = getSkbEntityQuery(key).list();

            if (list.size() > 0) {
                for (SKBEntity entity : list) {
                    value = entity.getValue();
                }
            }

            if (!TextUtils.isEmpty(value))
                value = new String(EncodeUtils.getAddSaltBytes(EncodeUtils.base64Decode(value)));

            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the live public tree. Changes made through it reach disk only with a later save of
     * the public pool or of all pools.
     */
    public JSONObject getP() {
        return pJsonObject;
    }

    /**
     * Compresses through ZipUtil. Empty input, or an empty result from ZipUtil, gives "".
     */
    public String encodeObj(String obj) {
        if (TextUtils.isEmpty(obj)) {
            return "";
        }

        String e = ZipUtil.ZipString(obj.getBytes());
        if (TextUtils.isEmpty(e)) {
            return "";
        }

        return e;
    }

    /**
     * Inverse wrapper around ZipUtil.UnZipString; an empty result gives "".
     */
    public String decodeObj(byte[] obj) {
        String e = ZipUtil.UnZipString(obj);
        if (TextUtils.isEmpty(e)) {
            return "";
        }

        return e;
    }

    /**
     * The tree changes before this returns, so an immediate get sees the new value. The write to
     * disk happens later on the executor and saves the whole pool the key selects; a key with no
     * known prefix makes the task save every pool.
     */
    public void set(String key, Object obj) {
        _set(key, obj);
        executorService.submit(new task(key));
    }

    /**
     * The prefix is cut before the syn test, so an empty key throws here. For a syn key the inner
     * equals test always holds. Unknown prefixes return "". Example: after set("p.user.name",
     * "a"), get("p.user.name") walks {"p":{"user":{"name":"a"}}} and returns "a", and
     * get("p.user") returns the JSON text {"name":"a"}.
     */
    public String get(String key) {

        String ret = "";
        String pool = key.substring(0, 1);

        if (key.startsWith("syn")) {
            pool = key.substring(0, 3);
            if (pool.equals(POOL_SYN)) {
                if (synJsonObject == null) {
                    String value = get4db(SYN_POOL);
                    if (TextUtils.isEmpty(value)) {
                        // The seed's single root key equals the prefix, so that keys such as syn.x
                        // resolve beneath it.
                        value = "{\"syn\":{}}";
                    }
                    synJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(synJsonObject, key);
            }

            return ret;
        }

        switch (pool) {
            case POOL_PUBLIC:
                if (pJsonObject == null) {
                    String value = get4db(PUBLIC_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"p\":{}}";
                    }
                    pJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(pJsonObject, key);
                break;
            case POOL_CONFIG:
                if (cJsonObject == null) {
                    String value = get4db(CONFIG_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"c\":{}}";
                    }
                    cJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(cJsonObject, key);
                break;
            case POOL_UNIT:
                if (uJsonObject == null) {
                    String value = get4db(UNIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"u\":{}}";
                    }
                    uJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(uJsonObject, key);
                break;
            case POOL_SUBMIT:
                if (sJsonObject == null) {
                    String value = get4db(SUBMIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"s\":{}}";
                    }
                    sJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(sJsonObject, key);
                break;
            case POOL_LOCAL:
                if (lJsonObject == null) {
                    String value = get4db(LOCAL_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"l\":{}}";
                    }
                    lJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(lJsonObject, key);
                break;
            case POOL_ORDER:
                if (oJsonObject == null) {
                    String value = get4db(ORDER_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"o\":{}}";
                    }
                    oJsonObject = JSON.parseObject(value);
                }
                ret = getJsonData(oJsonObject, key);
                break;
        }

        return ret;
    }

    /**
     * Same routing and lazy loading as get, but returns the nested JSONObject itself, or null when
     * the path is missing or the prefix unknown. The object is live, so editing it changes the
     * pool in memory without saving it.
     */
    public JSONObject getJsonObject(String key) {

        JSONObject jsonObject = null;
        String pool = key.substring(0, 1);

        if (key.startsWith("syn")) {
            pool = key.substring(0, 3);

            if (pool.equals(POOL_SYN)) {
                if (synJsonObject == null) {
                    String value = get4db(SYN_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"syn\":{}}";
                    }
                    synJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(synJsonObject, key);
            }

            return jsonObject;
        }

        switch (pool) {
            case POOL_PUBLIC:
                if (pJsonObject == null) {
                    String value = get4db(PUBLIC_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"p\":{}}";
                    }
                    pJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(pJsonObject, key);
                break;
            case POOL_CONFIG:
                if (cJsonObject == null) {
                    String value = get4db(CONFIG_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"c\":{}}";
                    }
                    cJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(cJsonObject, key);
                break;
            case POOL_UNIT:
                if (uJsonObject == null) {
                    String value = get4db(UNIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"u\":{}}";
                    }
                    uJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(uJsonObject, key);
                break;
            case POOL_SUBMIT:
                if (sJsonObject == null) {
                    String value = get4db(SUBMIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"s\":{}}";
                    }
                    sJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(sJsonObject, key);
                break;
            case POOL_LOCAL:
                if (lJsonObject == null) {
                    String value = get4db(LOCAL_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"l\":{}}";
                    }
                    lJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(lJsonObject, key);
                break;
            case POOL_ORDER:
                if (oJsonObject == null) {
                    String value = get4db(ORDER_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"o\":{}}";
                    }
                    oJsonObject = JSON.parseObject(value);
                }
                jsonObject = getJsonDataObject(oJsonObject, key);
                break;
        }

        return jsonObject;
    }

    /**
     * Same routing as get. A missing path or unknown prefix returns a new empty JSONArray rather
     * than null, and that array is not attached to the pool.
     */
    public JSONArray getJsonArray(String key) {

        JSONArray jsonArray = null;
        String pool = key.substring(0, 1);

        if (key.startsWith("syn")) {
            pool = key.substring(0, 3);

            if (pool.equals(POOL_SYN)) {
                if (synJsonObject == null) {
                    String value = get4db(SYN_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"syn\":{}}";
                    }
                    synJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(synJsonObject, key);
            }

            return jsonArray != null ? jsonArray : new JSONArray();
        }

        switch (pool) {
            case POOL_PUBLIC:
                if (pJsonObject == null) {
                    String value = get4db(PUBLIC_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"p\":{}}";
                    }
                    pJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(pJsonObject, key);
                break;
            case POOL_CONFIG:
                if (cJsonObject == null) {
                    String value = get4db(CONFIG_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"c\":{}}";
                    }
                    cJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(cJsonObject, key);
                break;
            case POOL_UNIT:
                if (uJsonObject == null) {
                    String value = get4db(UNIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"u\":{}}";
                    }
                    uJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(uJsonObject, key);
                break;
            case POOL_SUBMIT:
                if (sJsonObject == null) {
                    String value = get4db(SUBMIT_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"s\":{}}";
                    }
                    sJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(sJsonObject, key);
                break;
            case POOL_LOCAL:
                if (lJsonObject == null) {
                    String value = get4db(LOCAL_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"l\":{}}";
                    }
                    lJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(lJsonObject, key);
                break;
            case POOL_ORDER:
                if (oJsonObject == null) {
                    String value = get4db(ORDER_POOL);
                    if (TextUtils.isEmpty(value)) {
                        value = "{\"o\":{}}";
                    }
                    oJsonObject = JSON.parseObject(value);
                }
                jsonArray = getJsonDataArray(oJsonObject, key);
                break;
        }

        return jsonArray != null ? jsonArray : new JSONArray();
    }

    /**
     * Shares the instance lock with the save task, so a pool never changes halfway through being
     * written. Unknown prefixes are ignored. A pool that is still null stays null, because
     * updateNode passes null through.
     */
    private synchronized void _set(String key, Object obj) {

        String pool;
        if (key.startsWith("syn")) {
            pool = key.substring(0, 3);

            if (pool.equals(POOL_SYN)) {
                synJsonObject = updateNode(synJsonObject, key, obj);
            }

            return;
        }

        pool = key.substring(0, 1);

        switch (pool) {
            case POOL_PUBLIC:
                pJsonObject = updateNode(pJsonObject, key, obj);
                break;
            case POOL_CONFIG:
                cJsonObject = updateNode(cJsonObject, key, obj);
                break;
            case POOL_UNIT:
                uJsonObject = updateNode(uJsonObject, key, obj);
                break;
            case POOL_SUBMIT:
                sJsonObject = updateNode(sJsonObject, key, obj);
                break;
            case POOL_LOCAL:
                lJsonObject = updateNode(lJsonObject, key, obj);
                break;
            case POOL_ORDER:
                oJsonObject = updateNode(oJsonObject, key, obj);
                break;
        }
    }

    /**
     * Returns null when disabled; the .list() call that follows then throws, and get4db catches
     * it.
     */
    private Query<SKBEntity> getSkbEntityQuery(String key) {

        if (!Config.enable) {
            return null;
        }

        QueryBuilder<SKBEntity> qb = dao.queryBuilder();
        qb.where(SKBEntityDao.Properties.Key.eq(key));

        return qb.build();
    }

    /**
     * Sets the value at keys[index..] inside jo, descending through existing objects and building
     * missing ones. Example: on {"p":{}} with p.user.name and "a", index 0 descends into p. At
     * index 1, user is missing, so it becomes {"name":"a"}, giving {"p":{"user":{"name":"a"}}}.
     */
    private void setJsonData(JSONObject jo, String[] keys, int index, Object value) {

        if (!Config.enable) {
            return;
        }

        try {

            // For a single-segment key the bound is 0, so the value goes straight into jo under
            // that key.
            if (index < (keys.length == 0 ? 0 : keys.length - 1)) {

                if (jo.containsKey(keys[index])) {

                    // A key that is present with a null value becomes an empty object before
                    // descending into it.
                    if (jo.getJSONObject(keys[index]) == null) {
                        jo.put(keys[index], new JSONObject());
                    }

                    setJsonData(jo.getJSONObject(keys[index]), keys, index + 1, value);
                } else {

                    // Missing branch: the segments after this one are copied into keys1, and
                    // genJsonObject builds the whole subtree at once. Example: at {} with p.a.b.c
                    // and index 1, keys1 is [b, c] and a becomes {"b":{"c":v}}.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    String[] keys1 = new String[keys.length - index - 1];

                    for (int i = 0; i < keys1.length; i++) {
                        keys1[i] = keys[i + index + 1];
                    }

                    jo.put(keys[index], genJsonObject(keys1, value, hashMap, 0));
                }
            } else {
                jo.put(keys[index], value);
            }
        } catch (Exception e) {
            // Any exception, such as an existing value that can't be read as an object, is
            // printed. Whatever was written before it stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Builds a nested object for keys[cur..] that ends in value. At cur 0 with more than one key,
     * the result is the passed map plus the new branch. If that map already holds keys[0], the new
     * keys[1] entry is merged into it through plain Map copies, so entries beside keys[1] survive.
     * Deeper levels wrap a single entry in a fresh map1. A single key ignores the map and gives
     * {keys[0]: value}.
     */
    private JSONObject genJsonObject(String[] keys, Object value, Map<String, Object> map, int cur) {

        if (!Config.enable) {
            return null;
        }

        JSONObject jo = new JSONObject();
        Map<String, Object> map1 = new HashMap<>();

        if (cur < keys.length - 1) {
            if (cur == 0) {
                if (map.containsKey(keys[cur])) {
                    JSONObject jsonObject = (JSONObject) map.get(keys[cur]);

                    Map map2 = JSON.parseObject(jsonObject.toString(), Map.class);
                    Map map3 = JSON.parseObject(genJsonObject(keys, value, map2, cur + 1).toString(), Map.class);
                    map2.putAll(map3);

                    jsonObject = new JSONObject(map2);
                    map.put(keys[cur], jsonObject);
                    jo = new JSONObject(map);
                } else {
                    map.put(keys[cur], genJsonObject(keys, value, map, cur + 1));
                    jo = new JSONObject(map);
                }
            } else {
                map1.put(keys[cur], genJsonObject(keys, value, map, cur + 1));
                jo = new JSONObject(map1);
            }
        } else {
            map1.put(keys[cur], value);
            jo = new JSONObject(map1);
        }

        return jo;
    }

    /**
     * Walks every segment except the last with getJSONObject, then reads the last with getString,
     * so an object leaf comes back as its JSON text. A missing step gives null and the next call
     * throws; the exception is printed and "" is returned. A null jo or a missing leaf also gives
     * "".
     */
    public String getJsonData(JSONObject jo, String key) {

        if (jo == null) {
            return "";
        }

        String[] keys = key.split("\\.");
        String value = "";
        JSONObject jsonObject = jo;

        try {

            for (int i = 0; i < keys.length; i++) {
                if (i == (keys.length == 0 ? 0 : keys.length - 1)) {
                    value = jsonObject.getString(keys[i]);
                } else {
                    jsonObject = jsonObject.getJSONObject(keys[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value != null ? value : "";
    }

    /**
     * Like getJsonData but reads the leaf as an object; a missing leaf gives null, and so does an
     * exception on the way. Only a key that splits into no segments, such as ".", returns the
     * initial empty object.
     */
    private JSONObject getJsonDataObject(JSONObject jo, String key) {

        if (jo == null) {
            return null;
        }

        String[] keys = key.split("\\.");
        JSONObject value = new JSONObject();
        JSONObject jsonObject = jo;

        try {

            for (int i = 0; i < keys.length; i++) {
                if (i == (keys.length == 0 ? 0 : keys.length - 1)) {
                    value = jsonObject.getJSONObject(keys[i]);
                } else {
                    jsonObject = jsonObject.getJSONObject(keys[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    /**
     * Array counterpart of getJsonDataObject, with the same null results.
     */
    private JSONArray getJsonDataArray(JSONObject jo, String key) {

        if (jo == null) {
            return null;
        }

        String[] keys = key.split("\\.");
        JSONArray value = new JSONArray();
        JSONObject jsonObject = jo;

        try {

            for (int i = 0; i < keys.length; i++) {
                if (i == (keys.length == 0 ? 0 : keys.length - 1)) {
                    value = jsonObject.getJSONArray(keys[i]);
                } else {
                    jsonObject = jsonObject.getJSONObject(keys[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    /**
     * Replaces each {dp.<key>} placeholder in source with that key's value from the in-memory
     * pools, and repeats while any placeholder remains.
     */
    public String str(String source) {
        // Non-greedy, so "{dp.a}{dp.b}" yields two placeholders instead of one spanning both.
        String regex = "\\{dp\\..*?\\}";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        List<String> list = new ArrayList<>();
        while (matcher.find()) {
            list.add(matcher.group());
        }


        for (String placeholder : list) {
            // Strips the four characters "{dp." and the closing brace. Example: {dp.p.user.name}
            // gives key p.user.name.
            String key = placeholder.substring(4, placeholder.length() - 1);
            JSONObject jo = null;

            if (key.startsWith("syn")) {
                // The fields are read directly, with no lazy load, so a pool that is still null
                // makes its placeholders become "".
                jo = synJsonObject;
            } else {
                switch (key.charAt(0)) {
                    case 'c':
                        jo = cJsonObject;
                        break;
                    case 'p':
                        jo = pJsonObject;
                        break;
                    case 'u':
                        jo = uJsonObject;
                        break;
                    case 's':
                        jo = sJsonObject;
                        break;
                    case 'l':
                        jo = lJsonObject;
                        break;
                    case 'o':
                        jo = oJsonObject;
                        break;
                }
            }

            // replace changes every occurrence, so a repeated placeholder is resolved the first
            // time it is met; a later pass over the same text finds nothing left to replace.
            source = source.replace(placeholder, getJsonData(jo, key));
        }

        pattern = Pattern.compile(regex);
        matcher = pattern.matcher(source);

        // A substituted value that itself contains a placeholder gets expanded by another pass.
        if (matcher.find()) {
            return str(source);
        }

        return source;
    }

    /**
     * Works on a tree parsed from the given text, not on the pools, and saves nothing. Empty input
     * or a parse failure gives "". Example: {"a":{}} with a.b and 1 gives {"a":{"b":1}}. When
     * disabled, the text comes back re-serialized but unchanged.
     */
    public String updateNode(String jsonString, String attributeKey, Object attributeValue) {

        String[] keys = attributeKey.split("\\.");

        if (TextUtils.isEmpty(jsonString)) {
            return "";
        }

        try {
            JSONObject object = JSON.parseObject(jsonString);
            setJsonData(object, keys, 0, attributeValue);
            return object.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Changes the tree in place and returns the same reference. A null tree passes through, which
     * is how _set skips pools that were never loaded.
     */
    private JSONObject updateNode(JSONObject jsonObject, String attributeKey, Object attributeValue) {

        String[] keys = attributeKey.split("\\.");

        if (jsonObject == null) {
            return jsonObject;
        }

        try {
            setJsonData(jsonObject, keys, 0, attributeValue);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return jsonObject;
        }
    }

    /**
     * Expects {"dp":[{"k":key,"v":value},...]}. A null parse, or a missing or empty dp array,
     * returns false. Entries are applied in array order, so a later entry for the same key wins.
     * An element that isn't an object makes the cast throw, leaving earlier entries applied but
     * not saved.
     */
    public boolean update(String patchJsonString) {

        JSONObject jsonObject = JSON.parseObject(patchJsonString);
        if (jsonObject == null) {
            return false;
        }

        JSONArray jsonArray = jsonObject.getJSONArray("dp");
        if (jsonArray == null || jsonArray.size() == 0) {
            return false;
        }

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject object = (JSONObject) jsonArray.get(i);
            String key = object.getString("k");
            Object value = object.get("v");
            _set(key, value);
        }

        // The key "all" has prefix a, which push treats as the default, so one task writes all
        // seven pools.
        executorService.submit(new task("all"));

        return true;
    }

    /**
     * Builds a key in the submit pool. Example: id 42 at time 1000 gives s.42.s1000. The
     * millisecond suffix gives repeated calls different keys unless two fall in the same
     * millisecond.
     */
    public String newSubmitQueue(String id) {
        return POOL_SUBMIT + "." + id + ".s" + System.currentTimeMillis();
    }

    /**
     * Builds a key in the local pool, e.g. id 42 and sn 7 give l.42.7.
     */
    public String newLocalQueue(String id, String sn) {
        return POOL_LOCAL + "." + id + "." + sn;
    }

    /**
     * The key only selects which rows to write; the pool contents are serialized when the task
     * runs, not when it is submitted. Several quick sets may therefore all be saved by one task.
     */
    class task implements Runnable {

        String key;

        public task(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            // Holds the Dp lock, so no _set changes a pool while it is written, and saves run one
            // at a time.
            synchronized (Dp.this) {
                push();
            }
        }

        private void push() {

            // Routes by the same prefix rule as get, with syn checked first.
            String pool = key.substring(0, 1);

            if (key.startsWith("syn")) {
                pool = key.substring(0, 3);

                if (pool.equals(POOL_SYN)) {
                    set2db(SYN_POOL, synJsonObject.toJSONString());
                }

                return;
            }

            switch (pool) {
                case POOL_PUBLIC:
                    set2db(PUBLIC_POOL, pJsonObject.toJSONString());
                    break;
                case POOL_CONFIG:
                    set2db(CONFIG_POOL, cJsonObject.toJSONString());
                    break;
                case POOL_UNIT:
                    set2db(UNIT_POOL, uJsonObject.toJSONString());
                    break;
                case POOL_SUBMIT:
                    set2db(SUBMIT_POOL, sJsonObject.toJSONString());
                    break;
                case POOL_ORDER:
                    set2db(ORDER_POOL, oJsonObject.toJSONString());
                    break;
                case POOL_LOCAL:
                    set2db(LOCAL_POOL, lJsonObject.toJSONString());
                    break;
                // Any prefix not matched above, such as the "all" submitted by update, writes all
                // seven pools.
                default:
                    set2db(PUBLIC_POOL, pJsonObject.toJSONString());
                    set2db(CONFIG_POOL, cJsonObject.toJSONString());
                    set2db(SUBMIT_POOL, sJsonObject.toJSONString());
                    set2db(UNIT_POOL, uJsonObject.toJSONString());
                    set2db(LOCAL_POOL, lJsonObject.toJSONString());
                    set2db(ORDER_POOL, oJsonObject.toJSONString());
                    set2db(SYN_POOL, synJsonObject.toJSONString());
                    break;
            }
        }
    }

    /**
     * Removes the leaf at the dotted path from the given object; pools are not saved by this.
     * Example: {"p":{"a":{"b":1,"c":2}}} with p.a.b gives {"p":{"a":{"c":2}}}. A missing
     * intermediate step makes the inner call throw, which is caught, and the object is unchanged.
     * When disabled the result is null.
     */
    public JSONObject removeNode(JSONObject jsonObject, String attributeKey) {

        String[] keys = attributeKey.split("\\.");

        if (jsonObject == null) {
            return jsonObject;
        }

        try {
            jsonObject = removeNodeGo(jsonObject, keys, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Every level returns its own jo, but only the top-level result reaches the caller.
     */
    private JSONObject removeNodeGo(JSONObject jo, String[] keys, int index) {

        if (!Config.enable) {
            return null;
        }

        try {
            if (index == (keys.length == 0 ? 0 : keys.length - 1)) {
                jo.remove(keys[index]);
            } else {
                removeNodeGo(jo.getJSONObject(keys[index]), keys, index + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Empties the table on disk and reloads every pool from it, so each starts again from its seed
     * object.
     */
    public synchronized void clear() {
        // The fields must be nulled, because get reloads a pool only when its field is null. This
        // method holds the same lock as the save task, so no save runs between the drop and the
        // reload.
        pJsonObject = null;
        cJsonObject = null;
        uJsonObject = null;
        sJsonObject = null;
        lJsonObject = null;
        oJsonObject = null;
        synJsonObject = null;

        DaoMaster daoMaster = new DaoMaster(database);
        DaoMaster.dropAllTables(daoMaster.getDatabase(), true);
        DaoMaster.createAllTables(daoMaster.getDatabase(), true);
        initJsonObject();
    }
}
