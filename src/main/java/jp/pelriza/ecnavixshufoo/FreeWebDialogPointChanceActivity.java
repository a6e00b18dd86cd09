/*
 * A Dialog that loads a given URL into the point-chance layout's WebView with JavaScript on and a
 * cleared cache, each time show() is called. It is registered with DialogLogic on every show, and
 * the close image or the back button dismisses it. Apart from the layout and the WebView id, it
 * works the same way as the plain web dialog.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import jp.pelriza.ecnavixshufoo.logic.DialogLogic;

/**
 * WebView Dialog
 */
public class FreeWebDialogPointChanceActivity extends Dialog {
    public FreeWebDialogPointChanceActivity(Context context, String urlStr) {
        super(context, R.style.NoticeDialogTheme);
        this.context = context;
        this.urlStr = urlStr;
    }

    @Override
    public void show() {
        super.show();
        DialogLogic.addReference(this);
        // Built inside show(), after super.show(), so showing it again inflates a fresh layout and
        // reloads urlStr.
        setContentView(R.layout.point_chance_dialog);
        WebView webView = (WebView) findViewById(R.id.pointChanceWebView);
        webView.setVisibility(View.VISIBLE);
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(urlStr);
        ImageView noticeCloseButton = (ImageView) findViewById(R.id.noticeCloseButton);
        noticeCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 FreeWebDialogPointChanceActivity.this.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    Context context;

    /**
     * The page address given to the constructor; it is loaded as is, with no check for null or
     * empty.
     */
    String urlStr;
}
