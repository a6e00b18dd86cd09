/*
 * Holds tomorrow's delivery hour, minute and two flags, each name ending in Tm; all four fields
 * are wrappers and read as null until set.
 */
package jp.pelriza.ecnavixshufoo.entities;

/**
 * 明日の配信時間
 */
public class TomorrowDeliveryTime {

	/** 配信時間(時) */
	private Integer DeliveryTimeTm;
	/** 配信しない */
	private Boolean NotNoticeFlagTm;
	/** Leaveフラグ */
	private Boolean LeaveFlagTm;
	/** 配信時間(分) */
	private Integer DeliveryMinuteTm;

	public Integer getDeliveryTimeTm() {
		return DeliveryTimeTm;
	}

	public void setDeliveryTimeTm(Integer deliveryTimeTm) {
		DeliveryTimeTm = deliveryTimeTm;
	}

	/**
	 * This class has no counterpart to TodayDeliveryTime's DeliveryNoticeFlag.
	 */
	public Boolean getNotNoticeFlagTm() {
		return NotNoticeFlagTm;
	}

	public void setNotNoticeFlagTm(Boolean notNoticeFlagTm) {
		NotNoticeFlagTm = notNoticeFlagTm;
	}

	public Boolean getLeaveFlagTm() {
		return LeaveFlagTm;
	}

	public void setLeaveFlagTm(Boolean leaveFlagTm) {
		LeaveFlagTm = leaveFlagTm;
	}

	public Integer getDeliveryMinuteTm() {
		return DeliveryMinuteTm;
	}

	public void setDeliveryMinuteTm(Integer deliveryMinuteTm) {
		DeliveryMinuteTm = deliveryMinuteTm;
	}
}
