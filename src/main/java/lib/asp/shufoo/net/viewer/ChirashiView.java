/*
 * Shows one spread page as a placeholder image with one table of image tiles stacked above it for
 * each zoom level (1x, 2x, 4x, 8x, as many as the viewer API gives). The constructor builds every
 * table and starts loading all 1x tiles. setTilesVisibility reads the container's scale and
 * offset, picks one zoom table, shows and loads the tiles overlapping the visible area and hides
 * the rest. Each Glide load records 1x progress in tileLoadStates and reports to the container;
 * higher zoom tiles load only once no 1x tile is pending.
 */
package lib.asp.shufoo.net.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.pelriza.ecnavixshufoo.util.Logger;
import lib.asp.shufoo.net.viewer.iviewer.IApiContentsOfViewer;

/**
 * 表示ページ見開き１ページ分を表したView
 */
public class ChirashiView extends FrameLayout {

	/**
	 * 見開きページの1ピースを表すView
	 */
	private class TileView extends ImageView {

		/** 各タイルが内部的に保持する画像のURL */
		public String mUrlStr;

		/**
		 * FIT_XY stretches each tile's image to the cell size set in setTable.
		 */
		public TileView(Context context, String url) {
			super(context);
			this.setScaleType(ScaleType.FIT_XY);
			this.mUrlStr = url;
		}

