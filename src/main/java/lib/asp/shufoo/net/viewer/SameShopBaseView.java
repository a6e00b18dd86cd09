/*
 * Base for a horizontal strip of flyer thumbnails from one shop. Subclasses set up the layout,
 * swap flyers and handle loaded thumbnails, while this class builds the 4:3 tiles and clears them.
 * endAPIShop passes a loaded cross ad on to a weakly held listener, so the caller must keep that
 * listener alive.
 */
package lib.asp.shufoo.net.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import jp.pelriza.ecnavixshufoo.logic.ThumbLoader;
import jp.pelriza.ecnavixshufoo.util.Common;
import lib.asp.shufoo.net.viewer.iviewer.IApiShopOfViewer;
import lib.asp.shufoo.net.viewer.iviewer.IChirashiOfViewer;

abstract public class SameShopBaseView extends LinearLayout implements ThumbLoader.ThumbLoaderInterface{

	/**
	 * This class never assigns scrollBody; while it is null, removeAllImageView does nothing.
	 */
	LinearLayout scrollBody;
	float density;
	String showingChirashiId;
	boolean shouldShow = true;
	public SameShopBaseView(Context context) {
		super(context);
	}
	
	public SameShopBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * View이닛
	 */
	abstract public void initView(Context context);
	/**
	 * 전단변경
	 */
	abstract public void changeChirashi(IChirashiOfViewer chirashi);
	
	/**
	 * 현재 id 설정
	 */
	abstract public void setChirashiId(IChirashiOfViewer chirashi);
	/**
	 * 전단 추가가능한지 체크
	 */
	abstract public boolean shouldAddChirashi(IChirashiOfViewer chirashi);
	/**
	 * 선택시 onSelectedListener호출
	 */
	abstract public void setOnSelectedListener(OnSelectedListener listener);
	/**
	 * 상점 전단 없는 경우
	 */
	abstract public void noOtherChirashi();

	@Override
	abstract public void thumbLoadDidEnd(ThumbLoader thumbLoader, OutOfMemoryError error, String tag, String url, Bitmap bitmap, View view);
	
	/**
	 * Acts only when e is null and the shop has a cross ad, so apiShop must not be null on
	 * success.
	 */
	public void endAPIShop(IApiShopOfViewer apiShop, Exception e){
		if(e==null && apiShop.getCrossAd()!=null){
			CrossAdListener crossAdListener =null;
			// The ad is dropped if no listener was set or if the listener has been collected.
			if(crossAdListenerRef!=null)
				crossAdListener= crossAdListenerRef.get(); 
			if(crossAdListener==null)
				return;

			crossAdListener.onDidLoadCrossAd(apiShop.getCrossAd());
		}
	}

	public float getDensity(){ return density; }

	public LinearLayout getScrollBody(){ return scrollBody; }
	
	public String getShowingChirashiId(){
		return showingChirashiId;
	}

	public boolean isShouldShow() {
		return shouldShow;
	}

	public void removeAllImageView() {
		LinearLayout scrollBody = this.scrollBody;
		if(scrollBody == null)
			return;
		
		// Thumbnail cleanup runs before removeAllViews while the children are still attached.
		Common.cleanupViewWithThumb(scrollBody);
	    scrollBody.removeAllViews();
	    
	}

	
	public ImageView setImageView(Context context, int position, IChirashiOfViewer iSameShopChirashi,
			int viewHeight, float density, int backgroundResource, int imageResource){
		
		// width is 4:3 of the given height
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)(viewHeight/3.0*4.0), viewHeight);
        // With a density of 2.0, each side margin is 10 px and there is no vertical margin.
        int sideMargins = (int)(density*5.0F);
        params.setMargins(sideMargins, 0, sideMargins, 0); 
        
        ImageView imageView = new ImageView(context);
        imageView.setId(position);
        // The tag keeps the flyer so a selection handler can recover it from the view.
        imageView.setTag(iSameShopChirashi);
        imageView.setLayoutParams(params);
        imageView.setFocusable(true);
        
        imageView.setBackgroundResource(backgroundResource);
        
        imageView.setImageResource(imageResource);
        
        return imageView;
	}
	public void setShouldShow(boolean shouldShow) {
		this.shouldShow = shouldShow;
	}
	public interface CrossAdListener{
		public <T> void onDidLoadCrossAd(T crossAd);
	}
	/**
	 * Held weakly so this view does not keep the listener from being collected.
	 */
	private WeakReference<CrossAdListener> crossAdListenerRef;
	public void setCrossAdListener(CrossAdListener crossAdListener) {
		this.crossAdListenerRef = new WeakReference<CrossAdListener>(crossAdListener);
	}
}
