package jp.pelriza.ecnavixshufoo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import jp.pelriza.ecnavixshufoo.constants.Constants;

/**
 * FragmentActivityからモーダルページのFragmentを呼ぶ共通処理
 *
 */
public class CallingModalActivity extends FragmentActivity {

	/**
	 * ModalFragmentを呼び出す
	 * @param url	ページURL
	 * @param title	ページTitle
	 * @param visibleBackButton	戻るボタンを表示するか
	 * @param tag	呼び出し元識別用のtag
	 */
	public final void callModalFragment( final String url, final String title, boolean visibleBackButton, String tag) {
		callModalFragment( url, title, visibleBackButton, tag, true, null );
	}

	/**
	 * ModalFragmentを呼び出す ※ 商品idを渡す
	 * @param url	ページURL
	 * @param title	ページTitle
	 * @param visibleBackButton	戻るボタンを表示するか
	 * @param tag	呼び出し元識別用のtag
	 * @param strId 商品ID
	 */
	public final void callModalFragment( final String url, final String title, boolean visibleBackButton, String tag, String strId) {
		callModalFragment( url, title, visibleBackButton, tag,true, strId );
	}

	/**
	 * ModalFragmentを呼び出す ※ 最終的にほとんどここを展開する
	 * @param url	ページURL
	 * @param title	ページTitle
	 * @param visibleBackButton	戻るボタンを表示するか
	 * @param tag	呼び出し元識別用のtag
	 * @param blSend_strId catalystを送信するか否かのフラグ
	 * @param strId	商品ID
	 */
	public final void callModalFragment(final String url, final String title, boolean visibleBackButton, String tag,
										boolean blSend_strId, final String strId){

		// Only hosts ending in ".shufoo.net", plus "pelriza.jp" and its subdomains, open in the
		// modal. Any other URL, or one with no host, goes to an external viewer and no fragment is
		// added.
		if (!isServiceHost( url )) {
			openBrowser( url );
			return;
		}

		// Extras are written onto this activity's own intent, not a new one, so they stay set
		// until the next call overwrites them.
		Intent intent = this.getIntent();

		// Boundle Intent
		intent.putExtra("key_title_", title);
		intent.putExtra("key_url_", url);
		intent.putExtra("key_backbtn_visible_", visibleBackButton);

		// The stored flag is the inverse of blSend_strId. Both shorter overloads pass true, so
		// they always store false here.
		if (blSend_strId == false) {
			// catalystを送信しない
			intent.putExtra("dont_send_catalyst_", true);
		} else {
			// catalystを送信する
			intent.putExtra("dont_send_catalyst_", false);
		}

		// Uses baseFragmentRoot when the current layout has it, otherwise viewerRoot.
		int rootId = R.id.baseFragmentRoot;
		if( this.findViewById(R.id.baseFragmentRoot) == null ){
			rootId = R.id.viewerRoot;
		}
		ModalWebFragment modalWebFragment = new ModalWebFragment();
		// Arguments are set only for a non-null, non-empty id; otherwise the fragment gets no
		// arguments at all.
		if (strId != null){
			if (! strId.isEmpty()){
				// Boundleデータへも商品IDの格納を行う
				Bundle bundle = new Bundle();
				bundle.putString("item_id", strId);
				modalWebFragment.setArguments( bundle );
			}
		}
		this.addFragmentOn(rootId, modalWebFragment, tag);



		// ModalFragment が閉じる際に一覧側用のFragmentの更新を行う
		this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Each call registers a new listener. It acts only once the back stack is empty,
				// meaning every modal has closed. It then refreshes the attached fragments and
				// removes itself.
				if( fragmentManager.getBackStackEntryCount() == 0 ){
					for (Fragment fragment : fragmentManager.getFragments()) {
						if (fragment == null)
							continue;
						// 呼び出し元Fragmentの判別によりJSの挙動を分ける
						if (Constants.isDebug) Log.d("calling modal", fragment.toString());
						if( fragment instanceof ChirashiWebFragment )	{
							((ChirashiWebFragment)fragment).reloadSearchHistory();
						}
						// A ChirashiWebFragment is also a ShufooBaseWebFragment, so it gets both
						// calls.
						if( fragment instanceof ShufooBaseWebFragment ){
							((ShufooBaseWebFragment)fragment).loadJSTrack();
						}
					}
					CallingModalActivity.this.getSupportFragmentManager().removeOnBackStackChangedListener( this );
				}
			}
		});
	}

	/**
	 * ModalFragmentの表示.
	 * @param rootId MainActivityのViewGroupのID
	 * @param addedFragment 新しく表示するFragmnet
	 * @param tag 呼び出し元識別用のtag
	 */
	protected final void addFragmentOn(int rootId, Fragment addedFragment, String tag ){
		// The back stack entry is named by the tag. Popping it brings the count back down and
		// triggers the listener above.
		getSupportFragmentManager().beginTransaction()
				.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
				.add( rootId, addedFragment, tag )
				.addToBackStack( tag )
				.commit();
	}

	private static boolean isServiceHost(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		return host.endsWith(".shufoo.net") || host.equals("pelriza.jp") || host.endsWith(".pelriza.jp");
	}

	public final void openBrowser(String url) {
		Uri uri = Uri.parse(url);

		Intent i = new Intent();
		i.setData(uri);
		i.setAction(Intent.ACTION_VIEW);
		// NEW_TASK lets the viewer start outside this activity's task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

	}

}
