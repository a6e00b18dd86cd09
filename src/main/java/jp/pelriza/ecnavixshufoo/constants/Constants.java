/*
 * Holds the app's shared constants in one interface: endpoint URLs and printf-style URL templates,
 * key strings, integer codes for screens, search types, request codes and push types, Japanese
 * messages and page names, and precompiled regular expressions for the app's custom URL schemes.
 * Every field is implicitly public, static and final. Most are compile-time constants that javac
 * copies into each class that reads them. The few set by a method call, by Pattern.compile or by
 * the LatLng constructor are assigned once, when the interface itself is initialized.
 */
package jp.pelriza.ecnavixshufoo.constants;

import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Pattern;

/**
 * Declared as an interface so that a class implementing it can use these names unqualified. It
 * declares no abstract methods, so implementing it adds nothing to implement. Reading a
 * compile-time constant such as TAG does not initialize the interface; the first read of a
 * non-constant field, or a call to one of its static methods, does.
 */
public interface Constants {
	public final static String TAG = "ExS";

	/* サーバー */
	public static final String SERVER_PELRIZA_LOGIN = "https://pelriza.jp/app/chirashi/login/";// ECナビ×Shufooのサーバーと通信するためのログインAPI
	/**
	 * Shares its endpoint with API_DM_LIST further down. This form carries no placeholders, while
	 * API_DM_LIST adds a cooperation id, a page number and a page size.
	 */
	public static final String SERVER_DM_LIST = "https://www.shufoo.net/api/smartphone/dmSmartphoneList.php?responseFormat=json";// DMを取得するAPI
	public static final String SERVER_DM_REGISTER = "https://www.shufoo.net/api/smartphone/dmSmartphonePointRegist.php";// DMポイントを加算するAPI
	public static final String SERVER_POINT_BALANCE = "https://pelriza.jp/app/api/chirashi/user/point";// ポイント保有数を取得するAPI
	public static final String SERVER_POINT_REGISTER = "https://www.shufoo.net/t/allianceapp/pelriza/chirashiUserPoint.php";// ポイント付与API
	public static final String SERVER_APP_INFO = "https://pelriza.jp/app/chirashi/version/android/";// アプリのバージョンをチェックするAPI
	public static final String SERVER_LOG = "https://log.shufoo.net/log/s.gif";// MMAログ発行API
	public static final String SERVER_PUSH = "https://www.shufoo.net/t/allianceapp/push/regist_push_user_android.php";//プッシュを登録するAPI
	public static final String SERVER_ACCESS_LOG = "https://act.shufoo.net/log/s.gif";// アクセスログ発行API
	public static final String SERVER_TAB_HOME = "https://www.shufoo.net/t/allianceapp/homeInfo/home";// ゲストユーザ向けホーム画面
	public static final String SERVER_SHOPINFO = "https://www.shufoo.net/api/smartphone/shopDetailXML.php";// 店舗情報XML

	public static final String SERVER_TOP_PAGE = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/top/top_android.html";// TOPページ
	public static final String SERVER_TOP_UNLOGIN_PAGE = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/top/topUnlogin_android.html";

	public final static String VERSION = "v1";

	/**
	 * These bare names differ from the KEY_CHIRASHI_APP_* values further down, which add a key_
	 * prefix and a trailing underscore, so the two sets never match each other as strings.
	 */
	public final static String CHIRASHI_APP_SESSION_ID = "chirashi_app_session_id";
	public final static String CHIRASHI_APP_USER_ID = "chirashi_app_user_id";
	public final static String CHIRASHI_APP_KEY = "chirashi_app_key";

	public final static String DEVELOPER = "";
	public final static String DUMMY = "DUMMY";
	/**
	 * Spliced into URL_MARKET_URL at compile time, so changing it also changes that store link.
	 */
	public final static String PACKAGE_NAME = "jp.pelriza.ecnavixshufoo";
	public final static String DEVICE = "android";

	public final static String PELRIZA_HOST = "pelriza.jp";
	public final static String PELRIZA_DOMAIN = "pelriza.jp";
	public final static String PELRIZA_HTTPS = "https";

	/* PUSH通知のIntentのキー */
	public static final String KEY_CATEGORY = "Category";
	public static final String KEY_ACTIVITY = "Activity";
	public static final String KEY_SEARCH_TYPE = "SearchType";
	public static final String KEY_CONTENTS_ID = "ContentsId";

	public final static String KEY_INFO_PUSH_STATUS = "Info_Push_Status";
	public final static String KEY_FAV_SYNC_STATUS = "Fav_Sync_Status_";

	public final static String KEY_SCHEME = "scheme";
	public final static String KEY_MOVE_TO_MYAREA_SEARCH = "movetomyareasearch";
	public final static String KEY_SCHEME_TYPE = "schemetype";
	public final static String KEY_MYAREA_ADDRESS = "myareaaddress";
	public final static String KEY_MYAREA_SET = "myareaset";

	public final static String KEY_LAT = "lat";
	public final static String KEY_LNG = "lng";
	public final static String KEY_ADDRESS = "address";
	public final static String KEY_DIFF = "diff";
	public final static String KEY_CURRENT_POSITION = "currentPosition";
	public final static double DIFF = 0.1;


	/* PUSH通知タイプ */
	public static final String PUSH_TYPE_INFO = "info";// 全体お知らせ
	public static final String PUSH_TYPE_MINI = "mini";// タイムライン
	public static final String PUSH_TYPE_EDM = "edm";// DM
	public static final String PUSH_TYPE_TODAY = "today";// 今日の新着チラシ
	public static final String PUSH_TYPE_TOMORROW = "tomorrow";// 明日の新着チラシ
	public static final String PUSH_TYPE_MINI_FAV = "minifav";//新着タイムラインお気に入り関連
	public static final String PUSH_TYPE_MINI_MY = "minimy";//新着タイムラインMyエリア関連
	public static final String PUSH_TYPE_CHIRASHI = "chirashi";// チラシ
	public static final String PUSH_TYPE_FAVSUM = "favsum";//汎用のお気に入りPush
	public static final String PUSH_TYPE_FRESH = "fresh";//公開時間イベントPush

	/* JWTヘッダ */
	public final static String JWT_HEADER = "{\"alg\":\"HS256\"}";

	/* エラーページ */
	public final static String ERROR_HTML = "file:///android_asset/default.html";
	/**
	 * The text contains an HTML <br> tag, which becomes a line break only where the message is
	 * rendered as HTML; in a plain text view the tag would show literally.
	 */
	public final static String ERROR_HTML_MESSAGE = "インターネットに接続できません。<br>設定をお確かめの上、電波状況の良い環境でご利用下さい。";

