/*
 * Holds a client id, a terminal number, a terminal-name list with a separately stored name count,
 * and a usRegSts value, and passes them between Android components as a Parcelable. The fields are
 * written and read in one fixed order.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 *   通話先情報を格納するクラスです。
 */
public class AiaccLibSpInfoPrm implements Parcelable{
    private String kCliId;
    private String kTermNo;
    private int usTermNmNum;
    private List<String> pkTermNmS;
    private int usRegSts;

    public String getkCliId() {
        return kCliId;
    }

    public void setkCliId(String kCliId) {
        this.kCliId = kCliId;
    }

    public String getkTermNo() {
        return kTermNo;
    }

    public void setkTermNo(String kTermNo) {
        this.kTermNo = kTermNo;
    }

    public int getUsTermNmNum() {
        return usTermNmNum;
    }

    public void setUsTermNmNum(int usTermNmNum) {
        this.usTermNmNum = usTermNmNum;
    }

    public List<String> getPkTermNmS() {
        return pkTermNmS;
    }

    /**
     * Stores the caller's list itself; usTermNmNum is not updated to match its size.
     */
    public void setPkTermNmS(List<String> pkTermNmS) {
        this.pkTermNmS = pkTermNmS;
    }

    public int getUsRegSts() {
        return usRegSts;
    }

    public void setUsRegSts(int usRegSts) {
        this.usRegSts = usRegSts;
    }

    public AiaccLibSpInfoPrm(){
        kCliId = "";
        kTermNo = "";
        usTermNmNum = 0;
        pkTermNmS = new ArrayList<String>();
        usRegSts = 0;
    }

    /**
     * Wraps the single name kTermNmS in a new one-element list. usTermNmNum is stored as passed,
     * not derived from the list, so the caller must keep the two consistent.
     */
    public AiaccLibSpInfoPrm(String kCliId,String kTermNo,int usTermNmNum,String kTermNmS,int usRegSts){
        pkTermNmS = new ArrayList<String>();
        this.usRegSts = 0;
        this.kCliId = kCliId;
        this.kTermNo = kTermNo;
        this.usTermNmNum = usTermNmNum;
        pkTermNmS.add(kTermNmS);
        this.usRegSts = usRegSts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kCliId);
        dest.writeString(kTermNo);
        dest.writeInt(usTermNmNum);
        dest.writeList(pkTermNmS);
        dest.writeInt(usRegSts);
    }

    public static final Creator<AiaccLibSpInfoPrm> CREATOR = new Creator<AiaccLibSpInfoPrm>() {
        @Override
        public AiaccLibSpInfoPrm createFromParcel(Parcel source) {
            return new AiaccLibSpInfoPrm(source);
        }

        @Override
        public AiaccLibSpInfoPrm[] newArray(int size) {
            return new AiaccLibSpInfoPrm[size];
        }
    };

    /**
     * The list is created before readList because readList appends into an existing list; the
     * reads follow writeToParcel's order exactly.
     */
    private AiaccLibSpInfoPrm(Parcel in){
        pkTermNmS = new ArrayList<String>();
        usRegSts = 0;
        kCliId = in.readString();
        kTermNo = in.readString();
        usTermNmNum = in.readInt();
        in.readList(pkTermNmS,String.class.getClassLoader());

        usRegSts = in.readInt();
    }
}
