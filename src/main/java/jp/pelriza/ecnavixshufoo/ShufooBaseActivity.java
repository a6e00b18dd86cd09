/*
 * Base activity for non-menu screens, adding orientation checks, keyboard hiding, flyer history
 * saving and a resume timeout. onPause records a pause time unless the activity is finishing.
 * onResume asks ActivityResumeChecker whether the activity is still alive; if not it dismisses
 * dialogs, may request garbage collection, restarts from LaunchActivity and finishes, otherwise it
 * clears the stored pause time. saveHistory copies the flyer held in contents_ into a new
 * HistoryDao row.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.pelriza.ecnavixshufoo.api.APIContents;
import jp.pelriza.ecnavixshufoo.dao.HistoryDao;
import jp.pelriza.ecnavixshufoo.dao.ShufooDBAccessor;
import jp.pelriza.ecnavixshufoo.logic.DialogLogic;
import jp.pelriza.ecnavixshufoo.util.ActivityResumeChecker;

/**
 * メニュー関係以外のベースアクティビティ。<br>
 */

public class ShufooBaseActivity  extends CallingModalActivity {
	
	/**
	 * Must be set by a subclass before saveHistory is called, which reads contents_.chirashi_
	 * without a null check.
	 */
	protected APIContents contents_;
	
	/**
	 *  ランドスケープ状態か否か
	 */
	public boolean isOrientationLandscape(){
		return ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE );
	}
	
	/**
	 * ポートレート状態か否か
	 */
	public boolean isOrientationPortrait(){
		return ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
	}


	/**
	 * キーボードを非表示にする
	 */
	protected void hideKeyboard(){
		View focusView = getCurrentFocus();
		// フォーカスするものが無い場合は常に隠す
		if ( focusView == null ) {
			// With no focused view there is no window token to pass, so the window's soft input
			// mode is set to always hidden instead.
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		} else {
			InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), 0 );
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!ActivityResumeChecker.isAliveActivity()) {
			Log.d("Shufoo", "activity is resume time limit over.");
						
			DialogLogic.dismissAll();//タイムアウトするといままで出してたダイアログが残る。

			// Garbage collection is requested only when free heap is under one eighth of the
			// total; e.g. total 64 MB with under 8 MB free.
			if (Runtime.getRuntime().freeMemory() < (Runtime.getRuntime().totalMemory() / 8)) {
				Log.i("Shufoo", "low memory @ BaseFragmentActivity#onResume ");
				System.gc();
			}
			
			// The timed-out activity is replaced by LaunchActivity and finished.
			startActivityForResult(new Intent(this, LaunchActivity.class), 0);
			finish();
		} else {
			ActivityResumeChecker.clearLastPauseDate();
		}
		
		// Notifications are cleared on every resume, in both branches.
		MyMessagingService.clearAllNotification();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// The database accessor is re-initialised on every onStart with this activity as context.
		ShufooDBAccessor.init( this );
	}
	
	/**
	 * 表示中のチラシを閲覧履歴に保存する
	 */
	protected void saveHistory() {
		final HistoryDao history = new HistoryDao();
		
		history.androidId_ = contents_.chirashi_.androidId_;
		history.searchType_ = contents_.chirashi_.searchType_;
		history.shopId_ = contents_.chirashi_.shopId_;
		history.shopName_ = contents_.chirashi_.shopName_;
		history.shopIndex_ = contents_.chirashi_.shopIndex_;
		history.groupId_ = contents_.chirashi_.groupId_;
		history.groupIdFirstShop_ = contents_.chirashi_.groupIdFirstShop_;
		// One millisecond timestamp feeds both formatted strings, so the date and date-time text
		// always agree; both use the default time zone.
		history.date_ = Calendar.getInstance().getTime().getTime();
		history.dateString_ = new SimpleDateFormat("yyyy/MM/dd").format( history.date_ );
		history.dateTimeString_ = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format( history.date_ );
		history.categoryId_ = contents_.chirashi_.categoryId_;
		history.newShop_ = contents_.chirashi_.newShop_;
		history.coupon_ = contents_.chirashi_.coupon_;
		history.id_ = contents_.chirashi_.id_;
		history.title_ = contents_.chirashi_.title_;
		history.thumb_ = contents_.chirashi_.thumb_;
		history.contentURI_ = contents_.chirashi_.contentURI_;
		history.chirashiIndex_ = contents_.chirashi_.chirashiIndex_;
		history.contentId_ = contents_.chirashi_.contentId_;
		history.timeShowPermit_ = contents_.chirashi_.timeShowPermit_;
		history.publishStartTime_ = contents_.chirashi_.publishStartTime_;
		history.publishEndTime_ = contents_.chirashi_.publishEndTime_;
		history.publishDisplayTime_ = contents_.chirashi_.publishDisplayTime_;
		history.ticker_ = contents_.chirashi_.ticker_;
		history.insert();
		
	}
	
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a pause of an activity that is not finishing updates the last pause date.
		if (!isFinishing()) {
			ActivityResumeChecker.updateLastPauseDate();
		}	

	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

}
