/*
 * Gives a shop's cross ad as whatever type the caller expects.
 */
package lib.asp.shufoo.net.viewer.iviewer;

public interface IApiShopOfViewer {
    <T> T getCrossAd();
}