		/**
		 * 保持しているビットマップを手放す
		 */
		public void recycleBitmap() {
			// The bitmap belongs to Glide's memory cache, which hands it out again, so it is not
			// recycled here; the callback is cleared and the drawable set to null.
			try {
				if (super.getDrawable() instanceof BitmapDrawable) {
					((BitmapDrawable) super.getDrawable()).setCallback(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.setImageDrawable(null);
		}

		@Override
		public void setImageBitmap(Bitmap bitmap) {
			if (bitmap == null) {
				super.setImageDrawable(null);
			}
			super.setImageBitmap(bitmap);
		}

	}

	/** 親のコンテナView */
	private ChirashiContainerView container;
	/** 1倍画像の読み込みが完了しているか */
	private boolean fullyLoaded;
	/** ビューア用のコンテンツAPI */
	private IApiContentsOfViewer viewerApi;
	/** ページ番号 */
	private int pageNumber;
	/** 各倍率毎のタイルのテーブル */
	private ArrayList<TableLayout> tableLayouts;
	/** 各倍率毎のタイルのリスト */
	private ArrayList<ArrayList<TileView>> tileLists;
	/** 画面に表示されているタイル */
	private ArrayList<TileView> visibleTiles;
	/** 表示領域 */
	private RectF visibleRect;
	/** 1ピースの位置 */
	private RectF tileRect;
	/** 表示領域を自身の幅だけずらさないページか */
	private boolean isFacingPage;
	/** 1倍画像の各ピースの読み込み完了状態を保持する連想配列 */
	private Map<String, Boolean> tileLoadStates;
	/** 画像デコードのオプション */
	private BitmapFactory.Options decodeOptions;
	/** 初期表示用のImageView */
	private ImageView placeholderView;

	/**
	 * 指定倍率の画像タイルをテーブルにレイアウトする
	 *
	 * @param index
	 * 		倍率
	 */
	private void setTable(int index) {

		// タイルのレイアウトにテーブルを用いている
		int hTiles = viewerApi.horizontalTiles(index);
		int vTiles = viewerApi.verticalTiles(index);
		PointF sliceSize = viewerApi.sliceSize();

		// Slices shrink by the zoom factor inside the same book-sized table, so at index 4 a
		// 400-pixel slice takes a 100-pixel cell.
		float sliceWidth = sliceSize.x / index;
		float sliceHeigt = sliceSize.y / index;

		PointF endSize = viewerApi.endSliceSize(index);

		float endSliceWidth = endSize.x / index;
		float endSliceHeigt = endSize.y / index;

		TableLayout table = new TableLayout(this.getContext());
		// Each table spans the whole book size, so all tables overlap the same area in this
		// FrameLayout.
		this.addView(table, viewerApi.getBookW(), viewerApi.getBookH());

		ArrayList<TileView> tiles = new ArrayList<ChirashiView.TileView>();

		int count = 0;

		for (int y = 0; y < vTiles; ++y) {

			TableRow row = new TableRow(this.getContext());
			table.addView(row, new TableLayout.LayoutParams(viewerApi.getBookW(), viewerApi.getSliceH()));

			for (int x = 0; x < hTiles; ++x, ++count) {

				// Odd columns round up and even columns round down, so fractions even out: 100.5
				// gives 100, 101, 100, 101, and each pair sums to 201.
				int width = x % 2 == 1 ? (int) Math.ceil(sliceWidth) : (int) Math.floor(sliceWidth);
				int height = y % 2 == 1 ? (int) Math.ceil(sliceHeigt) : (int) Math.floor(sliceHeigt);

				// The last column and the last row use the end slice size, which can differ from
				// the regular slice.
				if (x == hTiles - 1) {

					width = x % 2 == 1 ? (int) Math.ceil(endSliceWidth) : (int) Math.floor(endSliceWidth);

				} //if

				if (y == vTiles - 1) {

					height = y % 2 == 1 ? (int) Math.ceil(endSliceHeigt) : (int) Math.floor(endSliceHeigt);

				} //if

				// The tile name joins page, zoom and running tile number: page 3, index 2, tile 5
				// gives "/3_200_5.jpg" after the content URI and image prefix.
				String urlStr = viewerApi.getChirashi().getContentURI() + viewerApi.getImgPrefix()
						+ String.format("/%d_%d00_%d.jpg", pageNumber, index, count);

				TileView image = new TileView(this.getContext(), urlStr);
				row.addView(image, new TableRow.LayoutParams(width, height));
				tiles.add(image);

				// Only 1x tiles are tracked in tileLoadStates and loaded at once; higher zoom
				// tiles wait for setTilesVisibility.
				if (index == 1) {

					// 1倍画像の読み込み状態を登録し、読み込みを開始
					tileLoadStates.put(urlStr, false);
					Logger.debug("1倍画像の読み込み開始");
					this.loadTileImage(image, urlStr);

				} //if

			} //for x

		} //for y

		// Tables and tile lists are appended in call order, so position i holds zoom 2^i, which
		// matches tableIndex in setTilesVisibility.
		this.tableLayouts.add(table);
		this.tileLists.add(tiles);

	}

	/**
	 * チラシの倍率セットの破棄
	 */
	public void cleanupTileView() {

		// Bitmaps are let go and the lists emptied, but the tables stay in the view. After this,
		// setTilesVisibility returns early because tileLists is empty.
		int count = this.tileLists.size();
		for (int i = 0; i < count; ++i) {

			ArrayList<TileView> list = this.tileLists.get(i);
			int num = list.size();

			for( int index = 0 ; index < num ; index++ ) {
				list.get( index ).recycleBitmap();

			}

			list.clear();

		} //for i

		this.tileLists.clear();

	}

	/**
	 * 現ページの表示範囲を更新する
	 */
	public void setTilesVisibility() {

		// 表示領域の設定
		float scale = container.getScale();

		// Turns the container's offset into page coordinates: x -200 at scale 2 gives 100, and a
		// page that is not facing also subtracts its own width.
		float viewX = -(container.getX() / scale) - (isFacingPage ? 0 : getWidth());
		float viewY = -(container.getY() / scale);
		float viewW = container.getWidth() / scale;
		float viewH = container.getHeight() / scale;

		visibleRect.set(viewX, viewY, viewX + viewW, viewY + viewH);

		// 倍率に応じたタイルセットの選択
		double currentScale = container.getScale();
		int scaleIndex = 0;
		int tableIndex = 0;
		// Each branch also stops at the highest zoom that exists: with getScaleSizes() of 4 and
		// scale 3.0 the 2x set (tableIndex 1) is used, and with getScaleSizes() of 1 it is 1x at
		// any scale.
		if (currentScale < 2.0 || viewerApi.getScaleSizes() == 1) {

			// 一倍時のタイル
			scaleIndex = 1;
			tableIndex = 0;

		} else if (currentScale < 4.0 || viewerApi.getScaleSizes() == 2) {

			// 二倍時のタイル
			scaleIndex = 2;
			tableIndex = 1;

		} else if (currentScale < 8.0 || viewerApi.getScaleSizes() == 3) {

			// 四倍時のタイル
			scaleIndex = 4;
			tableIndex = 2;

		} else {

			// 八倍時のタイル
			scaleIndex = 8;
			tableIndex = 3;

		} //if

		// Returns when the chosen table was never built or when cleanupTileView has emptied the
		// lists.
		if ((tileLists.size() <= tableIndex)) {

			return;

		} //if

		ArrayList<TileView> tiles = tileLists.get(tableIndex);

		float sliceWidth = viewerApi.getSliceW() / scaleIndex;
		float sliceHeigt = viewerApi.getSliceH() / scaleIndex;

		ArrayList<TileView> newlyVisible = new ArrayList<ChirashiView.TileView>();

		int count = 0;
		for (int y = 0; y < viewerApi.verticalTiles(scaleIndex); ++y) {

			for (int x = 0; x < viewerApi.horizontalTiles(scaleIndex); ++x, ++count) {

			  float tileRectX = x * sliceWidth;
			  float tileRectY = y * sliceHeigt;
			  // tileRect is set again on each pass because intersect() overwrites it with the
			  // overlap.
			  tileRect.set(tileRectX, tileRectY, tileRectX + sliceWidth, tileRectY + sliceHeigt);

				TileView tile = tiles.get(count);

				if (tileRect.intersect(visibleRect)) {

					newlyVisible.add(tile);

				} else {

					tile.setVisibility(View.INVISIBLE);

					// Hidden 1x tiles keep their images as the base layer; hidden higher zoom
					// tiles drop theirs.
					if (1 < scaleIndex) {

						// 表示しないのであれば ImageViewのビットマップは破棄
						tile.setImageBitmap(null);

					} //if

				} //if

			} //for

		} //for

		for (TileView image : newlyVisible) {

			// A tile that is already visible and has a drawable is left alone; any other tile is
			// shown and, if allowed, loaded.
			if (visibleTiles.contains(image) && image.getDrawable() != null) {

				// 表示中かつ読み込み済みのタイルはそのまま

			} else {

				image.setVisibility(View.VISIBLE);

				// Higher-scale tiles wait while any 1x tile is still pending; a 1x tile, such as one
				// that failed to load, is requested again.
				if (scaleIndex == 1 || tileLoadStates.containsValue(false) == false) {

					Log.d("TAG", scaleIndex + "倍画像の読み込み開始");
					this.loadTileImage(image, image.mUrlStr);

				} //if
			} //if

		} //for

		// Kept for the next call, to tell which tiles were already on screen.
		this.visibleTiles = newlyVisible;

		// Index 0 is skipped, so the 1x table keeps its visibility and stays beneath the selected
		// zoom table.
		for (int index = 1; index < tableLayouts.size(); ++index) {

			if (index != tableIndex) {

				tableLayouts.get(index).setVisibility(View.INVISIBLE);

			} else {

				tableLayouts.get(index).setVisibility(View.VISIBLE);

			} //if

		} // for

	}

	/**
	 * Glide を用いた画像の読み込み
	 *
	 * @param tile - 読み込んだ画像を設定するImageView
	 * @param url - 読み込む画像のURL
	 */
	private void loadTileImage(final ImageView tile, final String url) {

		// The tag marks a load in progress: a tile with any tag set is not requested again until a
		// callback clears it.
		final Object locked = tile.getTag();
		if (locked != null) {

			return;

		} //if

		tile.setTag("tag_is_loading");

		// Images are requested at the full book size, and DiskCacheStrategy.ALL caches both the
		// source and the resized result on disk.
		Glide
				.with( ChirashiView.this.getContext().getApplicationContext() )
				.load(url)
				.diskCacheStrategy(DiskCacheStrategy.ALL)// キャッシュをオンに
				.override( viewerApi.getBookW(), viewerApi.getBookH() )
				.into(new CustomTarget<Drawable>() {

					@Override
					public void onLoadFailed( Drawable errorDrawable ) {
						// Clearing the tag lets a later setTilesVisibility request the tile again;
						// only the placeholder view is retried at once.
						tile.setTag( null );

						if( placeholderView == tile ) {
							ChirashiView.this.loadTileImage( tile, url );
						}
					}

					@Override
					public void onResourceReady( Drawable resource,
												 Transition<? super Drawable> transition ) {
						tile.setImageDrawable( resource );
						tile.setTag( null );

						// 倍率セット毎の読み込み完了時に呼ばれる
						boolean isTileLoadingFinished = ChirashiView.this.onTileLoaded( url );
						// This is true only for the load that completes the last pending 1x tile;
						// the container is notified after every load either way.
						if( isTileLoadingFinished ) {

							ChirashiView.this.fullyLoaded = true; // 表示ページの1倍セットの読み込み完了
							Log.d( "TAG", "１倍画像の読み込み完了" );
						}

						// ビューページ一枚について読み込みの完了を通知する
						container.didEndDownloading( isTileLoadingFinished );
						container.invalidate();
					}

					@Override
					public void onLoadCleared( Drawable placeholder ) {

					}
				} );

	}

	/**
	 * 1ピースの画像読み込み時の処理
	 *
	 * @param url
	 * 		読み込み時に用いたURL
	 * @return 画像の全面読み込みが今回完了したか
	 */
	private boolean onTileLoaded(String url) {

		// 指定されたURLの読み込み完了を記録する
		Boolean load = tileLoadStates.get(url);
		// URLs of higher zoom tiles are not in the map, so get returns null and nothing is
		// recorded for them.
		if (load != null) {

			if (load == false) {

				tileLoadStates.put(url, true);

			} //if

		} //if

		// １ページ単位での画像読み込みで全てのピースが読み込みが完了しているかを確認する
		boolean isTileLoadingFinished;
		// Once fullyLoaded is set the result is false, so completion is reported a single time.
		if (this.fullyLoaded == true) {

			isTileLoadingFinished = false;

		} else {

			// With an empty map containsValue(false) is false, so the result is true.
			isTileLoadingFinished = !tileLoadStates.containsValue(false);

		} //if
		return isTileLoadingFinished;

	}

	/**
	 * コンストラクタ
	 */
	public ChirashiView(Context context, ChirashiContainerView container, IApiContentsOfViewer api, int pageNumber, boolean facingPage) {

		super(context);

		this.fullyLoaded = false;
		this.visibleTiles = new ArrayList<ChirashiView.TileView>();
		this.visibleRect = new RectF();
		this.tileRect = new RectF();
		this.tileLoadStates = new HashMap<String, Boolean>();
		this.decodeOptions = new BitmapFactory.Options();

		this.container = container;
		this.viewerApi = api;
		this.pageNumber = pageNumber;
		this.isFacingPage = facingPage;

		decodeOptions.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel and keeps no alpha.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		this.setBackgroundResource(android.R.color.transparent);

		// 初期状態のビューを表す
		placeholderView = new ImageView(this.getContext());
		// Added before the tables, so the tables are drawn over it.
		this.addView(placeholderView, viewerApi.getBookW(), viewerApi.getBookH());

		tableLayouts = new ArrayList<TableLayout>();
		tileLists = new ArrayList<ArrayList<TileView>>();

		//全ての倍率の画像をタイル化しセット
		for( int i = 0; i < this.viewerApi.getScaleSizes(); i++ ) {
			// i counts from 0, giving zoom factors 1, 2, 4 and 8 for up to four sizes.
			setTable(( int ) Math.pow( 2, i ));
		}

	}

	/**
	 * コンストラクタ
	 */
	public ChirashiView(Context context) {

		// Sets up only the per-view state; with this constructor container, viewerApi,
		// placeholderView and the table lists stay null.
		super(context);

		this.fullyLoaded = false;
		this.visibleTiles = new ArrayList<ChirashiView.TileView>();
		this.visibleRect = new RectF();
		this.tileRect = new RectF();
		this.tileLoadStates = new HashMap<String, Boolean>();
		this.decodeOptions = new BitmapFactory.Options();

	}

}