	/* リンクエリア表示 */
	public static final String LINK_STYLE_TRANSPARENT = "6";
	public static final String LINK_STYLE_THICK_LINE = "5";
	/**
	 * The colour values are strings with a 0x prefix rather than ints. Integer.decode accepts that
	 * prefix, while Integer.parseInt rejects it even with radix 16.
	 */
	public static final String LINK_AREA_BORDER_COLOR = "0xFF0000";
	/**
	 * The float width is a double literal narrowed by the cast, so the stored value is the nearest
	 * float to 2.4.
	 */
	public static final float LINK_AREA_BORDER_WIDTH_THICK = (float) 2.4;
	public static final String LINK_AREA_BACK_COLOR = "0xDC2E1A";
	public static final float LINK_AREA_BORDER_WIDTH = (float) 1.0;
	public static final int LINK_AREA_BACK_ALPHA = 60;
	public static final int LINK_AREA_BORDER_ALPHA = 179;
	/**
	 * NO and YES are int flags, 0 and 1, not booleans.
	 */
	public static final int NO = 0;
	public static final int YES = 1;
	public static final String OTHER = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/other_android.html";
	public static final String OTHERABOUT = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/about/about_android.html";
	/**
	 * Starts with a slash because it is a path to append to a base, not a full URL.
	 */
	public static final String URL_ABOUT_POINT_CHANCE = "/aboutChance_android.html";

	/* Shufoo! */
	public static final String SHUFOO_SERVER = ".shufoo.net";
	/**
	 * The optional group needs at least one character followed by a dot, so the pattern matches
	 * the bare domain or any of its subdomains. A host that only ends with the same letters, with
	 * no dot before them, does not match, and the ^ and $ anchors reject anything trailing.
	 */
	public final static String SHUFOO_DOMAIN = "^(.+\\.)?shufoo\\.net$";

	/**
	 * The list path has no leading slash while PATH_THUMB_FOR_VIEWER has one, so joining each to
	 * the same base needs different handling.
	 */
	public static final String PATH_THUMB_FOR_LIST = "index/img/thumb/thumb_l.jpg";
	public static final String PATH_THUMB_FOR_VIEWER = "/index/img/thumb/thumb_sp.jpg";

	/**
	 * SITE_ID is spliced into API_SHOP and SITE_GIS_ID into URL_LOG and URL_LOG_WITH_AREA at
	 * compile time, so those strings carry the numbers directly.
	 */
	public static final int SITE_ID = 96;
	public static final int SITE_GIS_ID = 108;
	/**
	 * ALLIANCE_ID reaches API_SHOP only. Many URLs below write allianceId=pelriza as a literal, so
	 * changing this field does not update them.
	 */
	public static final String ALLIANCE_ID = "pelriza";
	public static final String ALLIANCE_ID_APP = "app-pelriza";
	public static final String WIDGET_ID = "alliance";
	public static final String LOG_WIDGET_ID = "idpost_andapp_ver";

	/**
	 * Takes five %s values in this order: id, suid, shopid, cid, fav. String.format(URL_LOG, "a",
	 * "b", "c", "d", "e") fills id=a and fav=e. Too few arguments throws
	 * MissingFormatArgumentException. Its base repeats SERVER_LOG literally rather than building
	 * on it.
	 */
	public static final String URL_LOG = "https://log.shufoo.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid="
			+ SITE_GIS_ID + "&allianceId=" + ALLIANCE_ID_APP + "&widgetId=" + WIDGET_ID
			+ "&serviceid=" + ALLIANCE_ID_APP + "&fav=%s";
	/**
	 * Takes eight %s values in this order: id, suid, shopid, cid, lat, lng, zip, fav. Every value,
	 * lat and lng included, goes through %s, so numbers print with their toString form.
	 */
	public static final String URL_LOG_WITH_AREA = "https://log.shufoo.net/log/s.gif?id=%s&suid=%s&shopid=%s&cid=%s&dev=Android&siteid=" + SITE_GIS_ID + "&lat=%s&lng=%s&zip=%s&allianceId=" + ALLIANCE_ID_APP + "&widgetId=" + WIDGET_ID + "&serviceid=" + ALLIANCE_ID_APP + "&fav=%s";
	/**
	 * Takes three %s values: id, page and suid. It repeats SERVER_ACCESS_LOG's base literally.
	 */
	public static final String URL_ACCESS_LOG = "https://act.shufoo.net/log/s.gif?id=%s&page=%s&allianceId=" + ALLIANCE_ID_APP + "&widgetId=" + WIDGET_ID+"&suid=%s";
	/**
	 * Appends a fourth %s for coid after the three of URL_ACCESS_LOG, so its arguments are id,
	 * page, suid, coid.
	 */
	public static final String URL_ACCESS_LOG_WITH_COID_STRING = URL_ACCESS_LOG + "&coid=%s";

	/**
	 * Many keys here end in an underscore and some do not. The underscore is part of the value,
	 * and changing a key's string, as opposed to its field name, changes what it matches at
	 * runtime.
	 */
	public static final String KEY_SIMPLE_WEB_URL = "key_simple_web_url_";
	public static final String KEY_LIST_LOOP_FLG = "listloopflg";

	public static final String KEY_TITLE = "key_title_";

	public static final String KEY_ANDROID_ID = "androidId";
	public static final String KEY_REGISTRATION_ID = "RegistrationId";

	public static final String KEY_API_CONTENTS = "APIContents";

	public static final String KEY_DMID_ARRAY = "key_dmid_array_";
	public static final String KEY_DMID = "key_dmid_";
	public static final String KEY_INSTALLED = "key_installed_";
	public static final String KEY_FIRST_ACTIVATION = "key_first_activation_";
	public static final String KEY_INITIALIZED = "key_initialized_";
	public static final String KEY_LAST_POINT_GET_DATE = "key_lastPointGetDate_";
	public static final String KEY_PAGE_NUM = "key_page_num_";
	public static final String KEY_AGREEMENT_COMPLETED = "key_agreement_completed_";

	public static final String KEY_URL = "key_url_";

	public static final String KEY_STAMP_06 = "key_stamp_06_";
	public static final String KEY_STAMP_20 = "key_stamp_20_";

	public static final String KEY_INFO_URI = "key_info_uri_";
	public static final String KEY_INFO_SCHEME_NAME = "key_info_scheme_name_";

	public static final String KEY_REFRESH_DM_INDEX = "key_refresh_dm_index_";

	public static final String KEY_OSHIRASE_TIME = "key_startTime_";
	public static final String KEY_OSHIRASE_URL = "key_contentUrl_";

	public static final String KEY_SERVER_TIME_DIFF = "key_server_time_diff_";

	public static final String KEY_DM_POINT_OBJECT = "key_dm_point_object_";

	public static final String KEY_POINT_AUTH_KEY = "Point_Auth_key";
	public static final String KEY_POINT_SECURTY_ID = "Point_Security_Id";
	public static final String KEY_POINT_TEMP_POINT = "Point_Temporary_Point";
	public static final String KEY_POINT_ADD_TIME = "Point_Add_TIME";

