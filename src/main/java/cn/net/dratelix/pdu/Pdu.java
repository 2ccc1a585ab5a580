/*
 * Sets up the pdu module. The public init writes the version, client code, folder path and context
 * into Config. The private init then sets Config.enable if the package name is listed and creates
 * the Dp, Cmd and App instances held in static fields. The client code is kept in the "commoninfo"
 * SharedPreferences, so it is generated only when no value is stored. dp, cmd and app are null
 * until init runs.
 */
package cn.net.dratelix.pdu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.net.dratelix.pdu.app.App;
import cn.net.dratelix.pdu.cmd.Cmd;
import cn.net.dratelix.pdu.dp.Dp;
import cn.net.dratelix.pdu.utils.DeviceIdUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * @ClassName: Pdu   
 * @description: 基础业务
 */
public class Pdu {
    /** dp */
    public static Dp      dp;
    /** cmd */
    public static Cmd     cmd;
    /**
     * Assigned only by init(context); null before then.
     */
    public static App     app;

    /**
     * Pdu
     */
    private Pdu() {
        /** 构造函数  */
    }

    /**
     * 
     * @Title: init 
     * @description: 初始化pdu模块 
     * @param context  应用程序上下文
     * @param version  版本
     * @param rootFolderPath  根目录
     */
    public static void init(Context context, String version, String rootFolderPath) {
        // Config is filled before the private init creates the module instances.
        Config.ver = version;
        Config.clientcode = getClientCode(context);
        Config.unitFolderPath = rootFolderPath;
        Config.context = context;
        init(context);
    }

    /**
     * 
     * @Title: init 
     * @description: 检查包名并初始化各模块 
     * @param context 应用程序上下文
     */
    private static void init(Context context) {
        String packageName = context.getPackageName();

        // The loop does not break and never sets enable back to false; a package that does not
        // match leaves the flag unchanged.
        for (int i = 0; i < Config.PACKAGE_NAME.length; i++) {
            String pn = Config.PACKAGE_NAME[i];
            if (pn.equals(packageName)) {
                Config.enable = true;
            }
        }

        // These instances are created whether or not the package matched.
        dp = Dp.getInstance(context);
        cmd = Cmd.getInstance();
        app = App.getInstance(context);
    }

    /**
     * 
     * @Title: getClientCode 
     * @description: 获取设备id 
     * @param context 应用程序上下文
     * @return  设备id
     */
    @SuppressLint({"MissingPermission","HardwareIds","CommitPrefEdits"})
    public static String getClientCode(Context context){
        // A null context yields "" instead of a device id, and nothing is stored.
        if (context == null) {
            return "";
        }
        SharedPreferences kv = context.getSharedPreferences("commoninfo", Context.MODE_PRIVATE);
        String clientcode = kv.getString("clientcode", "");
        // Both a missing value and a stored empty string lead to a new id. apply() saves it
        // asynchronously, and later calls read the stored value.
        if(TextUtils.isEmpty(clientcode)){
            clientcode = DeviceIdUtil.getDeviceId(context);
            kv.edit().putString("clientcode", clientcode).apply();
        }
        return clientcode;
    }

    /**
     * 
     * @Title: isNumeric 
     * @description: 检测字符串是否仅由数字构成 
     * @param str 字符串
     * @return 是否仅由数字构成
     */
    @SuppressWarnings("unused")
    private static boolean isNumeric(String str) {
        // matches() with "[0-9]*" treats "" as numeric and only accepts ASCII digits: "123" gives
        // true, "12a" gives false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 
     * @Title: getmobile_model 
     * @description: 获取手机型号 
     * @return 手机型号
     */
    @SuppressWarnings("unused")
    private static String getmobile_model() {
        // Returns the device model string that the system reports.
        return Build.MODEL;
    }
}
