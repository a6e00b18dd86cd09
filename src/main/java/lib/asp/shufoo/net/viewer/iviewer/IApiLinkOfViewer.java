package lib.asp.shufoo.net.viewer.iviewer;

import java.util.HashMap;
import java.util.List;

public interface IApiLinkOfViewer {
    /**
     * Returns the link entries of the given page as string key-value maps.
     */
    public List<HashMap<String, String>> getPageList(int page);
}
