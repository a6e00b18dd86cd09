/*
 * Shows a list of DM entries as letter-shaped rows and opens a tapped entry in DMWebView. A load
 * through DMListLogic comes back in updateDMListEnded, which pads the saved list with blank rows
 * and gives it to DMArrayAdapter. Entries already in the history get a thumbnail through
 * takeThumb, and ThumbLoader answers in thumbLoadDidEnd, which caches the bitmap in the static
 * sBundle map and draws part of it into the row. A row tap plays one of two animations before
 * starting DMWebView for a result, and mAnimating blocks further row taps until onActivityResult.
 * onPause recycles and empties the bitmap cache, and onConfigurationChanged replaces it and
 * rebuilds the adapter with the new display size.
 */
package jp.pelriza.ecnavixshufoo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import jp.pelriza.ecnavixshufoo.logic.DMListLogic;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic.DM;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic.DMList;
import jp.pelriza.ecnavixshufoo.logic.DMListLogic.DMListLogicCallback;
import jp.pelriza.ecnavixshufoo.logic.ThumbLoader;
import jp.pelriza.ecnavixshufoo.logic.ThumbLoader.ThumbLoaderInterface;
import jp.pelriza.ecnavixshufoo.util.AndroidUtil;
import jp.pelriza.ecnavixshufoo.util.Common;

/**
 * The activity is itself the click listener, the thumbnail callback and the list-load callback, so
 * it passes itself to DMListLogic, ThumbLoader and the row views.
 */
public class DMIndexActivity extends ShufooBaseActivity implements OnClickListener, ThumbLoaderInterface, DMListLogicCallback {

    /**
     * Lets the anonymous inner classes pass the activity as a Context or listener.
     */
    private final DMIndexActivity self = this;
    /**
     * Main-looper handler; thumbLoadDidEnd posts to it so the cache write and the view update run
     * on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ListView mListView;
    private LinearLayout mEmpty;
    /**
     * The list being shown, blank padding rows included; adapter positions index straight into it.
     */
    private ArrayList<DM> mDms;
    /**
     * Display size that every row and letter measurement is derived from; it is refreshed on
     * configuration change.
     */
    private DisplayMetrics mMetrics;

    /**
     * Set when a row tap starts to open an entry and cleared by onActivityResult or an ended
     * publication; while it is true, row taps are ignored.
     */
    private boolean mAnimating;

    private String mDmIds;

    private final static String BUNDLE_KEY = "bundle_key_";
    /**
     * Holds one HashMap from thumbnail URL to Bitmap, where a null value marks a download that was
     * requested but has not arrived. It is static, so it is shared by every instance, and
     * onDestroy sets it to null.
     */
    private static Bundle sBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts with an empty thumbnail cache.
        sBundle = new Bundle();
        sBundle.putSerializable(BUNDLE_KEY,new HashMap<String, Bitmap>());

        setContentView(R.layout.dm_index);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mMetrics = metrics;

        LinearLayout header = (LinearLayout)findViewById(R.id.dmListHeader);
        LinearLayout headerDefaultLayout = (LinearLayout)header.findViewById(R.id.titleBarDefault);
        headerDefaultLayout.setVisibility(View.VISIBLE);
        headerDefaultLayout.setBackgroundResource(R.drawable.window_title_back_dm);
        ImageView back = (ImageView) headerDefaultLayout.findViewById(R.id.titleBarDefaultBack);
        back.setImageResource(R.drawable.toolbar_button_dm);
        back.setOnClickListener(this);
        TextView backText = (TextView) headerDefaultLayout.findViewById(R.id.titleBarDefaultBackText);
        backText.setVisibility(View.VISIBLE);

        TextView title = (TextView) headerDefaultLayout.findViewById(R.id.titleBarDefaultTitle);
        title.setText(getResources().getString(R.string.title_dmList));
        title.setTextColor(Color.WHITE);
        title.setVisibility(View.VISIBLE);

        mListView = (ListView)findViewById(R.id.dmListView);

