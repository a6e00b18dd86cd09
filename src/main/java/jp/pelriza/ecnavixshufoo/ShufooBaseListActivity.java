/*
 * ListActivity base that sends the hardware volume keys to the media stream and calls
 * ShufooDBAccessor.init on every onStart. It also stores a pause time in onPause for onResume to
 * check. When ActivityResumeChecker reports that the resume is no longer valid, the activity
 * finishes; otherwise the stored pause time is cleared.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.ListActivity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;

import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;

public class ShufooBaseListActivity extends ListActivity {

	/**
	 * キーボードを非表示にする
	 */
	protected void hideKeyboard() {
		// With no focused view there is no window token to hide from, so the window's soft input
		// mode is set to keep the keyboard hidden.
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
		 * タイムアウトしている場合は画面を終了する
		 */
		if (!ActivityResumeChecker.isAliveActivity()) {
			// The screen closes itself on an invalid resume; unlike onPause, no pause time is
			// touched on this path.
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
	 * 開始
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every onStart, including each return from the background, not only on first
		// creation.
		ShufooDBAccessor.init(this);
	}

	/**
	 * 一時停止
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Skipped while finishing, so a screen that is closing records no pause time.
		if (!isFinishing()) {
			/**
			 * 一時停止に対応した時間を保持
			 */
			ActivityResumeChecker.updateLastPauseDate();
		}
	}

	/**
	 * 停止
	 */
	@Override
	protected void onStop() {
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