	public static final String KEY_CHIRASHI_APP_SESSION_ID = "key_chirashi_app_session_id_";
	public static final String KEY_CHIRASHI_APP_USER_ID = "key_chirashi_app_user_id_";
	public static final String KEY_CHIRASHI_APP_KEY = "key_chirashi_app_key_";

	public static final String KEY_LOCATION_TYPE = "key_location_type_";

	public static final String KEY_INITIALIZATION = "key_initialization_execution_";

	public static final String KEY_PUSH_TYPE = "key_push_type_";

	public static final String KEY_MINI_TYPE = "key_mini_type_";
	public static final String KEY_MINI_FAVORITE = "key_mini_favorite_";
	public static final String KEY_MINI_GET_URL = "key_mini_get_url_";

	/* 内部遷移系の画面IDはこの値で定義する！表示ロジックがかわる場合の切り分けで使用 */
	public static final int ACTIVITY_SEARCH = 0;
	/**
	 * ACTIVITY_* codes run from 0 to 15 without gaps. These are plain ints, so nothing but care
	 * keeps a new screen id from reusing one.
	 */
	public static final int ACTIVITY_HISTORY = 1;
	public static final int ACTIVITY_FAVORITE = 2;
	public static final int ACTIVITY_SETTING = 3;
	public static final int ACTIVITY_SHOP_INFO = 4;
	public static final int ACTIVITY_CHECK = 5;
	public static final int ACTIVITY_VIEWER = 6;
	public static final int ACTIVITY_FIRST_TOUR = 7;
	public static final int ACTIVITY_CHIRASHI_POST = 8;
	public static final int ACTIVITY_MYPAGE = 9;
	public static final int ACTIVITY_MYPAGE_PUSH = 10;
	public static final int ACTIVITY_CHIRASHI = 11;
	public static final int ACTIVITY_AGREEMENT = 12;
	public static final int ACTIVITY_MY_AREA_TOUR = 13;
	public static final int ACTIVITY_MINI = 14;
	public static final int ACTIVITY_OTHER_AGREEMENT = 15;


	/**
	 * Set apart from the 0 to 15 run, so it cannot collide with a screen code added at 16.
	 */
	public static final int ACTIVITY_FIRST_RUNNING = 99;

	/**
	 * FRAGMENT_ID_0 to FRAGMENT_ID_4 are simply the integers 0 to 4.
	 */
	public static final int FRAGMENT_ID_0 = 0;
	public static final int FRAGMENT_ID_1 = 1;
	public static final int FRAGMENT_ID_2 = 2;
	public static final int FRAGMENT_ID_3 = 3;
	public static final int FRAGMENT_ID_4 = 4;

	public static final String AUTH_SEARCHSHOP = "searchshop";
	public static final String AUTH_CHIRASHIRECD = "chirashirecd";
	public static final String AUTH_SEARCHCATEGORY = "searchcategory";
	public static final String AUTH_SEARCHAREA = "searcharea";
	public static final String AUTH_SEARCHHISTORYDELETE = "searchhistorydelete";

	/**
	 * One %s for the category id, placed inside the path rather than in the query.
	 */
	public static final String POSTSEARCHCAT = "https://www.shufoo.net/t/allianceapp/homeInfo/android/categorylist/%s/?allianceId=pelriza";//カテゴリID
	/**
	 * lat and lng use %f, so the arguments must be float or double. A String throws
	 * IllegalFormatConversionException. %f prints six decimals, so 35.68952 becomes 35.689520. cn
	 * takes a %s.
	 */
	public static final String POSTSEARCHAREA = "https://www.shufoo.net/t/allianceapp/homeInfo/android/addresslist/?mylat=%f&mylng=%f&cn=%s&allianceId=pelriza";//lat:緯度 lng:経度 cn:市区町村
	/**
	 * One %s for cn in the query. The value is inserted as given, so it must already be
	 * URL-encoded.
	 */
	public static final String POSTSEARCHSHOP = "https://www.shufoo.net/t/allianceapp/homeInfo/android/shoplist/?cn=%s&allianceId=pelriza";//市区町村

	/**
	 * LINE_SEPARATOR_COMMA also forms the start of REGEX_CSV_COMMA.
	 */
	public static final String LINE_SEPARATOR_COMMA = ",";
	public static final String LINE_SEPARATOR_UNDERLINE = "_";

	public static final String PARAM_PAGE_URL = "page_url";
	public static final String PARAM_SHOP_ID = "shop_id";
	public static final String PARAM_CATECORY_ID = "category_id";
	public static final String PARAM_CONTENTS_ID = "contents_id";
	public static final String URL_BOTTOM_BANNER = "https://pelriza.jp/r/sp/shufoo/appli/banner.json";
	/**
	 * Takes four %s values, two for the geo point and two for the q query. In an Android geo URI,
	 * z is the map zoom level.
	 */
	public static final String GOOGLEMAP = "geo:%s,%s?q=%s,%s&z=17";

	public static final String URL_NOTICE_DATE = "https://www.shufoo.net/t/deliverychirashi/servertime.php";
	public static final String URL_OSHIRASE_LIST = "https://pelriza.jp/app/api/chirashi/information/";

	public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	/**
	 * The value keeps its leading space, so concatenating it after another user-agent string
	 * yields a space-separated suffix.
	 */
	public static final String HTTP_HEADER_USER_AGENT_VALUE = " ECNAVIxShufoo";
	public static final String HTTP_HEADER_X_ECNSH_APPLICATION = "X-ECNSH-Application";
	public static final String HTTP_HEADER_X_ECNSH_REQUEST_TIME = "X-ECNSH-Request-Time";
	public static final String HTTP_HEADER_X_ECNSH_SIGNATURE = "X-ECNSH-Signature";
	public static final String HTTP_HEADER_X_ECNSH_SESSTION = "X-ECNSH-Session";

	public static final String HTTP_HEADER_X_ECNSH_APPLICATION_VALUE = "ECNAVIxShufoo";

	/* ADブロック用 */
	public static final String ALLIANCE_APP = "allianceapp";
	public static final String ALLIANCE_APP_ID = "id_and_pelriza";
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public static final String CHANNEL_ID = "push_channel_0001";
	public static final String CHANNEL_SETTING = "設定変更";

	/* GooglePlay */
	public static final String URL_SCHEME_PLAY_STORE = "market://";
	public static final String URL_SCHEME_PLAY_STORE2 = "https://play.google.com/";
	/**
	 * Joined at compile time from URL_SCHEME_PLAY_STORE, the details path and PACKAGE_NAME.
	 */
	public static final String URL_MARKET_URL = URL_SCHEME_PLAY_STORE + "details?id=" + PACKAGE_NAME;

	/* チラシアプリ内部遷移用スキーム */
	public static final String SCHEME_MYAREA_GUIDE = "myareaguide";

