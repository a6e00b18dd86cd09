/*
 * Keeps the push registration ID in MyMessagingService.regId_, backed by the default shared
 * preferences. setupRegistrationId first saves the current static ID, then reads the user's area.
 * A background thread posts both to a server and reports success or failure through an optional
 * callback.
 */
package jp.pelriza.ecnavixshufoo.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.net.HttpURLConnection;

import jp.pelriza.ecnavixshufoo.MyMessagingService;
import jp.pelriza.ecnavixshufoo.R;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;

import okhttp3.Response;

public class RegistrationUtil {

    public static String getRegistrationId(Context context) {
        // The in-memory value comes first; only when it is empty is it reloaded from preferences,
        // and it stays "" if nothing was stored.
        if(StringUtils.isEmpty(MyMessagingService.regId_)){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            MyMessagingService.regId_ = pref.getString(Constants.KEY_REGISTRATION_ID,  "");
        }
        return MyMessagingService.regId_;
    }

    public static void setRegistrationId(Context context, String regId) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(Constants.KEY_REGISTRATION_ID, regId).apply();
    }

    /**
     * context is used for preferences, request parameters and the error string, while con is used
     * only for the area lookup.
     */
    public static void setupRegistrationId(final Context context, Context con, final OnDatabaseUpdateCallback callback) {
        // 非同期でプッシュ登録を行う
        Logger.debug("token registered");
        setRegistrationId(context, MyMessagingService.regId_);

        // The area is read on the calling thread before the worker starts, and the Runnable
        // captures it as a final variable.
        final MyArea myArea = new MyAreaLogic().getMyArea(con);
        // The callback runs on this worker thread, not the main thread, so UI work inside done
        // must be posted back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    String url = "https://api.example/t/allianceapp/push/regist_push_user_android.php";
                    Response response = Common.sendPostRequest(url, new PushParamListForPost(context).setPushParam(context, myArea).getList());
                    status = response.code();

                    // A non-200 status is turned into an exception so that it shares the catch
                    // path with network failures.
                    if (HttpURLConnection.HTTP_OK != status) {
                        Logger.debug("status: " + status);
                        // 失敗の通知はcatch側で行う
                        throw new Exception(context.getString(R.string.error_msg_network));
                    }
                    if (callback != null) callback.done(true);

                } catch (Exception e) {
                    e.printStackTrace();

                    // Any exception, whether from sending or from the status check, reports false.
                    if (callback != null) callback.done(false);
                }
            }
        }).start();
    }

    public static abstract class OnDatabaseUpdateCallback {
        public abstract void done(boolean success);
    }

}
