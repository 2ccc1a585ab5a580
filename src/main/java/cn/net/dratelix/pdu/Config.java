/*
 * Holds the pdu module's shared static settings: an enable flag, the allowed host and package
 * lists, the API base URL built from them, message and tag strings, placeholder tokens and key
 * names, and runtime values that Pdu.init fills in. assembleDefaultApi turns baseUrl into a
 * serialized JSON patch. Every field is a mutable public static, so any code can change these
 * values at any time.
 */
package cn.net.dratelix.pdu;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class Config {
    /**
     * Stays false until Pdu.init finds the running app's package name in PACKAGE_NAME.
     */
    public static boolean          enable          = false;

    public static String[]         BASE_URL_HOST   = new String[] {"app2.pdu.example"};
    public static String[]         PACKAGE_NAME    = new String[] {"com.zhidian.ykt3.app"};

    public static String           baseUrl         = "https://" + BASE_URL_HOST[0] + "/v3/api/";

    public static String           ERROR_MSG       = "网络异常";
    public static String           FAILED_MSG      = "服务器忙";

    public static String           TAG             = "PDU";

    public static String           STR_INIT        = "init";
    /**
     * These tokens match the literal placeholders in the urlformat that assembleDefaultApi writes.
     */
    public static String           STR_REPLACE_UNITKEY = "[unitkey]";
    public static String           STR_REPLACE_ACTION = "[action]";

    public static String           STR_C_API_URLFORMAT            = "c.api.urlformat";
    public static String           STR_C_DPSTATUS_UPDATED         = "c.dpstatus.updated";
    public static String           STR_SYN_C_API_URLFORMAT        = "syn.c.api.urlformat";

    public static String           STR_SYN_C_DPSTATUS_UPDATED     = "syn.c.dpstatus.updated";

    public static String           STR_VER                        = "ver";
    public static String           STR_CLIENTCODE                 = "clientcode";
    public static String           STR_UPDATED                    = "updated";
    public static String           P                              = "p";
    public static String           S                              = "s";

    /** 版本 */
    public static String           ver;
    /** 设备id */
    public static String           clientcode;
    /**
     * Null until Pdu.init stores the root folder path and context.
     */
    public static String           unitFolderPath;
    public static Context          context;

    /**
     * Builds {"dp":[{"k":"c.api","v":{"baseurl":baseUrl,"urlformat":...}}]} with a single item and
     * returns it as a JSON string, so it reflects baseUrl at the time of the call.
     */
    public static String assembleDefaultApi() {
        JSONObject api = new JSONObject();
        api.put("baseurl", Config.baseUrl);
        api.put("urlformat", "{dp.c.api.baseurl}[unitkey]/[action]");

        JSONObject item = new JSONObject();
        item.put("k", "c.api");
        item.put("v", api);

        JSONArray dpArray=new JSONArray();
        dpArray.add(item);

        JSONObject patch = new JSONObject();
        patch.put("dp", dpArray);

        return patch.toJSONString();
    }
}