	public static final String SCHEME_APP_GUIDE = "appguide";
	/**
	 * Has the same value as PUSH_TYPE_MINI, so a plain string comparison cannot tell a scheme from
	 * a push type.
	 */
	public static final String SCHEME_MINI = "mini";
	public static final String SCHEME_SHUFOOSHOPADD = "shufooshopadd";
	public static final String SCHEME_MINI_SHUFOOSHOPINFO = "shufooshopinfo";
	public static final String SCHEME_MINICHIRA = "minichira";
	public static final String SCHEME_LAUNCH = "launch";
	/**
	 * This value is a prefix of SCHEME_TOP, SCHEME_INFEED, LOGIN_SCHEME_BASE and the
	 * ecnavixshufoo* schemes further down. A startsWith test against it alone also accepts those
	 * longer schemes.
	 */
	public static final String SCHEME_SHUFOO = "ecnavixshufoo";
	public static final String SCHEME_TOP = "ecnavixshufootop";
	public static final String SCHEME_FAV = "fav";
	public static final String SCHEME_SET = "set";
	public static final String SCHEME_FAVTOP = "favtop";
	public static final String SCHEME_SETINFO = "setallinfo";
	public static final String SCHEME_SETMINI = "setmini";
	public static final String SCHEME_SETMYAREA = "setmyarea";
	public static final String SCHEME_SETTODAY = "settoday";
	public static final String SCHEME_SETTOMORROW = "settomorrow";
	public static final String SCHEME_SETFAVINFO = "setfavinfo";
	public static final String SCHEME_SETFAVMANAGE = "setfavmanage";
	public static final String SCHEME_MINITOP = "minitop";
	public static final String SCHEME_MYTOP = "mytop";
	public static final String SCHEME_ADDRESSOPEN = "addressopen";
	public static final String SCHEME_MINICHIRAOPEN = "minichiraopen";
	public static final String SCHEME_OTHER = "other";
	public static final String SCHEME_OTHERTOP = "othertop";
	public static final String SCHEME_OTHERSETTING = "othersetting";
	public static final String SCHEME_OTHERCONTACT = "othercontact";
	public static final String SCHEME_OTHERUSAGE = "otherusage";
	public static final String SCHEME_OTHERLICENSE = "otherlicense";
	public static final String SCHEME_OTHERPRIVACY = "otherprivacy";
	public static final String SCHEME_OTHERABOUT = "otherabout";
	public static final String SCHEME_OTHERAGREE = "otheragree";
	/**
	 * Feeds PATTERN_INFEED and PATTERN_INFEED2, which add their own separators after it.
	 */
	public static final String SCHEME_INFEED = "ecnavixshufooinfeed";

	public static final String SCHEME_URLOPEN = "urlopen";

	public static final String SCHEME_ADDPRAM = "addpram";

	public static final String URL_AGREE = "https://pelriza.jp/app/chirashi/terms/";
	public static final String URL_CONTACT = "https://pelriza.jp/support/";
	public static final String URL_LICENSE = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/license_android.html";
	public static final String URL_USAGE = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/other/howto_android.html";
	public static final String URL_PRIVACYPOLICY = "https://pelriza.jp/app/chirashi/privacy/";

	public static final String FAVORITE = "https://www.shufoo.net/t/allianceapp/homeInfo/android/favorite/?allianceId=pelriza";
	/**
	 * One %s for the shop id.
	 */
	public static final String SHOP_INFO = "https://www.shufoo.net/t/allianceapp/homeInfo/android/shop_info/?shopId=%s&allianceId=pelriza";//店舗ID

	/**
	 * These paths repeat the PAGE_NAME_* strings below as literals, so renaming a page means
	 * editing both places.
	 */
	public static final String CHIRASHI_GPS = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_location/?allianceId=pelriza";
	public static final String CHIRASHI_RECENT = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_list/?type=history&allianceId=pelriza";
	public static final String CHIRASHI_MYAREA = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_myarea/?allianceId=pelriza";
	public static final String CHIRASHI_SEARCH_TOP = "https://www.shufoo.net/t/allianceapp/homeInfo/android/post_search_top/?allianceId=pelriza";

	/* homeInfo のページ名 */
	public static final String HOME_INFO = "homeInfo";
	public static final String PAGE_NAME_ADDRESS_LIST = "addresslist";
	public static final String PAGE_NAME_CATEGORYLIST = "categorylist";
	public static final String PAGE_NAME_FAVORITE = "favorite";
	public static final String PAGE_NAME_POST_LIST = "post_list";
	/**
	 * Unlike the other page names, this is the type= query value in CHIRASHI_RECENT, not a path
	 * segment.
	 */
	public static final String PAGE_NAME_POST_LIST_HISTORY = "history";
	public static final String PAGE_NAME_POST_LOCATION = "post_location";
	public static final String PAGE_NAME_POST_MYAREA = "post_myarea";
	public static final String PAGE_NAME_POST_SEARCH_TOP = "post_search_top";
	public static final String PAGE_NAME_SHOP_INFO = "shop_info";
	public static final String PAGE_NAME_SHOP_LIST = "shoplist";

	public static final String SCHEME_POST_SEAERCH = "postsearchtop";
	public static final String SCHEME_POST_LOCATION = "postlocation";
	public static final String SCHEME_POST_MYAREA = "postmyarea";
	public static final String SCHEME_RECENT = "postrecent";
	/**
	 * SCHEME_RELOAD and SCHEME_RESYNC include "://", while the SCHEME_POST_* values above are bare
	 * names.
	 */
	public static final String SCHEME_RELOAD = "reload://";
	public static final String SCHEME_RESYNC = "resync://";

	public static final String URL_SCHEME_SEARCH_FOR_SHOPNAME = "shufooshopsearch://";

	/**
	 * Begins with '?', so append it only to a URL that has no query yet. It takes two %s values,
	 * lat then lng.
	 */
	public final static String URL_PARAMETER_LAT_LNG = "?lat=%s&lng=%s";
	public final static String URL_SCHEME_SEARCH_FOR_ADDRESS = "shufooareasearch://";
	/**
	 * One %s, filled into the path.
	 */
	public final static String MINI_SHOP = "https://www.shufoo.net/t/miniwv/posts/shop/%s/pelriza/alliance";
	/**
	 * A SimpleDateFormat-style pattern: MM is month and mm minute, and HH is the 0 to 23 hour, so
	 * 1 p.m. prints as 13.
	 */
	public final static String FMT_DATE = "yyyy/MM/dd HH:mm:ss";
	/**
	 * The %s lands in the query string as given, so an address with spaces or '&' must be
	 * percent-encoded first, for example with API_ENCODING.
	 */
	public final static String GEOCODE = "https://www.shufoo.net/t/googlemapsapi/geocoding.php?id=alliance05_pelriza&format=xml&language=ja&address=%s";
	/**
	 * Built once at interface initialization. A LatLng is immutable, so every caller shares this
	 * one object.
	 */
	public final static LatLng DEFAULT_LOCATION = new LatLng(35.689520, 139.691706);
	/**
	 * Equal to SCHEME_SHUFOO. LOGIN_SCHEME_SUCCESS_NUM is a separate string that carries its own
	 * trailing underscore.
	 */
	public final static String LOGIN_SCHEME_BASE = "ecnavixshufoo";
	public final static String LOGIN_SCHEME_SUCCESS_NUM = "00_";
	/**
	 * The request codes 1 to 5 are distinct, so a result handler can tell apart which request
	 * returned.
	 */
	public final static int REQUEST_CODE_VIEWER = 1;
	public final static int REQUEST_CODE_LOGIN = 2;
	public final static int REQUEST_CODE_DM = 3;
	public final static int REQUEST_MYAREA_TOUR = 4;
	public final static int REQUEST_SCHEME = 5;

