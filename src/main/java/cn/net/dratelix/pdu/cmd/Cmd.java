package cn.net.dratelix.pdu.cmd;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.net.dratelix.pdu.Config;
import cn.net.dratelix.pdu.unit.UnitController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Cmd {

    private static final String TAG = Config.TAG + "-" + Cmd.class.getSimpleName();

    private static UnitController unitController = UnitController.getInstance();

    private static Cmd cmd = null;

    private Cmd() {
    }

    public static Cmd getInstance() {
        if (cmd == null) {
            synchronized (Cmd.class) {
                if (cmd == null) {
                    cmd = new Cmd();
                }
            }
        }
        return cmd;
    }

    public void run(Context context, String instruct) {
        if (TextUtils.isEmpty(instruct)) {
            Log.e(TAG, "instruct is empty");
            return;
        }
        String scheme;//命令
        String cmdcontent = "";//命令内容
        Map<String, Object> map = null;//命令参数
        if (instruct.contains("://") && instruct.split("://", 2).length >= 2 && !TextUtils.isEmpty(instruct.split("://", 2)[0]) && !TextUtils.isEmpty(instruct.split("://", 2)[1])) {
            scheme = instruct.split("://", 2)[0];
            String content = instruct.split("://", 2)[1];
            // Only the first ? separates: "home?" gives an empty parameter map. Without any ?, the
            // map stays null, and the units receive JSON.toJSONString(null).
            if (content.contains("?")) {
                cmdcontent = content.split("[?]", 2)[0];
                if (content.split("[?]", 2).length > 1) {
                    map = paramSplit(content.split("[?]", 2)[1]);
                }
            } else {
                cmdcontent = content;
            }
        } else {
            Log.e(TAG, "instruct format error,it should be xxxx://xxxx?a=a&b=b");
            return;
        }

        // Content such as "?a=1" leaves an empty command name and is rejected here.
        if (TextUtils.isEmpty(cmdcontent)) {
            Log.e(TAG, "instruct format error,it should be xxxx://xxxx?a=a&b=b");
            return;
        }
        switch (scheme) {
            case "openUnit":
                unitController.open(context, cmdcontent, JSON.toJSONString(map));
                break;
            case "openWidget":
                unitController.openWidget(context, cmdcontent, JSON.toJSONString(map));
                break;
            case "openPop":
                unitController.openPop(context, cmdcontent, JSON.toJSONString(map));
                break;
            case "back":
                unitController.back(context, cmdcontent, JSON.toJSONString(map));
                break;
            case "closeUnit":
                unitController.closeUnit(context, cmdcontent, JSON.toJSONString(map));
                break;
            case "doFunction":
                unitController.function(context, cmdcontent, JSON.toJSONString(map));
                break;
            // Unknown schemes are ignored without logging.
            default:
                return;
        }
    }


    /**
     * Returns null instead of throwing when the text does not parse.
     */
    private static JSONObject toJSONObject(String sjson) {
        JSONObject obj = null;
        try {
            obj = JSON.parseObject(sjson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static Map<String, Object> paramSplit(String part) {
        Map<String, Object> params = new HashMap<>();

        if (TextUtils.isEmpty(part))
            return params;

        // Any occurrence of url= triggers this branch, and the first four characters are cut off
        // wherever url= sits: "a=1&url=x" stores url as "1&url=x".
        if (part.contains("url=")) {
            int length = "url=".length();
            String url = part.substring(length);
            params.put("url", url);
        } else {
            // Only the first two = segments count, so "k=a=b" stores "a". Each value is tried as a
            // JSON object, then as an array, and otherwise kept as a string. A key with no = maps
            // to an empty string, an empty piece from && is skipped, and a repeated key keeps its
            // last value.
            String[] keyvalues = part.split("[&]");
            for (String keyvalue : keyvalues) {
                String[] parts = keyvalue.split("[=]");
                if (parts.length > 1) {
                    try {
                        JSONObject obj = JSONObject.parseObject(parts[1]);
                        params.put(parts[0], obj);
                    } catch (Exception e) {
                        try {
                            JSONArray obj = JSONObject.parseArray(parts[1]);
                            params.put(parts[0], obj);
                        } catch (Exception e1) {
                            params.put(parts[0], parts[1]);
                        }
                    }
                } else if (!TextUtils.isEmpty(parts[0])) {
                    params.put(parts[0], "");
                }
            }
        }
        return params;
    }


    /**
     * @return -1 not json,1 JSONObject ,2 JSONArray
     */
    public static final int isJSONValid(String test) {
        int ret = -1;
        try {
            JSONObject jsonObject = JSONObject.parseObject(test);
            ret = jsonObject != null ? 1 : -1;
        } catch (Exception ex1) {
            try {
                JSONArray.parseArray(test);
                ret = 2;
            } catch (Exception ex2) {
                // it is probably a primitive type like string, number as json
            }
        }
        return ret;
    }
}
