/*
 * FragmentActivity base for map screens that provides orientation helpers and keyboard hiding. It
 * also sends the volume keys to the media stream and calls ShufooDBAccessor.init on every onStart.
 * onPause stores a pause time and onResume checks it through ActivityResumeChecker. On an invalid
 * resume it dismisses all dialogs, requests a GC when free heap is below one eighth of the total,
 * starts LaunchActivity and finishes itself.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;

/**
 * FragmentActivityを継承した地図画面用の共通機能クラス
 */
public class ShufooBaseMapActivity extends FragmentActivity {

	/**
	 * 画面が横向きか否か
	 *
	 * @return trueならば横向き、falseならば縦向き
	 */
	protected boolean isOrientationLandscape() {
		// Each helper compares with a single constant, so an ORIENTATION_UNDEFINED configuration
		// makes both isOrientationLandscape and isOrientationPortrait return false.
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * 画面が縦向きか否か
	 *
	 * @return trueならば縦向き、falseならば横向き
	 */
	protected boolean isOrientationPortrait() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}





	/**
	 * キーボードを非表示にする
	 */
	protected void hideKeyboard() {
		// With no focused view there is no window token, so the window's input mode is set to keep
		// the keyboard hidden instead.
		if (getCurrentFocus() == null) {
			/**
			 * 画面が表示されたとき、キーボードは表示しない
			 */
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		else {
			InputMethodManager inputMethodManager =
					(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * メディアボリュームの変更
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * 再開チェック
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/**
		 * アクティビティに対し有効な再開か否かチェック
		 *
		 * タイムアウトしている場合はLaunchActivityを起動しそちらへ遷移
		 */
		if (!ActivityResumeChecker.isAliveActivity()) {
			// Invalid resume path: dialogs are closed, memory is checked, and control passes to
			// LaunchActivity.
			Log.d("Shufoo", "activity is resume time limit over.");

			/**
			 * ダイアログを全て閉じる
			 */
			DialogLogic.dismissAll();

			/**
			 * メモリ不足を検出
			 */
			if (Runtime.getRuntime().freeMemory() < Runtime.getRuntime().totalMemory() / 8) {
				/**
				 * ログを出力
				 */
				Log.i("Shufoo", "low memory @ ShufooBaseMapActivity#onResume ");

				/**
				 * GC
				 */
				System.gc();
			}

			/**
			 * LaunchActivity呼び出し
			 */
			Intent intent = new Intent(this, LaunchActivity.class);
			// LaunchActivity is started before this activity finishes, so the expired map screen
			// is not left on the back stack.
			startActivityForResult(intent, 0);
			finish();
		}
		/**
		 * 時間的にこのアプリを再開して問題がない場合
		 */
		else {
			/**
			 * 一時停止に対応した時間を初期化
			 */
			ActivityResumeChecker.clearLastPauseDate();
		}
	}

	/**
	 * 一時停止
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Only a pause that is not part of finishing stores a time for the next onResume to check.
		if (!isFinishing()) {
			/**
			 * 一時停止に対応した時間を保持
			 */
			ActivityResumeChecker.updateLastPauseDate();
		}
	}

	/**
	 * 開始
	 */
	@Override
	public void onStart() {
		super.onStart();

		ShufooDBAccessor.init(this);
	}

	/**
	 * 停止
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 破棄
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
