/*
 * Lets the user choose whether new-timeline notifications are sent for their registered area,
 * using a two-row single-choice list, and saves that choice to the server. The initial row comes
 * from MiniChirashiDeliveryLogic, and row taps only update positionMyArea_. The setting button
 * sends that position. The close button finishes without sending. A configuration change stores
 * the position in bundle_, re-inflates the layout and rebuilds the views through reInitView. Once
 * the window has focus, the list is sized to fit all of its rows.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.ProgressDialog;
import android.content.Context;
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
import jp.pelriza.ecnavixshufoo.logic.MiniChirashiDeliveryLogic;
import jp.pelriza.ecnavixshufoo.logic.MyAreaLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * 新着タイムライン通知設定画面
 */
public class MiniChirashiSettingActivity extends ShufooBaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Carries positionMyArea_ across onConfigurationChanged: saveViewData writes it and reInitView
	 * reads it back. It is created at the end of onCreate, so both must run after onCreate.
	 */
	private Bundle bundle_;

	/**
	 * Used inside the retry listener, where plain this would be the anonymous listener, to call
	 * this activity's onClick again.
	 */
	private final MiniChirashiSettingActivity self = this;

	/**
	 * Index into SELECT_ITEMS and the value passed to the server: 0 means no notification, 1 means
	 * notify.
	 */
	private int positionMyArea_;
	private ListView mListView;
	private Context context = this;

	/**
	 * Holds the dialog shown while the server update runs. It is replaced by the return value of
	 * Common.endProgressDialog when the request ends.
	 */
	private ProgressDialog progress_;
	/**
	 * Row order matters: a row's position is the value sent, so "通知しない" must stay at 0 and "通知する"
	 * at 1.
	 */
	private static final String[] SELECT_ITEMS = {"通知しない", "通知する"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mini_setting);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);

		// Title Bar
		TextView tv = (TextView) titleBar.findViewById(R.id.titleBarSettings);
		tv.setText("新着タイムライン");

		ImageView iv = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(this);

		// 自エリア位置初期設定
		positionMyArea_ = (MiniChirashiDeliveryLogic.shouldPushMyArea(context)) ? 1 : 0;

		mListView = (ListView) findViewById(R.id.listViewMiniMyArea);
		MyAreaLogic logic = new MyAreaLogic();

		// With no registered area, the message and the list are hidden and the position is forced
		// to 0, so pressing the setting button sends "no notification".
		if (logic.getMyArea(this) == null) {
			findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			positionMyArea_ = 0;
		} else {
			mListView.setAdapter(
					new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));

			mListView.setSelector(R.drawable.cell);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(this);
			// Checks the row that matches the stored setting, for example row 1 when
			// shouldPushMyArea returned true.
			mListView.setItemChecked(positionMyArea_, true);
		}

		// shop seting button
		ImageView btnSetting = (ImageView) findViewById(R.id.settingButton);
		btnSetting.setOnClickListener(this);

		bundle_ = new Bundle();

	}

	/**
	 * Rebuilds the same views as onCreate after setContentView has replaced the layout. It takes
	 * the position from bundle_ rather than from the delivery logic, so a choice tapped but not
	 * yet sent survives the change.
	 */
	private void reInitView() {

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);

		// 閉じるボタン
		ImageView btnClose = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(this);

		TextView tv = (TextView) titleBar.findViewById(R.id.titleBarSettings);
		tv.setText("新着タイムライン");

		// If saveViewData never ran, getInt returns 0.
		positionMyArea_ = bundle_.getInt("POSITION_MYAREA");

		mListView = (ListView) findViewById(R.id.listViewMiniMyArea);
		MyAreaLogic logic = new MyAreaLogic();

		if (logic.getMyArea(this) == null) {
			findViewById(R.id.messageMiniMyArea).setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			positionMyArea_ = 0;
		} else {
			mListView.setAdapter(
					new ArrayAdapter<String>(this, R.layout.delivery_item, SELECT_ITEMS));

			mListView.setSelector(R.drawable.cell);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setOnItemClickListener(this);
			mListView.setItemChecked(positionMyArea_, true);
		}

		// shop seting button
		ImageView iv = (ImageView) findViewById(R.id.settingButton);
		iv.setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs here and not in onCreate because the list has no measured width until it has been
		// laid out.
		setListViewHeight(mListView);

	}

	private void saveViewData() {
		bundle_.putInt("POSITION_MYAREA", positionMyArea_);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Must run before setContentView and reInitView, which reads the value back from bundle_.
		saveViewData();
		setContentView(R.layout.mini_setting);
		reInitView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsWebInterface.sendScreenView(this, "新着タイムライン");
	}

	/**
	 * Makes the list as tall as all its rows so it never scrolls. Each row is measured at most as
	 * wide as the list, with unbounded height, and the heights are summed along with the dividers
	 * between rows. Returns early when there is no adapter.
	 */
	private void setListViewHeight(View listView) {

		ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((ListView) listView)
				.getAdapter();
		// 自エリア未設定時はアダプタが無い
		if (adapter == null) {
			return;
		}

		int wSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.AT_MOST);

		final int count = adapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, (ListView) listView);
			item.measure(wSpec, View.MeasureSpec.UNSPECIFIED);

			totalHeight += item.getMeasuredHeight();
		}
		// There is one divider fewer than rows: two rows of 48px with a 1px divider give 48 + 48 +
		// 1 = 97.
		totalHeight += ((ListView) listView).getDividerHeight()
				* (adapter.getCount() - 1);

		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		totalHeight = (int) (totalHeight / m.scaledDensity * m.scaledDensity);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.listViewMiniMyArea:
			// Only records the choice; nothing is sent until the setting button is pressed.
			positionMyArea_ = position;
			break;
		}
	}

	@Override
	public void onClick(final View view) {

		// Any view other than the close button, which here is the setting button, sends
		// positionMyArea_ to the server.
		if (view.getId() != R.id.titleBarSettingsClose) {
			progress_ = Common.showProgressDialog(this, null, Constants.MESSAGE_CONNECTING, null);
			new MiniChirashiDeliveryLogic() {
				@Override
				protected void endAPI(final Exception e) {

					progress_ = Common.endProgressDialog(progress_);

					if (e != null) {

						// Retry calls onClick again with the same view, so it resends whatever
						// positionMyArea_ holds at that moment.
						Common.showRetry(context, Constants.MESSAGE_SETTING_ERROR, false,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										self.onClick(view);
									}
								}, null);

					} else {

						MyAreaLogic logic = new MyAreaLogic();

						// The local delivery status is written here only when no area is
						// registered.
						if (logic.getMyArea(MiniChirashiSettingActivity.this) == null) {
							MiniChirashiDeliveryLogic.updateMiniDeliveryStatus(MiniChirashiSettingActivity.this, positionMyArea_);
						}

						// The screen closes only after a successful update; after an error it
						// stays open behind the retry dialog.
						finish();
					}

				}
			}.updateServerMiniChirashiDeliveryStatus(this, positionMyArea_);

		} else {
			finish();
		}
	}
}
