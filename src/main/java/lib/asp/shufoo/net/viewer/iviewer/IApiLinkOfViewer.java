package lib.asp.shufoo.net.viewer.iviewer;

import java.util.HashMap;
import java.util.List;

public interface IApiLinkOfViewer {
    /**
     * Returns the link entries of page n as string key-value maps.
     */
    public List<HashMap<String, String>> getPageList_(int n);
}
