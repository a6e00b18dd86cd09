/*
 * Reads the push type and a URL from the starting intent and sorts the URL into a bean. A URL that
 * matches the web-URL pattern is passed on as a link to the My page push screen. Anything else is
 * parsed as a custom scheme, and its page parameter or scheme name picks a scheme key, with the
 * shop and contents IDs taken from regex groups. getPageID maps that key to a page number, and
 * goTPointPage packs the bean into LaunchActivity extras and finishes.
 */
package jp.pelriza.ecnavixshufoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

import jp.pelriza.ecnavixshufoo.constants.Constants;
import jp.pelriza.ecnavixshufoo.util.Logger;
import jp.pelriza.ecnavixshufoo.util.WebTransitionUtil;

/**
 * Relay with no UI. It turns the notification's URL into LaunchActivity extras and finishes. With
 * no intent or an empty URL, nothing is forwarded and it just finishes.
 */
public class InfoNotifiCationActivity extends Activity {
    /* 通知タイプ */
    private String mPushType;

    private InfoBean mInfoBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mPushType = intent.getStringExtra(Constants.KEY_PUSH_TYPE);
            String url = intent.getStringExtra(Constants.KEY_INFO_URI);

            if (!TextUtils.isEmpty(url)) {

                mInfoBean = new InfoBean();
                // 各スキーム情報を判定処理
                // URLの場合、そのリンクページに遷移する
                Matcher matcher = Constants.PATTERN_URL.matcher(url);
                // Only the first match is used, and group 0 (the whole match) becomes the link.
                // Any other groups are only logged.
                if (matcher.find()) {
                    for (int i = 0; i <= matcher.groupCount(); i++) {
                        Logger.debug("group" + i + ":" + matcher.group(i));
                        // URL
                        if (i == 0) {
                            mInfoBean.setLinkUrl(matcher.group(i));
                        }
                    }
                    mInfoBean.setPageNum(Constants.ACTIVITY_MYPAGE_PUSH);
                    goTPointPage(mInfoBean);
                } else {
                    ArrayList<String> arrayScheme = WebTransitionUtil
                            .parseScheme(url);
                    // The parsed list is read by position, so it must hold at least five entries:
                    // 1 is the scheme name and 4 the page parameter.
                    String schemeName = arrayScheme.get(1);
                    String schemePage = arrayScheme.get(4);
                    // The page parameter is checked before the scheme name, so "page=mytop" wins
                    // even on a shop-info scheme URL.
                    if ("page=mytop".equals(schemePage)) {
                        mInfoBean.setScheme(Constants.SCHEME_MYTOP);
                    } else if ("page=otheragree"
                            .equals(schemePage)) {
                        mInfoBean.setScheme(Constants.SCHEME_OTHERAGREE);
                    } else if (Constants.SCHEME_SHUFOOSHOPINFO
                            .equals(schemeName)) {
                        // 店舗トップ画面の場合
                        Matcher matcherShufooShopInfo = Constants.PATTERN_SHUFOOSHOPINFO
                                .matcher(url);
                        // If the pattern does not match, the scheme stays "", so getPageID falls
                        // back to the My page push page and the shop ID goes out as "".
                        if (matcherShufooShopInfo.find()) {
                            for (int i = 0; i <= matcherShufooShopInfo
                                    .groupCount(); i++) {
                                Logger.debug("group" + i + ":"
                                        + matcherShufooShopInfo.group(i));
                                // ShopId
                                if (i == 1) {
                                    mInfoBean.setShopId(matcherShufooShopInfo
                                            .group(i));
                                }
                            }
                            mInfoBean
                                    .setScheme(Constants.SCHEME_SHUFOOSHOPINFO);
                        }
                    } else if (Constants.SCHEME_SHUFOOCHIRASHIINFO
                            .equals(schemeName)) {
                        // チラシ画面の場合
                        Matcher matcherShufooChirashiInfo = Constants.PATTERN_SHUFOOCHIRASHIINFO
                                .matcher(url);
                        if (matcherShufooChirashiInfo.find()) {
                            for (int i = 0; i <= matcherShufooChirashiInfo
                                    .groupCount(); i++) {
                                Logger.debug("group" + i + ":"
                                        + matcherShufooChirashiInfo.group(i));
                                // ShopId
                                if (i == 2) {
                                    mInfoBean.setShopId(matcherShufooChirashiInfo
                                            .group(i));
                                } else if (i == 3) { // ContentsId
                                    mInfoBean
                                            .setContentsId(matcherShufooChirashiInfo
                                                    .group(i));
                                }
                            }
                            mInfoBean
                                    .setScheme(Constants.SCHEME_SHUFOOCHIRASHIINFO);
                        }
                    } else {
                        // Unknown scheme names fall back to the My page top.
                        mInfoBean.setScheme(Constants.SCHEME_MYTOP);
                    }

                    mInfoBean.setPageNum(getPageID(mInfoBean.getScheme()));
                    // 各schemeのリンクページに遷移する
                    goTPointPage(mInfoBean);
                }
            }
        }
        // 転送しなかった場合も中継画面を閉じる
        if (!isFinishing()) {
            finish();
        }
    }

    // LaunchActivityに遷移する
    private void goTPointPage(InfoBean infoBean) {
        // ページ番号に対応する遷移処理
        Intent intent = new Intent(this, LaunchActivity.class);
        // In the web-URL case, scheme, shop and contents keep their "" defaults; in the scheme
        // case, the link stays "".
        intent.putExtra(Constants.KEY_PAGE_NUM, infoBean.getPageNum());
        intent.putExtra(Constants.KEY_INFO_URI, infoBean.getLinkUrl());
        intent.putExtra(Constants.KEY_PUSH_TYPE, mPushType);
        // scheme key追加
        intent.putExtra(Constants.KEY_INFO_SCHEME_NAME, infoBean.getScheme());
        // 店舗IDとコンテンツIDを渡す
        intent.putExtra(Constants.KEY_SHOP_ID, mInfoBean.getShopId());
        intent.putExtra(Constants.KEY_CONTENTS_ID, mInfoBean.getContentsId());
        // CLEAR_TOP closes any activities above an existing LaunchActivity in the task instead of
        // stacking another one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // schemeから対応のしたPageIDを戻す
    private int getPageID(String schemeName) {

        // Empty or unrecognized keys both map to the My page push page. The four known keys map to
        // My page push, other agreement, shop info and the viewer.
        if (TextUtils.isEmpty(schemeName))
            return Constants.ACTIVITY_MYPAGE_PUSH;

        int pageID;
        if (Constants.SCHEME_MYTOP.equals(schemeName)) {
            pageID = Constants.ACTIVITY_MYPAGE_PUSH;
        } else if (Constants.SCHEME_OTHERAGREE.equals(schemeName)) {
            pageID = Constants.ACTIVITY_OTHER_AGREEMENT;
        } else if (Constants.SCHEME_SHUFOOSHOPINFO.equals(schemeName)) {
            pageID = Constants.ACTIVITY_SHOP_INFO;
        } else if (Constants.SCHEME_SHUFOOCHIRASHIINFO.equals(schemeName)) {
            pageID = Constants.ACTIVITY_VIEWER;
        } else {
            pageID = Constants.ACTIVITY_MYPAGE_PUSH;
        }
        return pageID;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the values carried to LaunchActivity; fields start as "" and 0, so a value that is
     * never set goes out as that default.
     */
    public class InfoBean {
        // スキーム情報
        private String scheme = "";
        private String linkUrl = "";
        private String shopId = "";
        private String contentsId = "";
        private int pageNum = 0;

        /**
         * scheme取得
         */
        public String getScheme() {
            return scheme;
        }

        /**
         * scheme設定
         */
        public void setScheme(String scheme) {
            this.scheme = scheme;
        }

        /**
         * linkUrl取得
         */
        public String getLinkUrl() {
            return linkUrl;
        }

        /**
         * linkUrl設定
         */
        public void setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
        }

        /**
         * shopId取得
         */
        public String getShopId() {
            return shopId;
        }

        /**
         * shopId設定
         */
        public void setShopId(String shopId) {
            this.shopId = shopId;
        }

        /**
         * contentsId取得
         */
        public String getContentsId() {
            return contentsId;
        }

        /**
         * contentsId設定
         */
        public void setContentsId(String contentsId) {
            this.contentsId = contentsId;
        }

        /**
         * pageNum取得
         */
        public int getPageNum() {
            return pageNum;
        }

        /**
         * pageNum設定
         */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }
}
