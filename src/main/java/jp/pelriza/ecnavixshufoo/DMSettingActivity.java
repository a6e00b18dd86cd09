/*
 * Lets the user choose whether DM deliveries are notified, using a two-row single-choice list, and
 * sends that choice to the server. The checked row starts from DMDeliveryLogic.shouldPushDM, row
 * clicks only update mPosition, and nothing is sent until the setting button is pressed. A
 * successful update closes the screen, and a failed one offers a retry that repeats the same
 * request. The list's height is set to the measured height of its rows each time window focus
 * changes.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import jp.pelriza.ecnavixshufoo.logic.DMDeliveryLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * DM配信設定画面
 */
public class DMSettingActivity extends ShufooBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Row order matters: the index 0 or 1 is stored in mPosition and sent to the server as is, so
     * 0 means no notification and 1 means notification.
     */
    private static final String[] DELIVERY_INFO_ITEMS = { "通知しない", "通知する" };

    private ListView mListView;
    /**
     * Index of the checked row, 0 or 1, which the setting button handler sends.
     */
    private int mPosition;
    private ProgressDialog mProgress;

    /**
     * Lets the anonymous listeners below reach the activity, since this inside them refers to the
     * listener object.
     */
    private final DMSettingActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm_setting);

        LinearLayout title_bar = (LinearLayout) findViewById(R.id.titleBarForSettings);
        title_bar.setVisibility(View.VISIBLE);
        TextView title = (TextView) title_bar.findViewById(R.id.titleBarSettings);
        title.setText("DMお届け");
        ImageView btnClose = (ImageView) title_bar.findViewById(R.id.titleBarSettingsClose);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(this);

        // true maps to row 1 (通知する) and false to row 0, matching DELIVERY_INFO_ITEMS.
        this.mPosition = DMDeliveryLogic.shouldPushDM(this) ? 1 : 0;

        mListView = (ListView) this.findViewById(R.id.listViewDm);
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_INFO_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setItemChecked(mPosition, true);

        ImageView imgSetting = (ImageView) findViewById(R.id.settingButton);
        imgSetting.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs both when focus is gained and when it is lost, after the list has a width to
        // measure against.
        setListViewHeight(mListView);
    }


    /**
     * リストの高さを設定する
     */
    private void setListViewHeight(ListView listView) {
        ArrayAdapter<?> adapter = (ArrayAdapter<?>)listView.getAdapter();
        int totalHeight = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView); // カスタムviewを使っているならここで設定
            // A height spec of 0 is UNSPECIFIED with no size, so each row takes its natural height
            // within the list's width.
            listItem.measure(widthSpec, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Dividers sit only between rows, hence count minus one; for example, two 48px rows with a
        // 1px divider give 97.
        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dividing and multiplying by scaledDensity in float, then casting, only truncates any
        // fraction, so the pixel total stays essentially the same.
        totalHeight = (int)((totalHeight / metrics.scaledDensity) * metrics.scaledDensity);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // 設定ボタン
            case R.id.settingButton:
                // The dialog returned here is closed in endAPI through this same field.
                mProgress = Common.showProgressDialog(this, null, "設定中です", null);
                new DMDeliveryLogic() {

                    @Override
                    protected void endAPI(Exception e) {
                        mProgress = Common.endProgressDialog(mProgress);

                        if (e != null) {

                            Common.showRetry(self, "設定できませんでした", false, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry re-enters this handler with the same button view, so
                                    // the current mPosition is sent again under a new progress
                                    // dialog.
                                    self.onClick(v);
                                }
                            }, null);
                        } else {
                            // Only a successful update closes the screen.
                            self.finish();
                        }
                    }
                }.updateServerDMDeliveryStatus(self, mPosition);
                break;
            // 閉じるボタン
            case R.id.titleBarSettingsClose:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the choice; the server is updated when the setting button is pressed.
        this.mPosition = position;
    }
}
