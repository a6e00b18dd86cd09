/*
 * Changes the favorite-shop push setting on the server and mirrors it locally through
 * FavoriteShopDao once the server accepts it. updateServerPushStatus runs AsyncAPI, which builds
 * the push registration parameters from the user's area, sets miniFavoriteFlag to the requested
 * status and posts them. onPostExecute then saves the status on success and reports the outcome to
 * the subclass's endAPI. The static getter and setter read and write the stored status directly.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;
import android.util.Log;

import jp.pelriza.ecnavixshufoo.components.ConCurrentTask;
import jp.pelriza.ecnavixshufoo.dao.FavoriteShopDao;
import jp.pelriza.ecnavixshufoo.dao.PushParamListForPost;
import jp.pelriza.ecnavixshufoo.entities.MyArea;
import jp.pelriza.ecnavixshufoo.util.Common;

public abstract class FavoriteShopPushLogic {

    public static int getFavoriteShopPushStatus(Context context){
        FavoriteShopDao favoriteShopDao = new FavoriteShopDao(context);
        return favoriteShopDao.getFavoriteShopPushStatus();
    }

    public static void setFavoriteShopPushStatus(Context context, int status){
        FavoriteShopDao favoriteShopDao = new FavoriteShopDao(context);
        favoriteShopDao.setFavoriteShopPushStatus(status);
    }

    private class AsyncAPI extends ConCurrentTask<Void, Exception> {

        private Context mContext;
        private int mPushStatus;

        public AsyncAPI(Context context, int status) {
            super();
            mContext = context;
            mPushStatus = status;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception e = null;

            try {

                // 登録情報を取得
                MyArea myArea = new MyAreaLogic().getMyArea(mContext);

                // API Call
                PushParamListForPost plfp = new PushParamListForPost(mContext);
                plfp = plfp.setPushParam(mContext, myArea);
                plfp.miniFavoriteFlag = String.valueOf(mPushStatus);
                int statusCode = Common.sendPostRequest("https://api.flyerapp.example/t/allianceapp/push/regist_push_user_android.php",
                        plfp.getList()).code();

                // Any status other than 200 is logged and turned into an exception, so it is
                // reported the same way as a network failure.
                if (200 != statusCode) {
                    Log.w("flyerapp", "" + statusCode);
                    throw new Exception("通信に失敗しました");
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                e = e1;
            }

            return e;
        }

        @Override
        protected void onPostExecute(Exception result) {
            // The local setting is written only when no exception occurred, so on failure it keeps
            // its previous value; endAPI is called either way.
            if (result == null) {
                setFavoriteShopPushStatus(mContext, mPushStatus);
            }
            endAPI(result);
        }

    }

    protected abstract void endAPI(Exception e);

    public void updateServerPushStatus(Context context, int status){
        new AsyncAPI(context, status).execute();
    }

}