        mEmpty = (LinearLayout) findViewById(R.id.dmErrorLayout);
        TextView reloadBtn = (TextView)mEmpty.findViewById(R.id.dmReload);
        reloadBtn.setOnClickListener(this);
        // Dims the reload text while pressed and restores white on release or cancel; 0x55FFFFFF
        // is white at alpha 0x55. Returning false lets the click listener still receive the tap.
        reloadBtn.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch( event.getAction() ){
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_HOVER_EXIT:
                        ((TextView)v).setTextColor(Color.WHITE);
                        break;
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_HOVER_ENTER:
                        ((TextView)v).setTextColor(0x55FFFFFF);
                        break;
                }
                return false;
            }});

        startUpdateDMList();
	}

    /**
     * Each call uses a new DMListLogic, and the outcome comes back through updateDMListEnded.
     */
    private void startUpdateDMList(){
        DMListLogic logic = new DMListLogic();
        logic.updateDMList(this,this);
    }

    @Override
    public void updateDMListEnded(DMListLogic logic, Exception error,
                                  DMList dmList) {
        // Both the error layout and the empty message are hidden first, so a reload after an error
        // starts from a clean screen.
        if( mEmpty.getVisibility() == View.VISIBLE ){
            mEmpty.setVisibility(View.GONE);
        }

        TextView empty = (TextView) findViewById(R.id.dmEmpty);
        if( empty.getVisibility() == View.VISIBLE ){
            empty.setVisibility(View.GONE);
        }

        // On error only the error and reload layout is shown; any list already set stays as it
        // was.
        if( error != null ){
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            // The rows come from getSavedList(this), not from the dmList argument, which is read
            // only for its available count.
            mDms = DMListLogic.getSavedList(this).dms;
            mDms = arrangeList(mDms,mMetrics);
            DMArrayAdapter adapter = new DMArrayAdapter(self, 0, mDms.toArray(new DM[mDms.size()]));
            mListView.setAdapter(adapter);
            mEmpty.setVisibility(View.GONE);
            // The empty message is shown over a list that still holds the blank padding rows.
            if( dmList.available == 0 ) empty.setVisibility(View.VISIBLE);
        }

    }

    /*
     * 画面いっぱいに表示させるところはいいけど、それ以外の部分の枠組みがない表示になるから、それ以外のところも生成して満たす
     *
     */
    public static ArrayList<DM> arrangeList(ArrayList<DM> dms, DisplayMetrics metrics) {
        // Worked example: on a 1080x1920 screen, height = 1080 / 2.2 = 490, row = 1920 / 490 + 1 =
        // 4, so a list of two DMs gets two blank DM entries. The passed list itself is changed and
        // returned, and a list with at least row entries is left as it is.
        int height = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / 2.2f);
        int row = (metrics.heightPixels / height) + 1;
        if (dms.size() < row) {
            int c = row - dms.size();
            for (int i = 0; i < c; i++) {
                dms.add(new DM());
            }
        }
        return dms;
    }

    /**
     * Lays out every row from mMetrics, so the adapter's own item list is only used for its count
     * and for clear, add and remove.
     */
    private class DMArrayAdapter extends ArrayAdapter<DM>{

        public DMArrayAdapter(Context context, int textViewResourceId,DM[] dms) {
            // A list of its own, not the fixed-size view of the array, so that
            // onConfigurationChanged can clear it and add the rows again.
            super(context, textViewResourceId, new ArrayList<DM>(Arrays.asList(dms)));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rtn = convertView;
            if(rtn==null){
                LayoutInflater inflater = getLayoutInflater();
                rtn = inflater.inflate(R.layout.dm_list_content, null);
            }

            // The same height formula as arrangeList, so the padding count matches the real row
            // height. At 1080 wide a row is 490 high and its title bar is 122.
            int px = Math.min(mMetrics.widthPixels,  mMetrics.heightPixels);
            int listItemHeight = (int)(px/2.2f);
            int listItemWidth = mMetrics.widthPixels;
            int titleBarHeight = listItemHeight / 4;

            rtn.setLayoutParams(new AbsListView.LayoutParams(listItemWidth, listItemHeight));

            ImageView titleBg = (ImageView) rtn.findViewById(R.id.dmTitleBG);
            RelativeLayout.LayoutParams titleBgParams = (RelativeLayout.LayoutParams)titleBg.getLayoutParams();
            titleBgParams.width = listItemWidth;
            titleBgParams.height = titleBarHeight;
            titleBg.setLayoutParams(titleBgParams);

            TextView titleView = (TextView) rtn.findViewById(R.id.dmTitleTextView);
            RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
            titleParams.width = listItemWidth;
            titleParams.height = titleBarHeight;
            // The title starts at width / 3.5 to leave room for the point marker, with a right
            // margin of width / 6; at 1080 wide that is 308 and 180.
            int leftMargin = (int)(listItemWidth / 3.5f);
            titleParams.setMargins(leftMargin, 0, listItemWidth/6, 0);
            titleView.setLayoutParams(titleParams);

            final View tPoint = rtn.findViewById(R.id.dmTPoint);
            RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams)tPoint.getLayoutParams();
            // The point marker fills the gap between width / 4.6 and width / 3.5; at 1080 wide it
            // is 73 wide with a left margin of 234.
            pointParams.width = (int)((listItemWidth / 3.5f) - (listItemWidth / 4.6f));
            pointParams.height = titleBarHeight;
            int leftMargin2 = (int)(listItemWidth / 4.6f);
            pointParams.setMargins(leftMargin2, 0, 0, 0);
            tPoint.setLayoutParams(pointParams);

            // The padding is a fifth of the marker's width on the sides and height / 3.7 on the
            // top and bottom.
            tPoint.setPadding((int)(pointParams.width/5.0f), (int)(pointParams.height/3.7f),(int)(pointParams.width/5.0f), (int)(pointParams.height/3.7f));

            final ImageView letter = (ImageView) rtn.findViewById(R.id.dmLetter);

            final DM dm = mDms.get(position);
            // Entries with a null id are the padding rows; they show only the row frame and cannot
            // be tapped.
            if( dm.id == null ){
                titleBg.setVisibility(View.GONE);
                // A recycled row drops the title, tag and listener of the DM it showed before.
                titleView.setText("");
                rtn.setTag(null);
                rtn.setOnClickListener(null);
                return rtn;
            } else if (DMListLogic.isInHisotry(self,dm.id)){
                ((ImageView) rtn.findViewById(R.id.dmLetter)).setImageBitmap(null);
                takeThumb(dm,rtn);
            } else {
                // An entry not in the history shows a letter px / 1.7 wide (635 at 1080) that
                // faces left or right at random. dm.right records on the DM when the right-hand
                // image was chosen.
                final int half = (int)(px/1.7f);
                letter.setLayoutParams(new LinearLayout.LayoutParams(half,LinearLayout.LayoutParams.WRAP_CONTENT));
                if( ((int) (Math.random() * 2)) == 0 ){
                    ((ImageView) rtn.findViewById(R.id.dmLetter)).setImageResource(R.drawable.dm_letter_right);
                    dm.right = true;
                } else{
                    ((ImageView) rtn.findViewById(R.id.dmLetter)).setImageResource(R.drawable.dm_letter_left);
                }
            }
            String text = Common.getDMShortText(dm.title, 67,69);
            titleView.setText(text);
            titleView.setTextColor(getResources().getColor(android.R.color.black));
            if( Common.isXLarge(self) ) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            }
            // The point marker is shown only for entries with a nonzero pointValue.
            if( dm.pointValue == 0 ) tPoint.setVisibility(View.GONE);
            else tPoint.setVisibility(View.VISIBLE);
            titleBg.setVisibility(View.VISIBLE);
            // The tag carries the DM to onClick; padding rows have a null tag and no listener.
            rtn.setTag(dm);
            rtn.setOnClickListener(self);
            return rtn;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    };

    /**
     * Joins the ids of every row with "_", padding rows included, so ids a and b plus one blank
     * row give "a_b_null" because a null String is appended as "null".
     */
    private String getDmId() {
        int size = (mDms!=null)?mDms.size():0;
        StringBuilder ids = new StringBuilder(size);
        for(int i=0;i<size;i++){
            ids.append(mDms.get(i).id);
            if(i!=size-1) ids.append("_");
        }
        mDmIds = ids.toString();
        return mDmIds;
    }

    /**
     * The rows show copies drawn by putImageOnView, not the cached bitmaps, so the cached ones can
     * be recycled here. The catch ends the loop on any exception, a null pending entry included,
     * and clear() still empties the map.
     */
    protected void onPause(){
        super.onPause();
        HashMap<String,Bitmap> thumbs = (HashMap<String,Bitmap>)sBundle.getSerializable(BUNDLE_KEY);
        Iterator<Entry<String, Bitmap>> ite = thumbs.entrySet().iterator();
        try {
        while(ite.hasNext()){
            Map.Entry<String,Bitmap> entry = ite.next();
            if(!entry.getValue().isRecycled()) entry.getValue().recycle();
        }
        } catch(Exception e) {};
        thumbs.clear();
        sBundle.putSerializable(BUNDLE_KEY, thumbs);
    }

    public void onClick(View v) {
    	
    	switch(v.getId()) {
    	// Reload and back are handled before the mAnimating check, so they still work while an
    	// opening animation runs.
    	case R.id.dmReload:
    		startUpdateDMList();
            return;
    	case R.id.titleBarDefaultBack:
    		setResult(RESULT_CANCELED);
       		finish();
       		return;
    	}

    	if( mAnimating ) return;
        // When the no-service flag is set, the error layout is shown and the method returns before
        // mAnimating is set.
        if (AndroidUtil.getNoServiceFlag(self)) {
            mEmpty.setVisibility(View.VISIBLE);
            return;
        }

        mAnimating = true;

        if (R.id.titleBarLeftButton == v.getId()) {
           	finish();
            return;
        }

        final ImageView dmLetter = (ImageView) v.findViewById(R.id.dmLetter);

        final DM dm = (DM) v.getTag();

        // An entry whose publication has ended shows a message and clears mAnimating. If the check
        // itself throws, the exception is printed and the tap goes on.
        try {
            if (Common.isPublishHasEnded(this, dm.endDate)) {
                Common.showError(this, getString(R.string.dm_publish_ended_msg), false);
                mAnimating = false;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Used only on the path for entries not in the history. It opens DMWebView with the URL,
        // id, joined id list and point flag, then loads the thumbnail into the row and saves the
        // id in the history, so the next tap on it takes the other path.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(self, DMWebView.class);
                intent.putExtra("key_simple_web_url_", dm.contentURI);
                intent.putExtra("key_dmid_", dm.id);
                intent.putExtra("key_dmid_array_", getDmId());
                if (dm.pointValue != 0)
                    intent.putExtra("key_dm_point_object_", true);
                startActivityForResult(intent, 0);
               takeThumb(dm,v);
                DMListLogic.saveHistory(self, dm.id);
            }
        };

        boolean isInHistory = DMListLogic.isInHisotry(self, dm.id);

        // An entry already in the history animates the letter's parent layout, and when that ends
        // it opens DMWebView without the id list extra. The letter is shown again 500 ms later.
        if (isInHistory) {
            AnimationSet animSet =(AnimationSet) AnimationUtils.loadAnimation(self, R.anim.dm_open);
            animSet.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // nothing todo.
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing todo.
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dmLetter.setVisibility(View.INVISIBLE);
                    final Intent intent = new Intent(self, DMWebView.class);
                    intent.putExtra("key_simple_web_url_", dm.contentURI);
                    intent.putExtra("key_dmid_", dm.id);
                    if (dm.pointValue != 0)
                        intent.putExtra("key_dm_point_object_", true);
                    startActivityForResult(intent, 0);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dmLetter.setVisibility(View.VISIBLE);
                        }
                    }, 500);
                }
            });
            ((LinearLayout) dmLetter.getParent()).startAnimation(animSet);
        } else { // isInHistoryでないとき
            loadAnimation(v, dmLetter, r);
        } /* if (isInHistory) - else */

    } /* onClick() */

	/**
	 * On an OutOfMemoryError the error is only printed and the cache keeps its null marker, so a
	 * later takeThumb for the same URL requests the download again.
	 */
	public void thumbLoadDidEnd(ThumbLoader obj, final OutOfMemoryError error, final String oId, final String url, final Bitmap bitmap, final View view) {
		if (error == null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// The NullPointerException is caught, for instance when onDestroy has set
					// sBundle to null before this posted runnable runs.
					try {
						HashMap<String,Bitmap> thumbs = (HashMap<String, Bitmap>) sBundle.getSerializable(BUNDLE_KEY);
						thumbs.put(url, bitmap);
						sBundle.putSerializable(BUNDLE_KEY,thumbs);
						putImageOnView(view, bitmap);
					} catch(NullPointerException e) {
						// ignore
					}
				}
			};
			mHandler.post(r);
		} else error.printStackTrace();
	}
    
	/**
	 * 任意のViewへ
	 *
	 * @param view
	 */
	private void putImageOnView(View view, Bitmap bitmap) {
		if(bitmap == null) return;
		// Crops the top two thirds of the source and scales it into the letter area. At 1080 wide
		// that area is 635 x 327, and a 300x450 thumbnail gives a 300x300 source rectangle.
		float px = Math.min(mMetrics.widthPixels,  mMetrics.heightPixels);
		int letterWidth = (int)(px/1.7f);
		int letterHeight = (int) (((px/2.2f)/3f)*2f);
		ImageView letterView = (ImageView) view.findViewById(R.id.dmLetter);
		letterView.setLayoutParams(new LinearLayout.LayoutParams(letterWidth, letterHeight));
		Rect src = new Rect(0, 0, bitmap.getWidth(), (int)((bitmap.getHeight()/3f)*2f));
		Rect dst = new Rect(0, 0, letterWidth, letterHeight);
		// The row gets a new ARGB_4444 bitmap, separate from the cached one that onPause recycles.
		Bitmap temp = Bitmap.createBitmap(letterWidth,letterHeight,Config.ARGB_4444);
		Canvas canvas = new Canvas(temp);
		canvas.drawBitmap(bitmap, src, dst, null);
		letterView.setImageBitmap(temp);
		letterView.setScaleType(ScaleType.FIT_XY);
	}
	
    /**
     * The letter moves up and is hidden, while an overlay showing anim5 fades in over the row and
     * is removed 50 ms after its fade ends. After 300 ms a second overlay with anim12 is added and
     * plays letter_alpha; when that ends, r is posted and the overlay is removed 500 ms later,
     * showing the letter again. The row root must be a RelativeLayout for the cast and addView to
     * work.
     */
    private void loadAnimation(final View v, final ImageView dmLetter, final Runnable r) {

        try {

            final RelativeLayout contentRoot = (RelativeLayout) v;
            final Handler handler = new Handler(Looper.getMainLooper());
            float px = Math.min(mMetrics.widthPixels, mMetrics.heightPixels);
            // The overlays take the row's measured size, so they cover the whole row.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(v.getMeasuredWidth(), v.getMeasuredHeight());
            final int letterWidth = (int) (px / 1.7f);
            final LinearLayout.LayoutParams letterParams = new LinearLayout.LayoutParams(letterWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

            Animation moveUpAnime = AnimationUtils.loadAnimation(self, R.anim.letter_move_up);
            moveUpAnime.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //nothing todo.
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dmLetter.setVisibility(View.INVISIBLE);
                }

            });
            dmLetter.startAnimation(moveUpAnime);

            final RelativeLayout moveLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.letter_image, null);
            final RelativeLayout fadeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.letter_image, null);

            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
            fadeIn.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            contentRoot.removeView(moveLayout);
                            Common.cleanupViewWithThumb(moveLayout);
                        }
                    }, 50L);
                }

            });
            // setAnimation rather than startAnimation, so the fade runs once the overlay is added
            // and drawn.
            moveLayout.setAnimation(fadeIn);
            ((ImageView) moveLayout.findViewById(R.id.letterAnim)).setImageResource(R.drawable.anim5);
            ((ImageView) moveLayout.findViewById(R.id.letterAnim)).setLayoutParams(letterParams);
            contentRoot.addView(moveLayout, params);

            Animation opening = AnimationUtils.loadAnimation(this, R.anim.letter_alpha);
            fadeLayout.setAnimation(opening);
            opening.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    //  nothing todo.
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fadeLayout.setVisibility(View.VISIBLE);
                    handler.post(r);

                    final Runnable removeOverlay = new Runnable() {
                        @Override
                        public void run() {
                            contentRoot.removeView(fadeLayout);
                            Common.cleanupViewWithThumb(fadeLayout);
                            dmLetter.setVisibility(View.VISIBLE);
                        }
                    };
                    handler.postDelayed(removeOverlay, 500L);
                }
            });


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((ImageView) fadeLayout.findViewById(R.id.letterAnim)).setImageResource(R.drawable.anim12);
                        ((ImageView) fadeLayout.findViewById(R.id.letterAnim)).setLayoutParams(letterParams);
                        ((RelativeLayout) v).addView(fadeLayout, params);
                    } catch (OutOfMemoryError e) {
                        handleOutOfMemory(r);
                    }
                }

            }, 300L); /* - handler */

        } catch (OutOfMemoryError e) {
            handleOutOfMemory(r);
        }

    } /* loadAnimation() */


    /**
     * Requests garbage collection and runs r after one second, so the entry still opens when an
     * animation could not be built.
     */
    private void handleOutOfMemory(final Runnable r) {
        System.gc();
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(r, 1000L);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    public void finish() {
        // Any call to finish here returns RESULT_OK with key_refresh_dm_index_ set to true,
        // because this is the last result set.
        Intent intent = new Intent();
        intent.putExtra("key_refresh_dm_index_", true);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the only one this activity starts, so any returning result lets rows
        // take taps again.
        mAnimating = false;
    }

    /**
     * The cache is keyed by dm.thumb and handles three cases: a cached bitmap is drawn at once, a
     * null marker requests the download again, and an unknown URL is marked with null and then
     * downloaded.
     */
    private void takeThumb(final DM dm, View v){
        final HashMap<String,Bitmap> thumbs = (HashMap<String,Bitmap>)sBundle.getSerializable(BUNDLE_KEY);
        if( thumbs.containsKey(dm.thumb) ){
            Bitmap bitmap = thumbs.get(dm.thumb);
            if( bitmap == null ){
                ThumbLoader.getInstance(self).doDownloadBitmap(dm.thumb, self, "0", v,2);
            } else {
                putImageOnView(v,bitmap);
            }
        }else{
            thumbs.put(dm.thumb, null);
            sBundle.putSerializable(BUNDLE_KEY,thumbs);
            ThumbLoader.getInstance(self).doDownloadBitmap(dm.thumb, self,"0", v,2);
        }
    }

    protected void onDestroy(){
        super.onDestroy();
        // Posted thumbnail callbacks that run after this hit the NullPointerException caught in
        // thumbLoadDidEnd.
        sBundle = null;
    }

    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mMetrics = metrics;

        // A new empty cache replaces the old map, and thumbnails load again as rows are redrawn.
        sBundle = new Bundle();
        sBundle.putSerializable(BUNDLE_KEY, new HashMap<String, Bitmap>());

        ListView listView = (ListView) findViewById(R.id.dmListView);
        // Before a list has loaded there is no adapter to lay out again.
        if (mDms == null) {
            return;
        }

        ((DMArrayAdapter)listView.getAdapter()).clear();
        int num = mDms.size();
        for(int i=0;i<num;i++) {
            ((DMArrayAdapter)listView.getAdapter()).remove(mDms.get(i));
        }
        num = mDms.size();
        for(int i=0;i<num;i++) {
            ((DMArrayAdapter)listView.getAdapter()).add(mDms.get(i));
        }
        ((DMArrayAdapter)listView.getAdapter()).notifyDataSetChanged();

        // A new adapter is then set, so every row is inflated and sized again from the new
        // mMetrics.
        DMArrayAdapter adapter = new DMArrayAdapter(self, 0, mDms.toArray(new DM[mDms.size()]));
        listView.setAdapter(adapter);

    }

}
