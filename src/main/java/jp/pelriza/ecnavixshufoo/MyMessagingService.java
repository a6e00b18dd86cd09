/*
 * Receives FCM tokens and data messages and turns the messages into system notifications. Each
 * non-empty new token is stored in regId_ and registration starts. Each message is dropped if it
 * has no type, or if neither a my area nor favorite-shop push is set. Otherwise today's flyer
 * status is cleared for non-mini types and one notification is posted. The type chooses the
 * notification ID, the target activity and its extras. Types that share an ID replace each other's
 * notification. clearAllNotification removes every shown notification.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.CompatibleDao;
import jp.pelriza.ecnavixshufoo.logic.FavoriteShopPushLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.RegistrationUtil;

/**
 * FCMからPushされたメッセージを表示
 */
public class MyMessagingService extends FirebaseMessagingService {

    /**
     * Payload key whose value is forwarded as KEY_LOCATION_TYPE, only for the favsum type.
     */
    private static final String KEY_NEW_SHOP_LOCATION_ID = "location";

    /**
     * These IDs are both notification IDs and PendingIntent request codes, so a new push with the
     * same ID replaces the visible one.
     */
    public static int ID_NEW = 100001;
    public static int ID_MINI = 100002;
    public static int ID_INFO = 100003;
    public static int ID_EDM = 100004;
    public static int ID_FAV = 100005;

    /**
     * Latest token from onNewToken; static and empty until the first token arrives.
     */
    public static String regId_ = "";

    private final String KEY_MESSAGE = "message";
    private final String KEY_TYPE = "type";
    private final String KEY_URI = "uri";
    private final String KEY_SHOP_ID = "shopid";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            //nullやemptyの場合はレジストレーションを開始しない
            if (!TextUtils.isEmpty(token)) {
                regId_ = token;
                RegistrationUtil.setupRegistrationId(ShufooApp.getInstance().getApplicationContext(), this, null);
            }
        } catch (Exception e) {
            // Registration errors are printed and swallowed so the callback itself does not throw.
            e.printStackTrace();
        }
    }

    /**
     * メッセージを受信すると呼ばれる関数
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The channel must exist before notify, because the builder below sets its channel ID.
        LaunchActivity.createNotificationChannel();

        //Push Notification ペイロードより、各データ取得
        Map<String, String> messageData = remoteMessage.getData();
        String message = messageData.get(KEY_MESSAGE);
        String type = messageData.get(KEY_TYPE);
        String uri = messageData.get(KEY_URI);
        String shopId = messageData.get(KEY_SHOP_ID);
        String newShopLocationKey = messageData.get(KEY_NEW_SHOP_LOCATION_ID);

        if (TextUtils.isEmpty(type)) {
            // A message without a type posts nothing and leaves the flyer status unchanged.
            return;
        }

        Context context = ShufooApp.getInstance().getApplicationContext();

        //お気に入り・MyAreaは、設定されているものか確認
        if (new MyAreaLogic().getMyArea(context) == null &&
                FavoriteShopPushLogic.getFavoriteShopPushStatus(context) == 0) {
            // Dropped only when both checks hold: no my area and favorite-shop push status 0.
            return;
        }
        //ミニ以外はチラシの情報を削除
        if (!type.startsWith(Constants.PUSH_TYPE_MINI)) {
            // Prefix check, so any type starting with the mini prefix keeps the stored status.
            CompatibleDao.TodayChirashiStatusDao.removeTodayChirashiStatus(context);
        }
        //通知
        createNotifiCation(context, message, type, uri, shopId, newShopLocationKey);
    }

    /**
     * 通知を生成する
     */
    private static void createNotifiCation(Context context,
                                           String message,
                                           String type,
                                           String uri,
                                           String shopId,
                                           String newShopLocationKey) {

        // LaunchActivity is the default target; only the info type swaps in a different intent.
        Intent intent = new Intent(context, LaunchActivity.class);

        // Unknown types keep ID 0, so they all replace one another.
        int notificationId = 0;

        if (!TextUtils.isEmpty(type)) {
            // Favsum, mini-fav and flyer pushes all use ID_FAV, so only the latest of them stays
            // visible.
            if (type.equals(Constants.PUSH_TYPE_FAVSUM)) {
                notificationId = ID_FAV;
                intent.putExtra(Constants.KEY_LOCATION_TYPE, newShopLocationKey);
            } else if (type.equals(Constants.PUSH_TYPE_MINI_FAV)) {
                notificationId = ID_FAV;
                intent.putExtra(Constants.KEY_MINI_TYPE, 3);
                intent.putExtra(Constants.KEY_SHOP_ID, shopId);
            } else if (type.equals(Constants.PUSH_TYPE_CHIRASHI)) {
                notificationId = ID_FAV;
            } else if (type.equals(Constants.PUSH_TYPE_INFO)) {
                notificationId = ID_INFO;
                // A new intent replaces the default one; it gets the URI here and the type below.
                intent = new Intent(context, InfoNotifiCationActivity.class);
                intent.putExtra(Constants.KEY_INFO_URI, uri);
            } else if (type.equals(Constants.PUSH_TYPE_EDM)) {
                notificationId = ID_EDM;
            } else if (type.equals(Constants.PUSH_TYPE_FRESH) || type.equals(Constants.PUSH_TYPE_TODAY) || type.equals(Constants.PUSH_TYPE_TOMORROW)) {
                notificationId = ID_NEW;
            }
        }

        // The type is added to whichever intent was chosen, the info one included.
        intent.putExtra(Constants.KEY_PUSH_TYPE, type);
        // Tapping the notification starts a fresh task that holds only the target activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With FLAG_UPDATE_CURRENT and the ID as request code, a later push overwrites the earlier
        // extras. Example: two mini-fav pushes for shop A, then shop B, both use ID_FAV, so the
        // remaining notification opens shop B.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId,
                intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        String appName = context.getResources().getString(R.string.app_name);

        //通知を作成

        final Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.push_icon)
                .setColor(ContextCompat.getColor(context, R.color.push_icon))
                .setContentTitle(appName)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{0, 200, 100, 200, 100, 200})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        builder.setChannelId(Constants.CHANNEL_ID);

       final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already shown replaces that notification instead of adding one.
        manager.notify(notificationId, builder.build());
    }

    /**
     * 通知を全て削除します。
     */
    public static void clearAllNotification() {

        NotificationManager manager = (NotificationManager) ShufooApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll runs only when at least one notification is shown.
        if (manager.getActiveNotifications().length > 0) {
            manager.cancelAll();
        }
    }
}