	public static final String KEY_SHOP_ID = "shopid";
	public static final String KEY_SHOP_ID_FROM_PUSH = "shopidfrompush";
	public static final String KEY_POP_TO_ROOT = "poptoroot";
	/**
	 * Both times are HH:mm:ss strings, not durations in milliseconds, and need parsing before any
	 * comparison.
	 */
	public static final String LIMIT_SLEEP_TIME = "01:00:00";//スリープさせる時間
	public static final String ACTIITY_RESET_TIME = "06:00:00";//先頭に戻す時間
	public static final String MESSAGE_CONNECTING = "設定中です";
	public static final String MESSAGE_GETING_LOCATION = "現在地を取得中";
	public static final String MESSAGE_LOADING = "読み込み中";
	public static final String MESSAGE_FAVORITE_ADD_COMP = "すでに追加されています。";
	/**
	 * The text writes the limit 100 itself rather than reading MAX_FAV_SHOP, so changing one does
	 * not change the other.
	 */
	public static final String MESSAGE_FAV_EXCEEDED = "登録上限の100件を超えました。この店舗を登録するためには、[お気に入り店舗の管理]で、他の店舗を解除してください";
	public static final String MESSAGE_APP_INIT = "すべてのデータを初期化します";
	public static final String MESSAGE_APP_INIT_ERROR = "初期化できませんでした";
	public static final String MESSAGE_DATA_ERROR = "情報の取得ができませんでした";
	public static final String MESSAGE_SETTING_ERROR = "設定できませんでした";
	/**
	 * The \n\n leaves an empty line after the first sentence, and each later line starts with its
	 * own bullet.
	 */
	public static final String MESSAGE_LOCATE_ERROR = "位置情報が取得できませんでした\n\n・位置情報サービスをオンにしてください\n・電波状況の良い環境でご利用ください";


	/**
	 * The numeric codes are strings and are not declared in numeric order: 100, 102, 101, 106,
	 * 107.
	 */
	public static final String WEB_KEY_SETTING = "100";
	public static final String WEB_KEY_MENU = "102";
	public static final String WEB_KEY_FREE_WORD = "101";
	public static final String WEB_KEY_SETTING_CONTACT = "106";
	public static final String WEB_KEY_SETTING_PRIVACY = "107";

	public static final String EVENT_NAME_ACTION_CLICK = "action_click";
	public static final String EVENT_NAME_WEBVIEW_PAGE_LOADED = "webview_page_loaded";
	public static final String EVENT_NAME_CHIRASHI_VIEW = "chirashi_view";
	public static final String EVENT_NAME_SHOP_INFO = "shop_info";
	public static final String EVENT_NAME_EDIT_FAVORITE = "edit_favorite";
	/**
	 * Several PAGE_* names share a value. Examples are PAGE_FAVORITE and PAGE_FAVORITE_WEB,
	 * PAGE_INFO and PAGE_AGREEMENT_SET, and PAGE_MYAREA_TOUR and PAGE_MY_AREA_TOUR. A name
	 * received at runtime therefore cannot show which constant produced it.
	 */
	public static final String PAGE_DM_VIEWER = "DMビューア";
	public static final String PAGE_CHIRASHI_WEB = "チラシ";
	public static final String PAGE_CHIRASHI = "チラシビューア";
	public static final String PAGE_SHOP = "店舗詳細";
	public static final String PAGE_LINK_XML = "リンクXML";
	public static final String PAGE_T_MAP = "お店検索・地図";
	public static final String PAGE_T_COUPON = "Tクーポン";
	public static final String PAGE_T_CAMPAIGN = "キャンペーン";
	public static final String PAGE_T_HISTORY = "ポイント履歴";
	public static final String PAGE_MINICHIRASHI_WEB = "タイムライン";
	public static final String PAGE_DM = "DM";
	public static final String PAGE_INFO = "設定";
	public static final String PAGE_TOP = "ECナビページ";
	/**
	 * One %s inside full-width parentheses. String.format(PAGE_TOP_FORMAT, "x") yields PAGE_TOP
	 * followed by （x）.
	 */
	public static final String PAGE_TOP_FORMAT = PAGE_TOP + "（%s）";
	public static final String PAGE_AGREEMENT = "利用規約";
	public static final String PAGE_AGREEMENT_SET = "設定";
	public static final String PAGE_AGREEMENT_FIRST = "初回起動";
	/**
	 * Same shape as PAGE_TOP_FORMAT: PAGE_AGREEMENT followed by one %s in full-width parentheses.
	 */
	public static final String PAGE_AGREEMENT_FORMAT = PAGE_AGREEMENT + "（%s）";
	public static final String PAGE_FAVORITE = "お気に入り店舗";
	public static final String PAGE_FAVORITE_EDIT = "お気に入り店舗の管理";
	public static final String PAGE_FAVORITE_SHOP_SETTING = "お気に入り店舗の新着情報";
	public static final String PAGE_OTHER = "その他";
	public static final String PAGE_CONTACT = "お問い合わせ";
	public static final String PAGE_DM_LIST = "DMインデックス";
	public static final String PAGE_DM_SETTING = "DMお届け";
	public static final String PAGE_ANNOUNCEMENT = "お知らせ";
	public static final String PAGE_PRIVACY = "プライバシーポリシー";
	public static final String PAGE_USAGE = "使い方";
	public static final String PAGE_LICENSE = "ライセンス";
	public static final String PAGE_SEARCH_AREA = "エリアから探す";
	public static final String PAGE_SEARCH_CATEGORY = "カテゴリから探す";
	public static final String PAGE_SEARCH_SHOPNAME = "店舗名から探す";
	public static final String PAGE_FAVORITE_WEB = "お気に入り店舗";
	public static final String PAGE_MINICHIRASHI_SETTING = "新着タイムライン";
	public static final String PAGE_BROWSER_WEB = "ブラウザ";
	public static final String PAGE_DELIVERY_TIME = "今日の新着チラシ";
	public static final String PAGE_DELIVERY_TIME_TOMORROW = "明日の新着チラシ";
	public static final String PAGE_TITLE_FAVORITE_SHOP = "お気に入り店舗の新着情報";
	public static final String PAGE_TITLE_MINICHIRASHI = "新着タイムライン";
	public static final String PAGE_LAUNCH = "起動";
	public static final String PAGE_TITLE_TODAY_DELIVERY_TIME = "今日の新着チラシ";
	public static final String PAGE_TITLE_TOMORROW_DELIVERY_TIME = "明日の新着チラシ";
	public static final String PAGE_LAUNCH_IMAGE = "起動画像";
	public static final String PAGE_APP_TOUR = "アプリ説明";
	public static final String PAGE_LOGIN = "ログイン";
	public static final String PAGE_LOGIN_EN = "Login";
	public static final String PAGE_LOGOUT = "ログアウト";
	public static final String PAGE_LOGOUT_EN = "Logout";
	public static final String PAGE_MYAREA_TOUR = "Myエリア設定ガイド";
	public static final String PAGE_TUTORIAL = "チュートリアル";
	public static final String PAGE_ALL_INFO = "全体お知らせ";
	public static final String PAGE_MY_AREA = "Myエリアの変更";
	public static final String PAGE_MY_AREA_TOUR = "Myエリア設定ガイド";
	public static final String PAGE_MY_AREA_INITIALIZING = "Myエリア登録";
	public static final String PAGE_POINT_CHANCE_POP_UP = "ポイントチャンスポップアップ";
	public static final String PAGE_LOGIN_DISPLAY = "ログイン画面";
	public static final String PAGE_ABOUT = "ECナビ×Shufoo!とは";

