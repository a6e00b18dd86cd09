/*
 * Shows the user's favorite shops from the local FavoriteTable as a drag-sortable list with a
 * delete button on each row. When it is started with a shop id extra, it first fetches that shop
 * through APIShop, checks it, inserts it with FavoriteDao and then shows the list; otherwise it
 * shows the list at once. getFavorite owns mCursor, closing the previous cursor before each new
 * query. favoriteTableBeanList is shared by the activity and the adapter, and the adapter's
 * update() writes the dragged order back to index_. Closing the screen returns whether any
 * favorites remain.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jp.pelriza.ecnavixshufoo.api.APIShop;
import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.FavoriteDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.entities.FavoriteTableBean;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;

public class FavoriteEditingActivity extends ShufooBaseListActivity implements View.OnClickListener {
    /**
     * Kept so the anonymous listeners below can reach the activity without qualifying this.
     */
    private Context context = FavoriteEditingActivity.this;
    private FavoriteListAdapter mFavoriteListAdapter = null;
    /**
     * Alpha 128 of 255 makes both row highlight colors half transparent over the row background.
     */
    private static final int SELECTED_BG_COLOR = Color.argb(128, 255, 255, 255);
    private static final int HOVER_BG_COLOR = Color.argb(128, 255, 102, 0);

    private DragnDropListView mDragnDropListView;

    private SQLiteDatabase db;
    /**
     * Reassigned by getFavorite, which closes the cursor held here before querying again, so only
     * the latest cursor stays open.
     */
    private Cursor mCursor;

    /**
     * Filled by setDragDropListView and handed to the adapter, whose constructor assigns the same
     * list back to this field.
     */
    private ArrayList<FavoriteTableBean> favoriteTableBeanList;

    /**
     * Where clause for FavoriteDao.update; the ? is bound to a row's android id, so each update
     * touches exactly one row by _id.
     */
    public final String SQL_UPDATE_FAVORITE_CONDITION_KEY = "_id = ?";

    private ProgressDialog mProgressDialog;
    private APIShop mApiShop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_editing);

        LinearLayout titleBarLinerLayout = (LinearLayout) findViewById(R.id.titleBarForSettings);
        titleBarLinerLayout.setVisibility(View.VISIBLE);
        TextView textView = (TextView) titleBarLinerLayout.findViewById(R.id.titleBarSettings);
        textView.setText("お気に入り店舗の管理");

        TextView notifyText = (TextView) findViewById(R.id.favLinkText);
        AndroidUtil.setText(notifyText, Html.fromHtml("お気に入り通知の設定は、 <a href=\"shufoo://launch/"
                + "?page=setfavinfo\">お気に入り店舗の新着情報</a> で変更できます。"));
        notifyText.setOnClickListener(this);

        ImageView edit = (ImageView) titleBarLinerLayout.findViewById(R.id.titleBarSettingsClose);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // With a shop id extra the list is built only after the API result has been checked and
        // saved; without one, the else branch builds it at once.
        if (extras != null && extras.getString(Constants.KEY_SHOP_ID) != null) {
            mProgressDialog = Common.showProgressDialog(FavoriteEditingActivity.this);
            String shopid = extras.getString(Constants.KEY_SHOP_ID);
            mApiShop = new APIShop(FavoriteEditingActivity.this, new APIShop.APIShopHolder() {

                @Override
                public void endAPIShop(APIShop apiShop, Exception e) {
                    // The dialog is closed before any branch, so every outcome below starts with
                    // no progress dialog showing.
                    mProgressDialog = Common.endProgressDialog(mProgressDialog);

                    if (e != null) {
                        // Retry reopens the progress dialog and restarts the same APIShop
                        // instance, so the result comes back to this same callback; a
                        // MalformedURLException on retry leaves the dialog open.
                        Common.showRetry(context, false, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mProgressDialog = Common.showProgressDialog(context);
                                    mApiShop.start();
                                } catch (MalformedURLException e) {
                                    // 何もしない。
                                }
                            }
                        });
                        return;
                    } else {
                        // An empty or null shop name is treated as no data and stops before any
                        // insert.
                        if (TextUtils.isEmpty(mApiShop.shopName_)) {
                            Common.showErrorNoTitle(context, context
                                    .getString(R.string.error_data_not_found), true);
                            return;
                        } else {
                            // When FavoriteDao refuses the insert, the dialog only reloads the
                            // list on "はい" and nothing is written.
                            if (!FavoriteDao.canInsert(mApiShop.shopId_)) {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(FavoriteEditingActivity.this);
                                dlg
                                        .setTitle(Constants.MESSAGE_FAVORITE_ADD_COMP)
                                        .setPositiveButton("はい",
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        reloadData();
                                                    }
                                                });
                                AlertDialog alertDialog = dlg.create();
                                alertDialog.show();
                                return;
                            }
                            // The test is true once the count reaches MAX_FAV_SHOP, so a count
                            // equal to the limit is already refused and the table never grows past
                            // the limit through this path.
                            if (Constants.MAX_FAV_SHOP - 1 < FavoriteDao.count()) {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(FavoriteEditingActivity.this);
                                dlg
                                        .setMessage(
                                                Constants.MESSAGE_FAV_EXCEEDED)
                                        .setPositiveButton("はい",
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        reloadData();
                                                    }
                                                });
                                AlertDialog alertDialog = dlg.create();
                                alertDialog.show();
                                return;

                            }
                        }
                        // Reached only after both checks pass; the list is drawn later, from
                        // saveFavorite's callback.
                        saveFavorite();
                    }
                }
            }, shopid, 6);

            try {
                // start can fail synchronously with MalformedURLException, in which case the
                // callback never runs, so the dialog is closed here instead.
                mApiShop.start();
            } catch (MalformedURLException e) {
                mProgressDialog = Common.endProgressDialog(mProgressDialog);
                Common.showError(this, context.getString(R.string.error_data), true);
            }
        } else {
            setDragDropListView();
        }
    }

    /**
     * Builds the adapter from a fresh query; the rows come ordered by index_ descending, so the
     * list order follows the stored index.
     */
    private void setDragDropListView() {
        mCursor = getFavorite();
        favoriteTableBeanList = null;
        if (mCursor.getCount() != 0) {
            favoriteTableBeanList = new ArrayList<FavoriteTableBean>();

            if (mCursor.moveToFirst()) {
                do {
                    FavoriteTableBean favoriteTableBean = new FavoriteTableBean();
                    // Column positions 0 to 4 follow the column order of FavoriteDao.ALL used in
                    // getFavorite's query.
                    favoriteTableBean.setAndroidId(mCursor.getString(0));
                    favoriteTableBean.setShopId(mCursor.getString(1));
                    favoriteTableBean.setShopName(mCursor.getString(2));
                    favoriteTableBean.setAddress(mCursor.getString(3));
                    favoriteTableBean.setIndex(mCursor.getString(4));
                    favoriteTableBeanList.add(favoriteTableBean);
                } while (mCursor.moveToNext());
            }

            if (favoriteTableBeanList != null) {
                mFavoriteListAdapter = new FavoriteListAdapter(this, favoriteTableBeanList);

                mDragnDropListView = (DragnDropListView) findViewById(android.R.id.list);
                mDragnDropListView.setAdapter(mFavoriteListAdapter);
            }

            // Sorting and editing are switched on again after each rebuild.
            mDragnDropListView.setSortMode(true);
            mDragnDropListView.setEditMode(true);

        } else {
            // With no rows, the list area is swapped for the empty view instead of building an
            // adapter.
            favEditDispChange();
        }
    }

    /**
     * Copies id, name and category from the API result. The list is reloaded only when the insert
     * reports no error; an error is shown and closes the screen, as the other add errors do.
     */
    private void saveFavorite() {
        try {
            FavoriteDao favoriteDao = new FavoriteDao(new FavoriteDao.FavoriteHolder() {

                @Override
                public void endFavorite(Exception e, boolean update) {
                    if (e == null) {
                        reloadData();
                    } else {
                        Common.showError(context, context.getString(R.string.error_data), true);
                    }
                }
            }, "お気に入り店舗の管理");
            // The DAO takes its values from these fields, so they must be set before insert is
            // called.
            favoriteDao.shopId_ = mApiShop.shopId_;
            favoriteDao.shopName_ = mApiShop.shopName_;
            favoriteDao.categoryId_ = mApiShop.categoryId_;
            favoriteDao.insert(this);
        } catch (Exception e) {
            // Covers a failure when constructing the DAO or starting the insert, as opposed to an
            // error reported later through endFavorite.
            Common.showError(context, context.getString(R.string.error_data), true);
        }
    }

    /**
     * Hides the list and shows the empty ScrollView.
     */
    private void favEditDispChange() {

        LinearLayout listLayout = (LinearLayout) findViewById(R.id.favoriteList);
        listLayout.setVisibility(View.GONE);

        ScrollView emptyView = (ScrollView) findViewById(R.id.favoriteEditEmpty);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * On success the callback reloads the list; errors here pass false to showError, unlike the
     * add path, which passes true.
     */
    private void deleteFavorite(String shopId) {
        try {
            FavoriteDao favoriteDao = new FavoriteDao(new FavoriteDao.FavoriteHolder() {

                @Override
                public void endFavorite(Exception e, boolean update) {
                    if (e == null) {
                        reloadData();
                    } else {
                        Common.showError(context, context.getString(R.string.error_data), false);
                    }
                }
            }, "お気に入り店舗の管理");
            favoriteDao.delete(this, shopId);
        } catch (Exception e) {
            Common.showError(context, context.getString(R.string.error_data), false);
        }

        // The cursor is reopened after the delete call, so mCursor reflects the table when the
        // close button reads its count.
        mCursor = getFavorite();
    }

    /**
     * Closes the previous cursor, then queries every FavoriteDao.ALL column with the highest
     * index_ first; for example, rows with index 3, 1 and 2 come back as 3, 2, 1.
     */
    private Cursor getFavorite() {

        if (mCursor != null) {
            mCursor.close();
        }
        db = ShufooDBAccessor.getReadableDatabase();
        mCursor = db.query("FavoriteTable", FavoriteDao.ALL, null, null, null, null, "index_ DESC");

        return mCursor;
    }

    public void reloadData() {
        // This cursor is used only for the emptiness check; setDragDropListView queries again and
        // closes it.
        mCursor = getFavorite();
        if (mCursor.getCount() == 0) {
            favEditDispChange();
        } else {
            setDragDropListView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics on every resume, not only on first creation.
        AnalyticsWebInterface.sendScreenView(this, "お気に入り店舗の管理");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Returns RESULT_OK with FavData set to true when any favorite rows remain; if no
            // cursor was opened yet, as while the API fetch is still running, the bundle has no
            // FavData key.
            case R.id.titleBarSettingsClose:
                intent = new Intent();
                Bundle data = new Bundle();
                if (mCursor != null) {
                    data.putBoolean("FavData", mCursor.getCount() != 0);
                }
                intent.putExtras(data);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.favLinkText:
                // Goes to the notification setting screen without setting a result, so the caller
                // receives the default result.
                finish();
                intent = new Intent(this, FavoriteShopSettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Binds FavoriteTableBean rows and tracks a selected and a hover row for the drag list; -1 in
     * either position means no row.
     */
    class FavoriteListAdapter extends ArrayAdapter<FavoriteTableBean>
            implements DragnDropListView.SortableAdapter {

        private LayoutInflater inflater = null;

        private int selectedPosition = -1;
        private int hoverPosition = -1;

        public FavoriteListAdapter(Context context, ArrayList<FavoriteTableBean> list) {
            super(context, R.layout.favorite_item, list);
            favoriteTableBeanList = list;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            FavoriteTableBean item = favoriteTableBeanList.get(position);

            // A recycled row reuses the ViewHolder stored in its tag, avoiding repeated
            // findViewById calls.
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.favorite_item, parent, false);
                holder = new ViewHolder();
                holder.shopId = (TextView) view.findViewById(R.id.valueFavoriteShopId);
                holder.shopName = (TextView) view.findViewById(R.id.textViewFavoriteShopName);
                holder.deleteButton = (ImageView) view.findViewById(R.id.buttonFavoriteDelete);
                holder.moveButton = (DragnDropListView) view.findViewById(R.id.buttonFavoriteMove);
                view.setTag(holder);
            }

            // 選択・マウスオーバー時の色変更処理
            if (selectedPosition == hoverPosition) {
                if (position == selectedPosition) {
                    view.setBackgroundColor(HOVER_BG_COLOR);
                } else {
                    view.setBackgroundResource(android.R.drawable.list_selector_background);
                }
            } else {
                if (position == selectedPosition) {
                    view.setBackgroundColor(SELECTED_BG_COLOR);
                } else if (position == hoverPosition) {
                    view.setBackgroundColor(HOVER_BG_COLOR);
                } else {
                    view.setBackgroundResource(android.R.drawable.list_selector_background);
                }
            }

            holder.shopId.setText(item.getShopId());
            holder.shopName.setText(item.getShopName());
            // A new listener is bound each time the row is drawn, capturing the shop id now shown
            // in this row, so recycled views delete the right shop.
            holder.deleteButton.setOnClickListener(new DeleteButtonListener(holder.shopId.getText()
                    .toString()));
            return view;
        }

        public void setSelectedPosition(int position) {
            // Redraws only on a real change, so repeated calls with the same position during a
            // drag do not rebind every row.
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        }

        public void setHoverPosition(int position) {
            if (hoverPosition != position) {
                hoverPosition = position;
                notifyDataSetChanged();
            }
        }

        /**
         * Does nothing unless the list reports a drag. Otherwise it numbers rows from size down to
         * 1 and writes each value to index_ by android id. For example, with three rows the top
         * gets 3 and the bottom gets 1, which the index_ DESC query then reads back in the same
         * order.
         */
        public void update() {
            if (mDragnDropListView.isDragFlag()) {
                int l = favoriteTableBeanList.size();
                for (int i = 0; i < favoriteTableBeanList.size(); i++) {
                    favoriteTableBeanList.get(i).setIndex(String.valueOf(l));
                    ContentValues cv = new ContentValues();
                    cv.put("index_", favoriteTableBeanList.get(i).getIndex());
                    FavoriteDao.update(context, cv, SQL_UPDATE_FAVORITE_CONDITION_KEY, new String[] {favoriteTableBeanList.get(i)
                            .getAndroidId() });
                    l -= 1;
                }
            }
        }
    }

    /**
     * Holds the shop id captured when the row was bound and deletes that shop on click.
     */
    private class DeleteButtonListener implements View.OnClickListener {

        private String shopId_;

        public DeleteButtonListener(String shopId) {
            shopId_ = shopId;
        }

        public void onClick(View v) {
            deleteFavorite(shopId_);
        }
    }

    /**
     * Per-row view references stored in the row's tag by getView.
     */
    class ViewHolder {
        TextView shopId;
        TextView shopName;
        ImageView deleteButton;
        DragnDropListView moveButton;
    }

}
