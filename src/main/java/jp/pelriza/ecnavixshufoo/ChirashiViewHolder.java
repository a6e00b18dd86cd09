/*
 * Callbacks that deliver loaded contents, any error and extra data, plus a time-over notice.
 */
package jp.pelriza.ecnavixshufoo;

/**
 * 各画面のViewHolder
 */
public interface ChirashiViewHolder {
	void contentsDidLoad(Object object, Exception error, Object extraData);
	void onChirashiTimeOver();


}
