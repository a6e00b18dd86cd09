/*
 * Single callback reporting a finished link load with any error and extra data.
 */
package jp.pelriza.ecnavixshufoo;

/**
 * 各画面のViewLinkHolder
 */
public interface ChirashiViewLinkHolder {
	void linkDidLoad(Exception error, Object extraData);


}