    /**
     * TICKER_TYPE_* values are the consecutive ints 0 to 3.
     */
    public static final int TICKER_TYPE_NONE = 0;
    public static final int TICKER_TYPE_TODAY_LIMIT = 1;
    public static final int TICKER_TYPE_TODAY_END = 2;
    public static final int TICKER_TYPE_NEW = 3;

	public static final String DOUBLEQUATATION = "\"";
	/**
	 * Two quote characters, the CSV way of writing one quote inside a quoted field.
	 * SINGLEQUATATION_ESCAPE does the same with apostrophes.
	 */
	public static final String DOUBLEQUATATION_ESCAPE = DOUBLEQUATATION + DOUBLEQUATATION;
	public static final String SINGLEQUATATION = "'";
	public static final String SINGLEQUATATION_ESCAPE = SINGLEQUATATION + SINGLEQUATATION;
	/**
	 * Builds ^"|"$. With replaceAll(REGEX_SURROUND_DOUBLEQUATATION, "") it removes only one quote
	 * at each end, so "abc" becomes abc and ""abc"" becomes "abc".
	 */
	public static final String REGEX_SURROUND_DOUBLEQUATATION = "^" + DOUBLEQUATATION + "|" + DOUBLEQUATATION + "$";

	/**
	 * Two distinct shop-info version numbers. API_SHOP takes its version through a %s, so either
	 * one is formatted as text.
	 */
	public static final int SHOP_INFO_DEFAULT_VERSION = 1;
	public static final int SHOP_INFO_VERSION = 2;

	/**
	 * Assigned through a method call, so it is not a compile-time constant. Callers read it at
	 * runtime, and javac does not drop code guarded by it as unreachable.
	 */
	public static final boolean environmentFlag = initEnvironmentFlag();

	public static final int SITE_TIMEOUT = 30000;
	public static final int SAIJI_SPLASH_TIMEOUT = 10000;
	public static final int GPS_TIMEOUT = 10000;
	public static final int DELAY = 500;
	public static final int CITYPAGESIZE = 50;

	public final static int API_TIMEOUT = 60000;
	public static final int PAGESIZE = 36;

	public final static int DEFAULT_DELIVERY_TIME = 1;
	public final static int DEFAULT_DELIVERY_MINUTE = 0;
	public final static boolean DEFAULT_NOTICE_FLAG = false;
	public final static boolean DEFAULT_NOT_NOTICE_FLAG = false;
	public final static boolean DEFAULT_LEAVE_FLAG = false;

	/**
	 * Has no placeholder and ends with chirashiId=, so the id is appended by plain concatenation.
	 */
	public final static String API_CHIRASHI_LIST = "https://www.shufoo.net/api/smartphone/chirashiListById.php?responseFormat=json&chirashiId=";
	/**
	 * Takes %s, %d, %d: the cooperation id, then the page number and page size as integers.
	 * String.format(API_DM_LIST, "c", 1, 36) ends in pageNumber=1&pageSize=36. Passing a String to
	 * a %d throws.
	 */
	public final static String API_DM_LIST = "https://www.shufoo.net/api/smartphone/dmSmartphoneList.php?responseFormat=json&cooperationId=%s&pageNumber=%d&pageSize=%d";
	/**
	 * Takes four %s values in this order: dmId, cooperationId, suid, sec. It extends the same
	 * endpoint as SERVER_DM_REGISTER, which it repeats literally.
	 */
	public final static String API_DM_REGISTER = "https://www.shufoo.net/api/smartphone/dmSmartphonePointRegist.php?dmId=%s&cooperationId=%s&suid=%s&sec=%s";
	/**
	 * Same string as SERVER_POINT_REGISTER, written out separately.
	 */
	public final static String API_POINT_REGISTER = "https://www.shufoo.net/t/allianceapp/pelriza/chirashiUserPoint.php";
	/**
	 * A charset name that every Java runtime is required to support.
	 */
	public final static String API_ENCODING = "UTF-8";
	/**
	 * Takes shopId and version as %s. site=96 and allianceId=pelriza are fixed when this is
	 * compiled.
	 */
	public final static String API_SHOP = SERVER_SHOPINFO + "?shopId=%s&version=%s&tpoint=false&site=" + SITE_ID + "&allianceId=" + ALLIANCE_ID;

	public final static String DELIVERY_CHIRASHI_URL = "https://www.shufoo.net/api/deliveryChirashi.php?responseFormat=json";

	/**
	 * MESSAGE_FAV_EXCEEDED states this limit in its own text.
	 */
	public static final int MAX_FAV_SHOP = 100;

	public static final String PATTERN_ALLIANCEAPP = "/allianceapp/edm/";
	/**
	 * PATTERN_ALLIANCEAPP and PATTERN_SHUFOODMPOINT are plain strings, not compiled Patterns like
	 * the PATTERN_* fields at the end.
	 */
	public static final String PATTERN_SHUFOODMPOINT = "ecnavixshufoodmpoint://";
	/**
	 * Group 1 captures the scheme, http or https. Group 2 captures everything from :// to the end.
	 * The character class has no space, so a URL with a space fails the whole match.
	 */
	public static final String PATTERN_URL_STR = "^(https?)(:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$";// URL用の正規表現

