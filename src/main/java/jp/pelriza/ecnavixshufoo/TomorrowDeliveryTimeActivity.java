/*
 * Lets the user pick the hour for tomorrow's new-flyer notifications: 20, 21 or 22 o'clock, or do
 * not notify. The setting read through TomorrowDeliveryTimeLogic chooses the checked row. Row taps
 * only update mPosition. The settings button saves the choice locally, sends it through
 * PushDeliveryTimeDao, and then either closes the screen or puts back the earlier state and offers
 * a retry. The entity fields carry a Tm suffix, unlike the today screen.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.dao.PushDeliveryTimeDao;
import jp.pelriza.ecnavixshufoo.entities.TomorrowDeliveryTime;
import jp.pelriza.ecnavixshufoo.logic.TomorrowDeliveryTimeLogic;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * 明日の新着チラシのお届け時間設定画面
 */
public class TomorrowDeliveryTimeActivity extends ShufooBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** お届け時間の候補(TomorrowDeliveryTimeLogic の候補と同じ) */
	private static final int[] DELIVERY_HOURS = { 20, 21, 22 };

	/** 候補の時間と、最後に「通知しない」 */
	private static final String[] DELIVERY_TIME_ITEMS = { "20時台", "21時台", "22時台", "通知しない" };

	private final TomorrowDeliveryTimeLogic mLogic = new TomorrowDeliveryTimeLogic();
	private ListView mListView;
	/**
	 * Index into DELIVERY_TIME_ITEMS; 0 to 2 map to DELIVERY_HOURS, and 3 means do not notify.
	 */
	private int mPosition;
	private ProgressDialog mProgress;

	/**
	 * Lets the anonymous listeners below use the activity as a Context and as the click target.
	 */
	private final TomorrowDeliveryTimeActivity self = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_time_setting);

		LinearLayout titleBar = (LinearLayout) findViewById(R.id.titleBarForSettings);
		titleBar.setVisibility(View.VISIBLE);
		TextView title = (TextView) titleBar.findViewById(R.id.titleBarSettings);
		title.setText(Constants.PAGE_TITLE_TOMORROW_DELIVERY_TIME);
		ImageView btnClose = (ImageView) titleBar.findViewById(R.id.titleBarSettingsClose);
		btnClose.setVisibility(View.VISIBLE);
		btnClose.setOnClickListener(this);

		// Computed before the adapter is set so the stored choice can be checked right away.
		mPosition = getPosition(mLogic.getDeliveryHour(this));

		mListView = (ListView) findViewById(R.id.listViewDeliveryTime);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.delivery_item, DELIVERY_TIME_ITEMS));
		mListView.setSelector(R.drawable.cell);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		mListView.setItemChecked(mPosition, true);

		ImageView imgSetting = (ImageView) findViewById(R.id.settingButton);
		imgSetting.setOnClickListener(this);
	}

	/**
	 * 保存されている設定のリスト上の位置。未設定なら候補から選んでおく(保存は設定ボタンで)
	 */
	private int getPosition(TomorrowDeliveryTime deliveryTime) {
		if (deliveryTime.getNotNoticeFlagTm()) {
			// The do-not-notify row follows the three hours, at index 3.
			return DELIVERY_HOURS.length;
		}
		int position = indexOfHour(deliveryTime.getDeliveryTimeTm());
		// A stored hour such as 19, which is not a candidate, falls back to the index of the
		// automatic hour.
		return position >= 0 ? position : indexOfHour(mLogic.getDeliveryTimeAuto());
	}

	private int indexOfHour(int hour) {
		for (int i = 0; i < DELIVERY_HOURS.length; i++) {
			if (DELIVERY_HOURS[i] == hour) {
				return i;
			}
		}
		// -1 means the hour is not one of 20, 21 or 22.
		return -1;
	}

	/**
	 * 選んだ項目の設定を作る。「通知しない」では時間は前のまま
	 */
	private TomorrowDeliveryTime createDeliveryTime(TomorrowDeliveryTime previous) {
		TomorrowDeliveryTime deliveryTime = new TomorrowDeliveryTime();
		// Unlike the today screen, no notice flag is copied from the previous setting; only leave,
		// hour, minute and not-notice are set.
		deliveryTime.setLeaveFlagTm(false);
		if (mPosition < DELIVERY_HOURS.length) {
			deliveryTime.setDeliveryTimeTm(DELIVERY_HOURS[mPosition]);
			// A chosen hour gets the automatic minute from the logic class.
			deliveryTime.setDeliveryMinuteTm(mLogic.getDeliveryMinuteAuto());
			deliveryTime.setNotNoticeFlagTm(false);
		} else {
			// Do not notify keeps the earlier hour and minute next to the set flag.
			deliveryTime.setDeliveryTimeTm(previous.getDeliveryTimeTm());
			deliveryTime.setDeliveryMinuteTm(previous.getDeliveryMinuteTm());
			deliveryTime.setNotNoticeFlagTm(true);
		}
		return deliveryTime;
	}

	@Override
	public void onClick(final View v) {

		switch (v.getId()) {
			// 設定ボタン
			case R.id.settingButton:
				// Closed again in endRead on both outcomes.
				mProgress = Common.showProgressDialog(this, null, Constants.MESSAGE_CONNECTING, null);

				// プッシュ登録は保存された設定を送るので、先に保存して送り、送れなければ元に戻す
				final TomorrowDeliveryTime previous = mLogic.getDeliveryHour(self);
				// False when the lookup returns the -2 default, meaning tomorrow had no stored
				// setting before this save.
				final boolean previousSet = PushDeliveryTimeDao.getHourTypeTomorrow(self, -2) != -2;
				// Stored before the request, because the push registration sends the stored
				// values.
				mLogic.updateDeliveryHour(self, createDeliveryTime(previous));

				new PushDeliveryTimeDao() {

					@Override
					protected void endRead(Exception e) {
						mProgress = Common.endProgressDialog(mProgress);

						if (e != null) {
							if (!previousSet) {
								// 未設定に戻す(nullのキーは削除される)
								previous.setDeliveryTimeTm(null);
								previous.setNotNoticeFlagTm(null);
								previous.setLeaveFlagTm(null);
								previous.setDeliveryMinuteTm(null);
							}
							// Restores the earlier values, or the cleared ones, so the stored
							// setting matches the server again.
							mLogic.updateDeliveryHour(self, previous);

							Common.showRetry(self, Constants.MESSAGE_SETTING_ERROR, false, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Retry repeats the full save-and-send with the current row.
									self.onClick(v);
								}
							}, null);
						} else {
							// The screen closes only when sending succeeded.
							self.finish();
						}
					}
				}.updateServerDeliveryTime(self);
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
		// 設定ボタンを押すまでは保存も送信もしない
		this.mPosition = position;
	}
}
