package cn.net.dratelix.pdu.unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Reaches the app's own pages by intent, in the app's package: a unit, widget or pop is the
 * Activity that the app declares for the action "cn.net.dratelix.pdu.unit." + unitkey (or
 * ".widget.", ".pop."), and a function is a broadcast.
 */
public class UnitController {

    private static final String ACTION = "cn.net.dratelix.pdu.";

    private static final UnitController unitController = new UnitController();

    private UnitController() {
    }

    public static UnitController getInstance() {
        return unitController;
    }

    public void open(Context context, String unitkey, String param) {
        context.startActivity(intent(context, "unit.", unitkey, param));
    }

    public void openWidget(Context context, String unitkey, String param) {
        context.startActivity(intent(context, "widget.", unitkey, param));
    }

    public void openPop(Context context, String unitkey, String param) {
        context.startActivity(intent(context, "pop.", unitkey, param));
    }

    /**
     * Returns to the unit's page and closes the pages above it.
     */
    public void back(Context context, String unitkey, String param) {
        Intent intent = intent(context, "unit.", unitkey, param);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Finishes the Activity that ran the command.
     */
    public void closeUnit(Context context, String unitkey, String param) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    public void function(Context context, String name, String param) {
        Intent intent = new Intent(ACTION + "function." + name);
        intent.setPackage(context.getPackageName());
        intent.putExtra("param", param);
        context.sendBroadcast(intent);
    }

    private Intent intent(Context context, String kind, String unitkey, String param) {
        Intent intent = new Intent(ACTION + kind + unitkey);
        intent.setPackage(context.getPackageName());
        intent.putExtra("unitkey", unitkey);
        intent.putExtra("param", param);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
