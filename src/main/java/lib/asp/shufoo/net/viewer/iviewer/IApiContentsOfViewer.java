/*
 * Describes a flyer's page images for the viewer: link styling, book and slice sizes, and the
 * number of scales. It also maps each scale to its tile counts and end slice size, and each
 * container to its left and right pages.
 */
package lib.asp.shufoo.net.viewer.iviewer;

import android.graphics.PointF;

public interface IApiContentsOfViewer {

    String getLinkColor();
    
    String getLinkStyle();
    
    <E extends IChirashiOfViewer> E getChirashi();

    <T extends IApiLinkOfViewer> T getAPILink();

    int getLink();

    String getImgPrefix();

    int getBookW();

    int getBookH();

    int getScaleSizes();
    
    int getSliceW();

    int getSliceH();
    
    public boolean getOpSpreadIsRight();

    PointF sliceSize();

    PointF endSliceSize(int scale);

    int verticalTiles(int scale);

    int horizontalTiles(int scale);

    int pagesInContainer(int container);

    int leftPageInContainer(int container);

    int rightPageInContainer(int container);
}
