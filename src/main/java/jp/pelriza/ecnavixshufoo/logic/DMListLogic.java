/*
 * Fetches the DM list through APIDMList and keeps the last successful result in a serialized file.
 * A separate file records which update dates have been seen. updateDMList remembers an application
 * context and the caller's callback, then starts the API with this object as its listener;
 * endAPIDMList saves the list on success before reporting to that callback. The static helpers
 * read and write the two files without needing an instance.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import jp.pelriza.ecnavixshufoo.api.APIDMList;
import jp.pelriza.ecnavixshufoo.util.Common;
import jp.pelriza.ecnavixshufoo.util.Logger;

public class DMListLogic implements APIDMList.APIDMListCallback {

    /**
     * Serializable so the whole list, with its DM entries, can be written to a file and read back.
     */
    public static class DMList implements Serializable {
        private static final long serialVersionUID = 4911535472930996350L;

        public int available;
        public int returned;
        public ArrayList<DM> dms;

        public DMList() {
            super();
            // Starts with an empty list, so callers can iterate dms without a null check.
            this.dms = new ArrayList<DM>();
        }
    }

    public static class DM implements Serializable {
        private static final long serialVersionUID = 3857420692503519554L;

        public String id;
        public String title;
        public boolean right;
        public boolean landscape;
        public String advertiserName;
        public int pointValue;
        public String thumb;
        public String contentURI;
        public Date startDate;
        public Date endDate;
    }

    public interface DMListLogicCallback {
        public void updateDMListEnded(DMListLogic logic, Exception e, DMList list);
    }

    private static final String FILE_NAME_LIST = "savedDMList";
    private static final String FILE_NAME_HISTORY = "savedDMHistory";

    private Context mContext;
    private DMListLogicCallback mCallback;

    public void updateDMList(Context context, DMListLogicCallback callback) {
        // Kept as the application context because it is used later, when the API result arrives,
        // to write the file. A second call on the same instance replaces the stored callback.
        mContext = context.getApplicationContext();
        mCallback = callback;

        APIDMList api = new APIDMList(this);
        api.start(context);
    }

    public static void saveHistory(Context context, String updateDate) {
        // Reads, modifies and rewrites the whole set. Adding a date that is already present leaves
        // the set unchanged, and a null read starts a new empty set.
        @SuppressWarnings("unchecked")
        HashSet<String> history = (HashSet<String>) Common.readObjectFromFile(context, FILE_NAME_HISTORY);
        if (history == null) {
            history = new HashSet<String>();
        }
        history.add(updateDate);
        Common.writeObjectToFile(context, history, FILE_NAME_HISTORY);
    }

    public static void removeHistory(Context context) {
        // Overwrites the file with an empty set rather than deleting it, so isInHisotry then
        // returns false for every date.
        HashSet<String> history = new HashSet<String>();
        Common.writeObjectToFile(context, history, FILE_NAME_HISTORY);
    }

    public static boolean isInHisotry(Context context, String updateDate) {
        @SuppressWarnings("unchecked")
        HashSet<String> history = (HashSet<String>) Common.readObjectFromFile(context, FILE_NAME_HISTORY);
        // No stored set means no date has been recorded yet.
        if (history == null) {
            return false;
        }
        return history.contains(updateDate);
    }

    public static DMList getSavedList(Context context) {
        return (DMList) Common.readObjectFromFile(context, FILE_NAME_LIST);
    }

    public static void removeSavedDMList(Context context) {
        // The result of delete is ignored, so a file that is already absent does not cause an
        // error.
        File file = context.getFileStreamPath(FILE_NAME_LIST);
        file.delete();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * jp.pelriza.ecnavixshufoo.api.APIDMList.APIDMListCallback#endAPIDMList(jp
     * .pelriza.ecnavixshufoo.api.APIDMList, java.lang.Exception,
     * jp.pelriza.ecnavixshufoo.logic.DMListLogic.DMList)
     */
    @Override
    public void endAPIDMList(APIDMList api, Exception e, DMList list) {
        // Only a successful result is written, so a failed fetch keeps the previously saved list
        // on disk.
        if (e == null) {
            Logger.debug("available:" + list.available + " returned:" + list.returned);
            for (DM dm : list.dms) {
                Logger.debug(dm.id + dm.title + dm.advertiserName + dm.contentURI + dm.thumb);
            }
            Common.writeObjectToFile(mContext, list, FILE_NAME_LIST);
        } else {
            e.printStackTrace();
        }

        // Called on both outcomes with the exception and list as received, so the callback must
        // check e before using list.
        mCallback.updateDMListEnded(this, e, list);
    }

}
