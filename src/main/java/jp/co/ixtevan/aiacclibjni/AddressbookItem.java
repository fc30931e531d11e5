/*
 * Holds one address book entry copied from one slot of an AiaccLibAddBookPrm, and splits its
 * stored name into a building part and a display name. The stored name may take the form
 * "building&&&name", and both getters split on that separator. It is Serializable, and
 * AddressbookManager writes it to JSON with Gson and reads it back.
 */
package jp.co.ixtevan.aiacclibjni;

import java.io.Serializable;

import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookPrm;

public class AddressbookItem implements Serializable {

    private String  termNo      = "";
    private String  termName    = "";
    private int     termKind    = 0;
    private int     unlock      = 0;
    private int     sndCodec    = 0;

    public AddressbookItem(String termNo, String termName, int termKind, int unlock, int sndCodec) {
        this.termNo = termNo;
        this.termName = termName;
        this.termKind = termKind;
        this.unlock = unlock;
        this.sndCodec = sndCodec;
    }

    /**
     * Copies slot index of the parameter block; AddressbookManager calls this for each index from
     * 0 to getNum() - 1.
     */
    public static AddressbookItem createAddressbookItem(AiaccLibAddBookPrm addBookPrm, int index) {
        return new AddressbookItem(
                addBookPrm.getkTermNo(index),
                addBookPrm.getkTermNm(index),
                addBookPrm.getTermKind(index),
                addBookPrm.getUnLock(index),
                addBookPrm.getSndCodec(index)
        );
    }

    public String getBuildName() {
        String ret = "";
        String sep = "&&&";
        // "Bldg&&&Room" splits into two parts and gives "Bldg". A name with no separator, or with
        // two separators, gives "".
        String[] buildAndName = termName.split(sep);
        if(buildAndName.length == 2) {
            ret = buildAndName[0];
        }
        return ret;
    }

    public String getOrigTermName() {
        return termName;
    }

    public int getSndCodec() {
        return sndCodec;
    }

    public int getTermKind() {
        return termKind;
    }

    public String getTermName() {
        String ret = "";
        String sep = "&&&";
        // The split is the same as in getBuildName. Any result other than two parts returns the
        // whole stored name: "A&&&" gives "A&&&", because split drops the trailing empty piece.
        String[] buildAndName = termName.split(sep);
        if(buildAndName.length == 2) {
            ret = buildAndName[1];
        } else {
            ret = termName;
        }
        return ret;
    }

    public String getTermNo() {
        return termNo;
    }

    public int getUnlock() {
        return unlock;
    }
}
