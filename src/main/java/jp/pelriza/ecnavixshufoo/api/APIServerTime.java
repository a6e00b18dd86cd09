/*
 * Fetches the server time once for any number of waiting callers and falls back to the local clock
 * on failure. Each getServerTime overload queues its holder under sLocker, either strongly or
 * through a WeakReference, and calls startRequest, which starts a request only if none is pending
 * in sInstance. apiBaseDidLoad parses the 14-digit yyyyMMddHHmmss body into mServerTime or
 * substitutes the local time. onResponse then, under the same lock, notifies and clears both
 * queues and resets sInstance so the next call starts a fresh request.
 */
package jp.pelriza.ecnavixshufoo.api;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;

/**
 * サーバー時間取得API
 */
public class APIServerTime extends APIBase implements APIBase.APIBaseHolder {

    private final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    private static APIServerTime sInstance = null;
    private static Object sLocker = new Object();
    private static ArrayList<ServerTimeHolder> sServerTimeHolders = null;
    /**
     * Weakly held holders may be collected before the response arrives; callbackHolderRefs skips
     * those whose reference is already cleared.
     */
    private static ArrayList<WeakReference<ServerTimeHolder>> sServerTimeHolderRefs = null;
    private Date mServerTime;
    private Exception mException;

    private APIServerTime() {}

    public static void getServerTime(ServerTimeHolder holder) {
        synchronized (sLocker) {
            if (sServerTimeHolders == null) {
                sServerTimeHolders = new ArrayList<ServerTimeHolder>();
            }
            if (holder != null) {
                sServerTimeHolders.add(holder);
            }
            startRequest();
        }
    }

    public static void getServerTime(WeakReference<ServerTimeHolder> holderRef) {
        synchronized (sLocker) {
            if (sServerTimeHolderRefs == null) {
                sServerTimeHolderRefs = new ArrayList<WeakReference<ServerTimeHolder>>();
            }
            if (holderRef != null) {
                sServerTimeHolderRefs.add(holderRef);
            }
            startRequest();
        }
    }

    private static void startRequest() {
        // A holder queued while a request is pending is served by that request instead of starting
        // another.
        if (sInstance == null) {
            sInstance = new APIServerTime();
            sInstance.start();
        }
    }

    private void start() {
        try {
            doAPI(this, "https://flyer.example/t/deliverychirashi/servertime.php");
        } catch (MalformedURLException e) {

        }
    }

    @Override
    public void apiBaseDidLoad(String content, Exception error) {
        if (error == null) {
            try {
                mServerTime = FORMAT.parse(content);
                // A successful parse returns early, skipping the local-time fallback below.
                return;
            } catch (ParseException e) {
                mException = e;
                Log.w(Constants.TAG, "サーバ時刻変換エラー");
            }
        } else {
            // On a load error, queued holders get the error and the local time in onResponse.
            Log.w(Constants.TAG, "サーバ時刻取得エラー");
        }
        Log.v(Constants.TAG, "サーバー時刻取得エラーの為、ローカル時刻を取得します。");
        mServerTime = AndroidUtil.getLocalTime();
    }

    @Override
    protected void onResponse(Exception error, String content) {

        synchronized (sLocker) {

            // A request error replaces any exception set while parsing.
            if (error != null) {
                mException = error;
            }

            callbackHolders();
            callbackHolderRefs();

            // Cleared inside the lock after both queues are emptied, so each queued holder is
            // called exactly once. A later call then starts a new instance with fresh mServerTime
            // and mException.
            sInstance = null;
        }

    }

    private void callbackHolders() {
        if (sServerTimeHolders != null && sServerTimeHolders.size() > 0) {
            for (ServerTimeHolder holder : sServerTimeHolders) {
                holder.serverTimeDidLoad(mException, mServerTime);
            }

            sServerTimeHolders.clear();
        }
    }

    private void callbackHolderRefs() {

        if (sServerTimeHolderRefs != null && sServerTimeHolderRefs.size() > 0) {

            for (WeakReference<ServerTimeHolder> ref : sServerTimeHolderRefs) {
                ServerTimeHolder holder = ref.get();
                if (holder != null) {
                    holder.serverTimeDidLoad(mException, mServerTime);
                }
            }

            sServerTimeHolderRefs.clear();
        }

    }

    public interface ServerTimeHolder {
        void serverTimeDidLoad(Exception error, Date serverTime);
    }


}
