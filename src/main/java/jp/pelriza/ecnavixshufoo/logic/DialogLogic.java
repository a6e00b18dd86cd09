/*
 * Tracks dialogs through weak references, so all of them can be dismissed at once without keeping
 * closed dialogs alive. Both loops walk backwards, so removing a cleared entry never shifts an
 * entry not yet visited.
 */
package jp.pelriza.ecnavixshufoo.logic;

import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DialogLogic {

    private static ArrayList<WeakReference<Dialog>> sRefList = new ArrayList<WeakReference<Dialog>>();

    public static void addReference(Dialog dialog) {
        sRefList.add(new WeakReference<Dialog>(dialog));
        refreshReference();
    }

    public static void refreshReference() {
        for (int i = sRefList.size() - 1; i >= 0; i--) {
            Dialog dialog = sRefList.get(i).get();
            if (dialog == null) { sRefList.remove(i); }
        }
    }

    public static void dismissAll() {
        for (int i = sRefList.size() - 1; i >= 0; i--) {
            Dialog dialog = sRefList.get(i).get();
            if (dialog == null) {
                sRefList.remove(i);
                continue;
            }

            if (dialog.isShowing()) {
                // Dismissed dialogs stay in the list until they are collected and pruned.
                dialog.dismiss();
            }
        }
    }
}
