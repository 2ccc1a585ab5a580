/*
 * Sends one POST per Api instance to a URL built from a stored format and the two slash-separated
 * parts of the action, then reports the outcome through ApiCallBack on the thread that constructed
 * the instance. request() checks the host against Config.BASE_URL_HOST unless Config.enable is
 * set, gathers common fields and queued submissions from Pdu.dp, zips p and s, and enqueues the
 * call. The OkHttp callback unzips the body, passes it to Pdu.dp.update and posts one of three
 * message codes. The Handler then either runs an rt.d.cmd command through Pdu.cmd or calls the
 * callback.
 */
package cn.net.dratelix.pdu.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.net.dratelix.pdu.Config;
import cn.net.dratelix.pdu.Pdu;
import cn.net.dratelix.pdu.ZipUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Api {

    private static final String TAG = Config.TAG + "-" + Api.class.getSimpleName();

    /**
     * Message codes posted from the OkHttp callback: updated means Pdu.dp.update returned true,
     * not-updated means it returned false, and error covers network failure, a non-200 status and
     * an empty unzipped body.
     */
    private static final int SUCCESS_UPDATED = 1, SUCCESS_NOT_UPDATED = 2, ERROR = 3;

    /**
     * Bound to the Looper of the constructing thread, so the callback and Pdu.cmd.run run there
     * rather than on the OkHttp worker thread; returning false passes the message on to the
     * Handler's own handleMessage.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String mObj;
            // Only the updated case checks rt.s before answering.
            switch (msg.what) {
                case SUCCESS_UPDATED:
                    mObj = (String) msg.obj;
                    JSONObject response = JSON.parseObject(mObj);
                    // rt.s is read as a string and parsed, so anything other than "true" in any
                    // letter case, including a missing value, counts as failure and sends the raw
                    // body to onError.
                    if (Boolean.parseBoolean(Pdu.dp.getJsonData(response, "rt.s"))) {
                        String cmd = Pdu.dp.getJsonData(response, "rt.d.cmd");
                        // A command takes the place of onResponse only when there is an Activity
                        // and the unit key is neither startup_first nor startup. Instances from
                        // the two-argument constructor have no Activity, so they always reach
                        // onResponse.
                        if (!TextUtils.isEmpty(cmd) && ac != null && !TextUtils.equals(unitkey, "startup_first") && !TextUtils.equals(unitkey, "startup")) {
                            Pdu.cmd.run(ac, cmd);
                        } else {
                            apiCallBack.onResponse(mObj, true);
                        }
                    } else {
                        apiCallBack.onError(mObj);
                    }
                    break;
                case SUCCESS_NOT_UPDATED:
                    mObj = (String) msg.obj;
                    apiCallBack.onResponse(mObj, false);
                    break;
                case ERROR:
                    mObj = (String) msg.obj;
                    apiCallBack.onError(mObj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Stays null when the two-argument constructor is used.
     */
    private Activity ac;
    private String requestParam;
    private ApiCallBack apiCallBack;
    private String action;
    /**
     * First slash segment of the action; stays null for the two-argument constructor.
     */
    private String unitkey;
    private OkHttpClient okHttpClient;
    private ApiParamBean apiParamBean;
    private OkHttpClient.Builder builder;
    /**
     * Update marker read from Pdu.dp in makeCommonParam and sent as the updated form field.
     */
    private String dpupdated;

    /**
     * 调用正常接口
     * @param ac context
     * @param action 行为id
     * @param p 请求参数
     * @param apiCallBack 接口响应
     */
    public Api(Context ac, String action, String p, ApiCallBack apiCallBack) {
        // The Context must be an Activity, or this cast throws ClassCastException.
        this.ac = (Activity) ac;
        this.action = action;
        // For "user/login" the unit key is "user"; an action without a slash makes the whole
        // action the unit key.
        this.unitkey = action.split("/")[0];
        requestParam = p;
        this.apiCallBack = apiCallBack;
        init();
    }

    /**
     * 调用初始化接口
     */
    public Api(Activity ac, String ukey, String p, ApiCallBack apiCallBack) {
        this.unitkey = ukey;
        // The built action always has a second segment, which getAPIUrl needs.
        this.action = ukey + "/" + Config.STR_INIT;
        this.ac = ac;
        this.requestParam = p;
        this.apiCallBack = apiCallBack;
        init();
    }

    /**
     * Sends an empty p, because encodeObj returns an empty string for empty input.
     */
    public Api(String action, ApiCallBack apiCallBack) {
        this.action = action;
        requestParam = "";
        this.apiCallBack = apiCallBack;
        init();
    }

    /**
     * Each instance builds its own client with a 10 MB (10,485,760-byte) response cache in the
     * external cache directory, so Config.context must be set before any Api is constructed.
     */
    private void init() {
        builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(Config.context.getExternalCacheDir(), 10 * 1024 * 1024));
        okHttpClient = builder.build();
    }

    public void request() {
        String url = getAPIUrl();

        //匹配白名单
        String host = Uri.parse(url).getHost();
        // When Config.enable is false, the request is dropped without any callback if the URL host
        // matches no entry in Config.BASE_URL_HOST; a URL with no host never matches.
        if (!Config.enable) {
            boolean isEnable = false;
            for (int i = 0; i < Config.BASE_URL_HOST.length; i++) {
                if (Config.BASE_URL_HOST[i].equals(host)) {
                    isEnable = true;
                }
            }
            if(!isEnable){
                return;
            }
        }

        // Must run before getRequestParamJson, which serialises the bean set here.
        apiParamBean = makeCommonParam();
        String requestParamJson = getRequestParamJson();
        Log.d(TAG, "url=" + url + ";p=" + requestParam + ";requestParam=" + requestParamJson);

        // p and s are zipped strings, or empty strings when there is nothing to send or zipping
        // fails.
        final FormBody requestBody = new FormBody.Builder()
                .add(Config.STR_VER, apiParamBean.ver)
                .add(Config.STR_CLIENTCODE, apiParamBean.clientcode)
                .add(Config.STR_UPDATED, apiParamBean.updated)
                .add(Config.P, apiParamBean.p)
                .add(Config.S, apiParamBean.s)
                .build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception itself is only logged; the callback receives Config.ERROR_MSG.
                Message msg = Message.obtain();
                msg.what = ERROR;
                msg.obj = Config.ERROR_MSG;
                handler.sendMessage(msg);
                Log.e(TAG, "onFailure：" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 is treated as a reply; any other status, including other 2xx
                // codes, ends in onError with FAILED_MSG.
                if (response.code() == 200) {
                    String rt = response.body().string();
                    // The body is decoded with the platform charset and unzipped; a body that does
                    // not unzip is reported as FAILED_MSG.
                    rt = decodeObj(rt.getBytes());
                    // Runs on the OkHttp thread before the message is posted, so Pdu.dp already
                    // holds the update when the Handler reacts; it is called even when rt is
                    // empty.
                    boolean ret = dpupdate(rt);
                    Message msg = Message.obtain();
                    // Empty rt gives ERROR with FAILED_MSG; otherwise update true gives
                    // SUCCESS_UPDATED and false gives SUCCESS_NOT_UPDATED, both carrying the
                    // unzipped body.
                    msg.what = TextUtils.isEmpty(rt) ? ERROR : ret ? SUCCESS_UPDATED : SUCCESS_NOT_UPDATED;
                    msg.obj = TextUtils.isEmpty(rt) ? Config.FAILED_MSG : rt;
                    handler.sendMessage(msg);
                } else {
                    Log.e(TAG, "onResponse coe un 200：" + response.body().string());
                    Message msg = Message.obtain();
                    msg.what = ERROR;
                    msg.obj = Config.FAILED_MSG;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Joins entries as key=value pairs separated by &, with values URL-encoded in the given
     * charset, e.g. {a: "x y"} with UTF-8 gives a=x+y. On an empty map, deleteCharAt(-1) throws
     * and the catch returns the empty buffer.
     */
    private StringBuffer getRequestData(Map<String, String> params, String encode) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * 组装url
     */
    private String getAPIUrl() {
        // When no format is stored, the default API description from Config is passed through
        // Pdu.dp.update and the format is read again.
        String storedFormat = Pdu.dp.get(Config.STR_C_API_URLFORMAT);
        if (TextUtils.isEmpty(storedFormat)) {
            Log.e(TAG, "assembleDefaultApi:" + Config.assembleDefaultApi());
            dpupdate(Config.assembleDefaultApi());
            storedFormat = Pdu.dp.get(Config.STR_C_API_URLFORMAT);
        }
        // The stored value goes through Pdu.dp.str before the placeholders are replaced with the
        // first and second slash segments. The action must contain a slash, or indexing [1] throws
        // ArrayIndexOutOfBoundsException.
        String urlFormat = Pdu.dp.str(storedFormat);
        return urlFormat.replace(Config.STR_REPLACE_UNITKEY, action.split("[/]")[0])
                .replace(Config.STR_REPLACE_ACTION, action.split("[/]")[1]);
    }

    /**
     * 组装公共参数
     */
    private ApiParamBean makeCommonParam() {
        // Every request carries the whole pending queue for the "all" group and for the current
        // unit, zipped into s; a missing or empty queue sends an empty s.
        dpupdated = Pdu.dp.get(Config.STR_C_DPSTATUS_UPDATED);
        JSONArray array = genSubmitQueueArray(unitkey);
        String sdata = "";
        //有提交数据,则取提交待提交数据队列.没有提交数据,提交空.
        if (array != null && array.size() > 0) {
            sdata = array.toJSONString();
            Log.d("TAG", "makeCommonParam: " + sdata);
        }
        ApiParamBean bean = new ApiParamBean();
        bean.ver = Config.ver;
        bean.clientcode = Config.clientcode;
        bean.updated = dpupdated;
        bean.p = encodeObj(requestParam);
        bean.s = encodeObj(sdata);
        return bean;
    }

    private String getRequestParamJson() {
        return JSON.toJSONString(apiParamBean);
    }

    /**
     * Bytes come from the platform default charset; empty input and a zip that returns nothing
     * both yield an empty string.
     */
    private static String encodeObj(String requestParam) {
        if (TextUtils.isEmpty(requestParam))
            return "";
        String encodeParam = ZipUtil.ZipString(requestParam.getBytes());
        if (TextUtils.isEmpty(encodeParam))
            return "";
        return encodeParam;
    }

    /**
     * Any exception from Pdu.dp.update is printed and treated as "not updated".
     */
    private boolean dpupdate(String rt) {
        try {
            return Pdu.dp.update(rt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A failed or empty unzip becomes an empty string, which request() reports as ERROR.
     */
    private String decodeObj(byte[] rt) {
        String decodeData = ZipUtil.UnZipString(rt);
        if (TextUtils.isEmpty(decodeData))
            return "";
        return decodeData;
    }

    /**
     * Reads the object stored under "s", shaped as {group: {key: request}}, and flattens the "all"
     * group and then the serviceKey group into entries like
     * {"k":"s.all.k1","v":{"action":...,"value":{...}}}. Returns null when nothing is stored and
     * an empty array when neither group exists. A serviceKey of "all" adds each item twice.
     */
    public JSONArray genSubmitQueueArray(String serviceKey) {
        //获取所有待提交的数据，
        String sqs = Pdu.dp.get("s");
        if (TextUtils.isEmpty(sqs))
            return null;

        List<Object> queueArrayList = new ArrayList<>();

        JSONObject submitQueue = JSON.parseObject(sqs);
        /**
         *   列出queue_XX \  queue_all 添加成消息数组
         */
        JSONObject allQueue = submitQueue.getJSONObject("all");
        if (allQueue != null) {
            for (String key : allQueue.keySet()) {
                JSONObject request = allQueue.getJSONObject(key);

                Map<String, Object> entry = new HashMap<String, Object>();
                entry.put("k", "s." + "all" + "." + key);

                Map<String, Object> entryValue = new HashMap<String, Object>();
                entryValue.put("action", request.getString("action"));
                entryValue.put("value", request);
                entry.put("v", new JSONObject(entryValue));
                queueArrayList.add(new JSONObject(entry));
            }
        }

        JSONObject unitQueue = submitQueue.getJSONObject(serviceKey);
        if (unitQueue != null) {
            for (String key : unitQueue.keySet()) {
                JSONObject request = unitQueue.getJSONObject(key);

                Map<String, Object> entry = new HashMap<String, Object>();
                entry.put("k", "s." + serviceKey + "." + key);

                Map<String, Object> entryValue = new HashMap<String, Object>();
                entryValue.put("action", request.getString("action"));
                entryValue.put("value", request);
                entry.put("v", new JSONObject(entryValue));
                queueArrayList.add(new JSONObject(entry));
            }
        }

        return new JSONArray(queueArrayList);
    }


    /**
     * Empty or null-parsing input returns false; a reply without rt, or with rt lacking s, throws
     * NullPointerException.
     */
    public static boolean isRtSuccess(String json) {
        JSONObject jsonObj = JSON.parseObject(json);
        if (jsonObj == null) {
            return false;
        }
        return jsonObj.getJSONObject("rt").getBoolean("s");
    }

}
