/*
 * Holds today's delivery setting as an hour, a minute and three flags; the wrapper fields stay
 * null until set.
 */
package jp.pelriza.ecnavixshufoo.entities;

import jp.pelriza.ecnavixshufoo.constants.Constants;

/**
 * 本日の配信時間
 */
public class TodayDeliveryTime {

	/** 配信時間(時) */
	private Integer DeliveryTime;
	/** 配信しない */
	private Boolean NotNoticeFlag;
	/** Leaveフラグ */
	private Boolean LeaveFlag;
	/** 配信時間(分) */
	private Integer DeliveryMinute;
	/** 通知チェック状態 */
	private boolean DeliveryNoticeFlag = Constants.DEFAULT_NOTICE_FLAG;

	public Integer getDeliveryTime() {
		return DeliveryTime;
	}

	public void setDeliveryTime(Integer deliveryTime) {
		DeliveryTime = deliveryTime;
	}

	/**
	 * Returns a Boolean that is null until set, so unboxing it without a check throws.
	 */
	public Boolean getNotNoticeFlag() {
		return NotNoticeFlag;
	}

	public void setNotNoticeFlag(Boolean notNoticeFlag) {
		NotNoticeFlag = notNoticeFlag;
	}

	public Boolean getLeaveFlag() {
		return LeaveFlag;
	}

	public void setLeaveFlag(Boolean leaveFlag) {
		LeaveFlag = leaveFlag;
	}

	public Integer getDeliveryMinute() {
		return DeliveryMinute;
	}

	public void setDeliveryMinute(Integer deliveryMinute) {
		DeliveryMinute = deliveryMinute;
	}

	/**
	 * Primitive, so it is never null; until set it holds Constants.DEFAULT_NOTICE_FLAG from the
	 * field initializer.
	 */
	public boolean getDeliveryNoticeFlag() {
		return DeliveryNoticeFlag;
	}

	public void setDeliveryNoticeFlag(boolean deliveryNoticeFlag) {
		DeliveryNoticeFlag = deliveryNoticeFlag;
	}
}
