/*
 * Identifies a flyer by its own id and shop id, and gives its content URI.
 */
package lib.asp.shufoo.net.viewer.iviewer;

public interface IChirashiOfViewer {
    public String getId();

    public String getShopId();

    public String getContentURI();
}