	/**
	 * Two quote characters contain no regex metacharacters, so used as a replaceAll pattern this
	 * matches the two characters literally.
	 */
	public final static String REGEX_DOUBLEQUOATATION = DOUBLEQUATATION_ESCAPE;//「""」の置換用
	/**
	 * Matches a comma only when an even number of quotes follows it up to the end of the line,
	 * which means it splits on commas outside quoted fields. In a,"b,c",d the first comma is
	 * followed by 2 quotes and splits. The inner comma is followed by 1 quote and does not. The
	 * last comma is followed by 0 quotes and splits, giving a, "b,c" and d.
	 */
	public static final String REGEX_CSV_COMMA = LINE_SEPARATOR_COMMA + "(?=(([^\"]*\"){2})*[^\"]*$)";

	/* お気に入り0件 */
	public final static int IMAGE_LEVEL_DEFAULT = 0;
	/* お気に入り1件以上 */
	public final static int IMAGE_LEVEL_ACTIVE = 1;
	public final static String SCHEME_URL_LOGIN = "ecnavixshufooapp://login";//startActivityForResult用
	/**
	 * SCHEME_URL_LOGIN is this base plus "login". The base itself ends at "://".
	 */
	public final static String SCHEME_URL_LOGIN_BASE = "ecnavixshufooapp://";
	public final static String SCHEME_URL_MYAREA = "ecnavixshufoomyarea://";
	public final static String LOGIN_SCHEME_TOP = "ecnavixshufootop://";//ログイン成功 TOP へ
	public final static String LOGIN_SCHEME_BACK = "ecnavixshufooback://";
	public static final String SCHEME_SHOP_CHANGE = "ecnavixshufooshopchange";
	/**
	 * SCHEME_SHUFOOSHOPINFO, SCHEME_SHUFOOCHIRASHIINFO and SCHEME_SHUFOOSHOPFAV feed the patterns
	 * at the end, which add "://" and the numeric groups. Changing a value here changes what those
	 * patterns match.
	 */
	public static final String SCHEME_SHUFOOSHOPINFO = "ecnavixshufooshopinfo";
	public static final String SCHEME_SHUFOOCHIRASHIINFO = "ecnavixshufoochirashiinfo";
	public static final String SCHEME_SHUFOOSHOPFAV = "ecnavixshufooshopfav";
	public static final String SCHEME_SHUFOOSHOPFAVDEL = "ecnavixshufooshopfavdel";

	public static final String MYAREA_TOUR = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/welcome/myareaStep_android.html";//Myエリア画面を表示させる

	public static final String TOUR = "https://www.shufoo.net/t/allianceapp/pelriza/static_files_v2/welcome/welcome_android.html";//チュートリアル画面を表示させる

	public static final String SCHEME_NATIVE = "native";
	/**
	 * SCHEME_NATIVE2 is SCHEME_NATIVE with a trailing colon, so the two compare unequal.
	 */
	public static final String SCHEME_NATIVE2 = "native:";

	public static final String SCHEME_EDM = "dm";
	public static final String SCHEME_HTTPS = "https";
	public static final String SCHEME_HTTP = "http";
	public static final String USER_PROPERTY_SU_ID = "su_id";
	public static final String USER_PROPERTY_LOGIN_STATUS = "login_status";
	public static final String LOGIN_STATUS_IN = "ログイン済";
	public static final String LOGIN_STATUS_OUT = "未ログイン";
	public static final String LOGIN_STATUS_T = "t";
	public static final String LOGIN_STATUS_F = "f";
	/**
	 * An HTTP status held as a String, 409 Conflict, so it is compared as text rather than as an
	 * int.
	 */
	public static final String STATUS_CODE_ALREADY_ADDED_POINT = "409";

	public final static int CATEGORY_01 = 0;

	/**
	 * SEARCH_TYPE_* codes are plain ints declared in several places down to
	 * SEARCH_TYPE_TITLE_CATEGORY. All current values are distinct, so check every one before
	 * adding another.
	 */
	public final static int SEARCH_TYPE_GPS = 0;
	public final static int SEARCH_TYPE_AREA = 2;
	public final static int SEARCH_TYPE_ZIPCODE = 4;
	public final static int SEARCH_TYPE_GPS_HISTORY = 8;
	public final static int SEARCH_TYPE_AREA_HISTORY = 9;
	public final static int SEARCH_TYPE_ZIPCODE_HISTORY = 10;
	public final static int SEARCH_TYPE_SHOPNAME = 6;
	public final static int SEARCH_TYPE_SHOPNAME_HISTORY = 11;
	public final static int SEARCH_TYPE_SHOPINFO_FAVORITE = 13;
	public final static int SEARCH_TYPE_ADDRESSINFO_VIEWER = 25;
	public final static int SEARCH_TYPE_ADDRESSINFO_VIEWER_HISTORY = 26;
	public static final String KEY_CHIRASHI_LIST = "chirashiList";
	public static final String KEY_CATEGORY_NAME = "key_category_name_";
	public final static int SEARCH_TYPE_MYAREA = 20;
	public final static int SEARCH_TYPE_MYAREA_HISTORY = 22;
	public final static int SEARCH_TYPE_SHOPINFO_MINI = 36;
	public final static int SEARCH_TYPE_FAVORITE = 40;

	public final static int SEARCH_TYPE_SHOPINFO_OTHER = 32;

	/**
	 * The menu codes 1 to 4 form a separate set that overlaps SEARCH_TYPE_* numerically;
	 * SEARCH_TYPE_MENU_GPS and SEARCH_TYPE_AREA are both 2.
	 */
	public final static int SEARCH_TYPE_MENU_MYAREA = 1;
	public final static int SEARCH_TYPE_MENU_GPS = 2;
	public final static int SEARCH_TYPE_MENU_SEARCHFAV = 3;
	public final static int SEARCH_TYPE_MENU_SEARCH = 4;
	/*スキームタイプ*/
	public static final int SCHEME_POINT_MEMBER_ADD = 1;
	/**
	 * These SCHEME_* names are ints, unlike the string SCHEME_* values above. SCHEME_FAV_TOP, for
	 * example, is the number 5, not the string SCHEME_FAVTOP.
	 */
	public static final int SCHEME_POINT_PASSWORD_REMIND = 2;
	public static final int SCHEME_POINT_MAIL_MODIFY = 3;
	public static final int SCHEME_POINT_LAUNCH_PAGE = 4;
	public static final int SCHEME_FAV_TOP = 5;
	public static final int SCHEME_MINI_TOP = 6;
	public static final int SCHEME_SETTING = 7;

	/**
	 * Page-style codes run 1, 2, 3.
	 */
	public static final int PAGE_STYLE_TYPE_ONE = 1;
	public static final int PAGE_STYLE_TYPE_TWO_SINGLE = 2;

