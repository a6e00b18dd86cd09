/*
 * Carries one content item in plain fields, together with the shops that carry it. shopList holds
 * those shops as ContentShop objects, and currentShop holds a single shop that is set separately.
 * No accessor copies or checks its argument, so stored lists and objects are shared with the
 * caller.
 */
package jp.pelriza.ecnavixshufoo.entities;

import java.util.ArrayList;

/**
 * チラシコンテンツ (JSONのchirashiContent). 同じコンテンツを掲載する店舗のリストを持つ.
 */
public class Content {

	private String contentId;
	private String title;
	private String publishStartTime;
	private String publishEndTime;
	private String publishDisplayTime;
	/**
	 * A Boolean, so it stays null until set, which is separate from false.
	 */
	private Boolean timeShowPermit;
	private String contentURI;
	private String thumbnailURI;
	/**
	 * Reads 0 if never set.
	 */
	private int ticker;
	private Integer priority;
	/**
	 * This class does not check that currentShop is an element of shopList.
	 */
	private ContentShop currentShop;
	private ArrayList<ContentShop> shopList;

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishStartTime() {
		return publishStartTime;
	}

	public void setPublishStartTime(String publishStartTime) {
		this.publishStartTime = publishStartTime;
	}

	public String getPublishEndTime() {
		return publishEndTime;
	}

	public void setPublishEndTime(String publishEndTime) {
		this.publishEndTime = publishEndTime;
	}

	public String getPublishDisplayTime() {
		return publishDisplayTime;
	}

	public void setPublishDisplayTime(String publishDisplayTime) {
		this.publishDisplayTime = publishDisplayTime;
	}

	/**
	 * Unboxing this to boolean while it is unset throws NullPointerException.
	 */
	public Boolean getTimeShowPermit() {
		return timeShowPermit;
	}

	public void setTimeShowPermit(Boolean timeShowPermit) {
		this.timeShowPermit = timeShowPermit;
	}

	public String getContentURI() {
		return contentURI;
	}

	public void setContentURI(String contentURI) {
		this.contentURI = contentURI;
	}

	public String getThumbnailURI() {
		return thumbnailURI;
	}

	public void setThumbnailURI(String thumbnailURI) {
		this.thumbnailURI = thumbnailURI;
	}

	public int getTicker() {
		return ticker;
	}

	public void setTicker(int ticker) {
		this.ticker = ticker;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	/** 表示対象の店舗 */
	public ContentShop getCurrentShop() {
		return currentShop;
	}

	public void setCurrentShop(ContentShop currentShop) {
		this.currentShop = currentShop;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this object.
	 */
	public ArrayList<ContentShop> getShopList() {
		return shopList;
	}

	public void setShopList(ArrayList<ContentShop> shopList) {
		this.shopList = shopList;
	}

	/**
	 * コンテンツを掲載する店舗 (JSONのshop)
	 */
	public static class ContentShop {

		private String chirashiId;
		private String chirashiURL;
		private String id;
		private String name;
		private String categoryId;
		/**
		 * This flag and the two Double coordinates stay null until set, while coupon, hasMini and
		 * isFavorite start as 0 or false.
		 */
		private Boolean newShopFlag;
		private Double latitude;
		private Double lng;
		private int coupon;
		private boolean hasMini;
		private boolean isFavorite;

		public String getChirashiId() {
			return chirashiId;
		}

		public void setChirashiId(String chirashiId) {
			this.chirashiId = chirashiId;
		}

		public void setChirashiURL(String chirashiURL) {
			this.chirashiURL = chirashiURL;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getCategoryId() {
			return categoryId;
		}

		public void setCategoryId(String categoryId) {
			this.categoryId = categoryId;
		}

		public Boolean getNewShopFlag() {
			return newShopFlag;
		}

		public void setNewShopFlag(Boolean newShopFlag) {
			this.newShopFlag = newShopFlag;
		}

		/**
		 * Returns null when no latitude was set, so check for null before numeric use.
		 */
		public Double getLatitude() {
			return latitude;
		}

		public void setLatitude(Double latitude) {
			this.latitude = latitude;
		}

		public Double getLng() {
			return lng;
		}

		public void setLng(Double lng) {
			this.lng = lng;
		}

		public int getCoupon() {
			return coupon;
		}

		public void setCoupon(int coupon) {
			this.coupon = coupon;
		}

		/**
		 * Returns false until setHasMini is called.
		 */
		public boolean getHasMini() {
			return hasMini;
		}

		public void setHasMini(boolean hasMini) {
			this.hasMini = hasMini;
		}

		public void setIsFavorite(boolean isFavorite) {
			this.isFavorite = isFavorite;
		}
	}
}
