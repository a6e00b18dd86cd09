/*
 * Shows a two-row single-choice list for turning national info notifications off or on,
 * preselected from InfoDeliveryLogic.shouldPushInfo. Tapping a row only records its index in
 * mPosition. The setting button sends that index to the server through an anonymous
 * InfoDeliveryLogic whose endAPI callback closes the progress dialog and then either finishes the
 * screen or offers a retry. The list height is recomputed on window focus changes so that every
 * row is laid out at full height.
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

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.logic.InfoDeliveryLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * 全国配信設定画面
 *
 */
public class InfoSettingActivity extends ShufooBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** アイテム */
	private static final String[] DELIVERY_INFO_ITEMS = {"通知しない", "通知する"};

	private ProgressDialog mProgress;
	private final InfoSettingActivity self = this;
	
	/**
	 * Index into DELIVERY_INFO_ITEMS, where 0 means do not notify and 1 means notify; it starts
	 * from the saved state and is the value sent to the server.
	 */
	private int mPosition;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_setting);

		// タイトル
		LinearLayout ll = (LinearLayout) findViewById(R.id.titleBarForSettings);
		ll.setVisibility(View.VISIBLE);
		
		TextView tv = (TextView) ll.findViewById(R.id.titleBarSettings);
		tv.setText(getResources().getString(R.string.title_whole_news));
		
		ImageView closeButton = (ImageView) ll.findViewById(R.id.titleBarSettingsClose);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setOnClickListener(this);

		// 現在の設定状態
		mPosition = InfoDeliveryLogic.shouldPushInfo(this) ? 1 : 0;

        // アダプタ設定
		mListView = (ListView) findViewById(R.id.listViewInfo);
        // Row order must match the mPosition mapping: row 0 is off and row 1 is on.
        mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_INFO_ITEMS));
        mListView.setSelector(R.drawable.cell);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // リスナ設定
        mListView.setOnItemClickListener(this);

        // 初期状態
        mListView.setItemChecked(mPosition, true);

		// ボタン
		ImageView iv = (ImageView) findViewById(R.id.settingButton);
		iv.setOnClickListener(this);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, gained or lost; it is not done in onCreate because
		// list.getWidth() is still 0 before the first layout.
		setListViewHeight(mListView);
	}

	
	/**
	 * リストの高さを自動的に設定
	 */
	private void setListViewHeight(ListView list) {
	    ArrayAdapter<?> listAdapter = (ArrayAdapter<?>) list.getAdapter();
	    int sumHeight = 0;
	    // AT_MOST with the list's real width lets rows with wrapping text measure their true
	    // multi-line height.
	    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
	    for (int i = 0, n = listAdapter.getCount(); i < n; i++) {
	        View view = listAdapter.getView(i, null, list);
	        view.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
	        sumHeight += view.getMeasuredHeight();
	    }
	    // item間の余白を加算
	    sumHeight += (list.getDividerHeight() * (listAdapter.getCount() - 1));
	    // Example: two rows of 48 px with a 2 px divider give sumHeight = 48 + 48 + 2 * (2 - 1) =
	    // 98.
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    // Dividing and multiplying by scaledDensity happens in floating point, so the result is
	    // sumHeight again apart from truncation to int, for example 98 / 3.0 * 3.0 = 98.
	    int height = (int)(sumHeight / displayMetrics.scaledDensity * displayMetrics.scaledDensity);
	    ViewGroup.LayoutParams params = list.getLayoutParams();
	    params.height = height;
	    list.setLayoutParams(params);//リストの高さを設定
	    list.requestLayout();
	}	
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsWebInterface.sendScreenView(this, getResources().getString(R.string.title_whole_news));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleBarSettingsClose:
			finish();
			break;

		case R.id.settingButton:
		    // プログレス
		    mProgress = Common.showProgressDialog(this, null, Constants.MESSAGE_CONNECTING, null);

			// endAPI receives null on success and the exception on failure.
			new InfoDeliveryLogic() {
				@Override
				protected void endAPI(Exception error) {
					// The returned value is stored back, and the dialog is closed before either
					// the retry dialog or finish.
					mProgress = Common.endProgressDialog(mProgress);
					if (error != null) {
						// エラー
						Common.showRetry(self, Constants.MESSAGE_SETTING_ERROR, false, new android.content.DialogInterface.OnClickListener() {
							// Retry re-runs the whole settingButton branch with the same view: a
							// new progress dialog and a new request with the current mPosition.
							public void onClick(DialogInterface dialog, int which) {
								// 再試行
								InfoSettingActivity.this.onClick(v);
							}
						}
						, null);
					} else {
						// 成功
						InfoSettingActivity.this.finish();
					}
				}
			}.updateServerInfoDeliveryStatus(self, mPosition);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Nothing is sent here; the choice only reaches the server when the setting button is
		// pressed.
		mPosition = position;
	}
}