	public static final int PAGE_STYLE_TYPE_TWO_DOUBLE = 3;

	/**
	 * Two hyphen characters, not one.
	 */
	public static final String HYPHEN = "--";
	public static final String INTENT_URL = "web_url";
	public static final String INTENT_ACCESS_KEY = "web_key";
	public static final String INTENT_WEB_TITLE = "web_title";
	public static final String INTENT_DISP_CODE = "web_disp_code";

	/**
	 * Carries a trailing slash, while AUTH_CHIRASHIRECD has the same word without one.
	 */
	public static final String SCHEME_CHIRASHI_RECD = "chirashirecd/";

	/**
	 * The padding spaces around the label are part of the value.
	 */
	public static final String BUTTON_NAME_BACK = " 戻る ";

	/**
	 * The string is joined at compile time into pelriza00oa000%s. Formatting it with 123 gives
	 * pelriza00oa000123.
	 */
	public static final String SUID_FORMAT = "pelriza" + "00oa" + "000%s";

	public static final String ADSTORE_TRACKING_KEY_LOGIN = "actionlogin002";
	public static final String ADSTORE_TRACKING_KEY_CHIRASHI_VIEW = "actionflyer012";
	/**
	 * Another SEARCH_TYPE_* code placed away from the main group, as are 35, 39 and 38 below.
	 */
	public static final int SEARCH_TYPE_VIEWER_URI = 37;

	/**
	 * With no modifiers written, an interface field is still public, static and final, so
	 * isApiPath is a fixed false that no code can change at runtime.
	 */
	boolean isApiPath = false;


	public static final int SEARCH_TYPE_NEW_SHOP_INFO = 35;

	/**
	 * Like environmentFlag, it is set through a method and read at runtime. isDebugLog and
	 * isAppDebugLog work the same way.
	 */
	boolean isDebug = initIsDebug();

	public static final int SEARCH_TYPE_TITLE_CATEGORY = 39;

	boolean isDebugLog = initIsDebugLog();

	public static final int SEARCH_TYPE_CAMPAIGN_COUPON = 38;

	boolean isAppDebugLog = initIsAppDebugLog();

	/**
	 * A String, not an int, so numeric use needs Integer.parseInt.
	 */
	String MAX_HISTORY = "30";
	/**
	 * Group 1 is the numeric shop id. The pattern has no ^ anchor, so find() also matches it
	 * inside a longer string.
	 */
	Pattern PATTERN_MINI_SHUFOOSHOPADD = Pattern.compile("shufooshopadd://([0-9]+)/?");
	Pattern PATTERN_MINI_SHUFOOSHOPINFO = Pattern.compile("shufooshopinfo://([0-9]+)/?");
	/**
	 * Compiled once from PATTERN_URL_STR. A Pattern is immutable and can be shared, while a
	 * Matcher must be created for each use.
	 */
	Pattern PATTERN_URL = Pattern.compile(PATTERN_URL_STR);//url用パターン
	Pattern PATTERN_SHUFOOSHOPINFO = Pattern.compile(SCHEME_SHUFOOSHOPINFO + "://([0-9]+)/?");
	/**
	 * Group 1 is the whole id part, group 2 the first number and group 3 an optional second
	 * number. For the scheme followed by ://12/34, the groups are 12/34, 12 and 34. For ://12
	 * alone, group 3 is empty.
	 */
	Pattern PATTERN_SHUFOOCHIRASHIINFO = Pattern.compile(SCHEME_SHUFOOCHIRASHIINFO + "://(([0-9]+)/?([0-9]*))/?");
	Pattern PATTERN_SHUFOOSHOPFAV = Pattern.compile(SCHEME_SHUFOOSHOPFAV + "://([0-9]+)/?");
	Pattern PATTERN_REGX_DOMAIN = Pattern.compile("s.shufoo.net");
	/**
	 * Anchored only at the start, so the path must begin with chirashi/ followed by two numbers,
	 * captured as groups 1 and 2.
	 */
	Pattern PATTERN_REGX_PATH = Pattern.compile("^chirashi/([0-9]+)/([0-9]+)/?");
	/**
	 * Because the end is not anchored, lookingAt() or find() also accepts the start of a
	 * two-number path, so test PATTERN_REGX_PATH first when both apply.
	 */
	Pattern PATTERN_REGX_SHOP = Pattern.compile("^chirashi/([0-9]+)/?");
	/**
	 * Takes the Pattern held by ConstantsRoot instead of compiling one here, so initializing this
	 * interface also initializes ConstantsRoot.
	 */
	Pattern PATTERN_DOMAIN = ConstantsRoot.PATTERN_REGX_DOMAIN;
	/**
	 * Same shape as SHUFOO_DOMAIN: the bare domain or any subdomain, anchored at both ends.
	 */
	Pattern PATTERN_TSITE_DOMAIN = Pattern.compile("^(.+\\.)?tsite\\.jp$");
	/**
	 * Matches apps followed by 1 to 5 digits, optionally repeated with %7C, the percent-encoded
	 * '|', between items. apps12%7Capps345 matches; apps123456 does not.
	 */
	Pattern PATTERN_COOKIE_APPS = Pattern.compile("^apps[0-9]{1,5}(%7Capps[0-9]{1,5})*$");
	/**
	 * The * also accepts an empty string, so "" counts as a match.
	 */
	Pattern PATTERN_NEW = Pattern.compile("^[0-9]*$");
	Pattern PATTERN_INFEED = Pattern.compile(SCHEME_INFEED + "://(https?:\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");
	/**
	 * Differs from PATTERN_INFEED only in accepting https// with no colon after the inner scheme.
	 */
	Pattern PATTERN_INFEED2 = Pattern.compile(SCHEME_INFEED + "://(https?\\/\\/[-_.!~*\\'()a-zA-Z0-9;\\/?:\\@&=+\\$,%#]+)$");
	/**
	 * Assigned through a method, so it is not a compile-time constant.
	 */
	CharSequence CHANNEL_NAME = initChannelName();

	/**
	 * A static interface method, which needs Java 8 or later. It is called as
	 * Constants.initEnvironmentFlag() and is not inherited by implementing classes.
	 */
	public static boolean initEnvironmentFlag(){
		return false;
	}

	/**
	 * Always false, so isDebug is false.
	 */
	public static boolean initIsDebug(){
		return false;
	}

	/**
	 * Always false, so isDebugLog is false.
	 */
	public static boolean initIsDebugLog(){
		return false;
	}

	/**
	 * Always false, so isAppDebugLog is false.
	 */
	public static boolean initIsAppDebugLog(){
		return false;
	}

	/**
	 * Returns a fixed Japanese label typed as CharSequence rather than String.
	 */
	public static CharSequence initChannelName(){
		return "プッシュ通知";
	}
}
