/*
 * Lets the user choose whether new-arrival notifications for favorite shops are sent, using a
 * two-row single-choice list whose row position is the status value. The initial row comes from
 * FavoriteShopPushLogic's stored status; tapping a row changes only mIndex, and the setting button
 * sends mIndex to the server. After the server accepts, the status is stored locally only when no
 * my-area is set, and the screen closes; a failure offers a retry. On a configuration change the
 * layout is re-inflated and the checked row is restored from mBundle.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.FavoriteShopPushLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

public class FavoriteShopSettingActivity extends ShufooBaseActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Row order is the value sent: position 0 is "通知しない" (do not notify) and position 1 is "通知する"
     * (notify).
     */
    private static final String[] SELECT_ITEMS = {"通知しない", "通知する"};

    private ListView mListView;
    private ProgressDialog mProgress;
    /**
     * Carries the checked position across the layout rebuild in onConfigurationChanged within this
     * same instance.
     */
    private Bundle mBundle;
    private int mIndex;

    /**
     * Lets the inner listeners pass the activity and call its onClick.
     */
    private final FavoriteShopSettingActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_shop_setting);

        LinearLayout layout = (LinearLayout) findViewById(R.id.titleBarForSettings);
        layout.setVisibility(View.VISIBLE);
        TextView textView = (TextView) layout.findViewById(R.id.titleBarSettings);
        textView.setText("お気に入り店舗の新着情報");
        ImageView edit = (ImageView) layout.findViewById(R.id.titleBarSettingsClose);
        edit.setVisibility(View.VISIBLE);
        edit.setOnClickListener(this);

        // The stored status is used directly as the checked row position.
        mIndex = FavoriteShopPushLogic.getFavoriteShopPushStatus(this);
        mListView = (ListView) findViewById(R.id.listViewFavoriteArea);
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setItemChecked(mIndex, true);

        ImageView button = (ImageView) findViewById(R.id.settingButton);
        button.setOnClickListener(this);

        mBundle = new Bundle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        // Run when focus changes because by then the list has been laid out and has a width to
        // measure rows against.
        setListViewHeight(mListView);
    }
    
    /**
     * Sets the list height to fit every row. It measures each row with a fresh view and adds one
     * divider between each pair of rows; for example, two 48px rows with a 1px divider give 97.
     */
    private void setListViewHeight(ListView listView) {
        ArrayAdapter listAdapter= (ArrayAdapter)listView.getAdapter(); 
        // It caps each row at the list's width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST); 
        int totalHeight = 0;
        for (int i = 0, c = listAdapter.getCount(); i < c; i++) { 
            View listItem = listAdapter.getView(i, null, listView); 
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED); 
            totalHeight += listItem.getMeasuredHeight(); 
        } 
        totalHeight += listView.getDividerHeight() * (listAdapter.getCount() - 1);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Dividing and multiplying by the same scaledDensity in float gives back about
        // totalHeight, and the cast truncates it to an int.
        int height = (int)(totalHeight / metrics.scaledDensity * metrics.scaledDensity);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
    
    /**
     * setContentView replaced every view, so the title bar, adapter, listeners and checked row
     * must all be bound again on the new views.
     */
    private void reInitView() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.titleBarForSettings);
        layout.setVisibility(View.VISIBLE);
        ImageView close = (ImageView) layout.findViewById(R.id.titleBarSettingsClose);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(this);

        TextView textView = (TextView) layout.findViewById(R.id.titleBarSettings);
        textView.setText("お気に入り店舗の新着情報");

        // Restores the position saved by saveViewData just before the layout was replaced.
        mIndex = mBundle.getInt("POSITION");

        mListView = (ListView) findViewById(R.id.listViewFavoriteArea);
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setItemChecked(mIndex, true);
        // The new list has no width until it is laid out, so it is measured after that.
        mListView.post(new Runnable() {
            public void run() {
                setListViewHeight(mListView);
            }
        });
        
        ImageView settingButton = (ImageView) findViewById(R.id.settingButton);
        settingButton.setOnClickListener(self);
    }
    
    /**
     * Must run before setContentView so the current choice survives reInitView.
     */
    private void saveViewData() {
        mBundle.putInt("POSITION", mIndex);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        saveViewData();
        // The layout is rebuilt in place, and the activity is not recreated, so state is carried
        // through mBundle.
        setContentView(R.layout.favorite_shop_setting);
        reInitView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsWebInterface.sendScreenView(this, "お気に入り店舗の新着情報");
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Only records the choice; nothing is saved or sent until the setting button is pressed.
        switch (parent.getId()) {
            case R.id.listViewFavoriteArea:
                mIndex = position;
                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBarSettingsClose:
                finish();
                break;
            // Any click other than close, here the setting button, sends the chosen status to the
            // server.
            default:
                mProgress = Common.showProgressDialog(this, null, Constants.MESSAGE_CONNECTING, null);
                new FavoriteShopPushLogic() {
                    @Override
                    protected void endAPI(Exception e) {
                        mProgress = Common.endProgressDialog(mProgress);
                        if (e != null) {
                            // Retry calls onClick again with the same view, which shows a new
                            // progress dialog and resends mIndex as it is then.
                            Common.showRetry(self, Constants.MESSAGE_SETTING_ERROR, false, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    self.onClick(v);
                                }
                            }, null);
                        } else {
                            MyAreaLogic myAreaLogic = new MyAreaLogic();
                            // The local status is written only when getMyArea returns null; in
                            // either case the screen then closes.
                            if (myAreaLogic.getMyArea(FavoriteShopSettingActivity.this) == null) {
                                FavoriteShopPushLogic.setFavoriteShopPushStatus(
                                        FavoriteShopSettingActivity.this, mIndex);
                            }
                            FavoriteShopSettingActivity.this.finish();
                        }
                    }
                }.updateServerPushStatus(this, mIndex);
                break;
        }
    }

}
