/*
 * Process-wide holder for a token string and an insertion-ordered map from integer keys to dialog
 * fragments, created lazily by its nested holder class.
 */
package jp.co.ixtevan.ixgsystem;

import java.util.LinkedHashMap;

public class UnitManager {

    public static UnitManager getInstance() { return Holder.INSTANCE; }

    private static class Holder {
        private static final UnitManager INSTANCE = new UnitManager();
    }

    private String token;
    private LinkedHashMap<Integer, AlertDialogFragment> items;

    public String getToken() {
        return token;
    }

    /**
     * Returns the live map, so changes made by one caller are seen by every other caller.
     */
    public LinkedHashMap<Integer, AlertDialogFragment> getItems() {
        return items;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setItems(LinkedHashMap<Integer, AlertDialogFragment> items) {
        this.items = items;
    }

    private UnitManager() {
        token = "";
        items = new LinkedHashMap<>();
    }
}
