/*
 * Fragment base that builds a plain WebView for subclasses only when the onAttach(Context, int)
 * overload is called; the framework's own onAttach(Context) does not create it.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Context;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * WebViewを保持するコアフラグメント
 */
public class ShufooBaseWebFragmentCore extends Fragment {
    public static final int MODE_XWALK = 0;
    public static final int MODE_ORG = 1;
    protected WebView webView;
    private final static boolean FORCE_XWALK = false;

    public ShufooBaseWebFragmentCore(){
    }

    public void onAttach(Context activity, int kind){
        super.onAttach(activity);
        webView = new WebView(activity);
    }


}
