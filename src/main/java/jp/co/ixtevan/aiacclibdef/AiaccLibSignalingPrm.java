/*
 * Holds the fields of one message (ids, display strings, call kind and priority, terminal numbers,
 * times, a result code and two topic strings) and carries them between components as a Parcelable.
 * Both public constructors first fill defaults: the prop id, client id and two topic strings come
 * from AppPrefs, and everything else starts as "" or 0. The JSON constructor then overwrites the
 * fields found in an incoming message. The display list akDsp and its count nDspNum are stored
 * separately, and only the JSON and Parcel constructors set both together.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Signaling受信通知のパラメータを格納するクラスです。
 */
public class AiaccLibSignalingPrm implements Parcelable{

    private String kPropId;
    private String kCliId;
    private String kCorCliId;
    private String kNcId;
    private int nDspNum;
    private List<String> akDsp;
    private int nCallKind;
    private int nCallPri;
    private int nTermKind;
    private String kSrcTermNo;
    private String kDstTermNo;
    private int nCTime;
    private int nTTime;
    private int nMTime;
    private int nDiscReason;
    private int nRsltCd;
    private String kSndHRC;
    private String kReplyHRC;
    private String kRecId;

    /**
     * 全シグナリング情報のダンプ文字列を組み立てる（出力はしない）。
     * @param strTag 呼び出し関数ID
     */
    public void log(String strTag){
        String dump = "result cd     : " + getnRsltCd() ;
        dump = "prop id       : " + getkPropId() ;
        dump = "client id     : " + getkCliId() ;
        dump = "cor client id : " + getkCorCliId() ;
        dump = "nc id         : " + getkNcId() ;
        // The loop trusts getDspNum rather than akDsp.size(), so a count larger than the list
        // makes getDsp(i) throw IndexOutOfBoundsException here.
        int dspnum = getDspNum();
        dump = "dspNum        : " + dspnum ;
        for(int i = 0; i < dspnum; i++){

            dump = "dsp[" + i + "]" + "    : " + getDsp(i) ;
        }
        dump = "call kind     : " + getnCallKind();
        dump = "call priority : " + getnCallPri();
        dump = "term kind     : " + getnTermKind();
        dump = "src term No   : " + getkSrcTermNo();
        dump = "dst term No   : " + getkDstTermNo();
        dump = "Call Time     : " + getnCTime();
        dump = "Talk Time     : " + getnTTime();
        dump = "Monitor Time  : " + getnMTime();
        dump = "disc reason   : " + getnDiscReason();
        dump = "send  HRC     : " + getkSndHRC();
        dump = "reply HRC     : " + getkReplyHRC();
        dump = "Rec Id        : " + getkRecId();
    }

    public String getkPropId() { return kPropId; }

    public void setkPropId(String kPropId) { this.kPropId = kPropId; }

    public String getkCliId() {
        return kCliId;
    }

    public void setkCliId(String kCliId) { this.kCliId = kCliId; }

    public int getDspNum(){ return  nDspNum;}

    public void setDspNum(int nDspNum){ this.nDspNum = nDspNum;}

    /**
     * Throws IndexOutOfBoundsException for an index outside akDsp; the no-argument form below
     * returns "" for an empty list instead.
     */
    public String getDsp(int nIndex){return akDsp.get(nIndex);}

    public String getDsp(){ return akDsp.size() > 0 ? akDsp.get(0) : "";}

    /**
     * Replaces an existing entry, but an index at or past the end appends at the end rather than
     * at nIndex: with two entries, setDsp(5, "x") puts "x" at index 2. nDspNum is not changed
     * here.
     */
    public void setDsp(int nIndex,String kDsp){
        if(akDsp.size() <= nIndex){
            akDsp.add(kDsp);
        }
        else{
            akDsp.set(nIndex,kDsp);
        }
    }

    /**
     * Like clearDsp, this leaves nDspNum unchanged, so callers must call setDspNum to keep the
     * count in step with the list.
     */
    public void addDsp(String kDsp){
        akDsp.add(kDsp);
    }

    public void clearDsp(){
        akDsp.clear();
    }

    public int getnCallKind() { return nCallKind; }

    public void setnCallKind(int nCallKind) { this.nCallKind = nCallKind; }

    public int getnCallPri() { return nCallPri; }

    public void setnCallPri(int nCallPri) { this.nCallPri = nCallPri; }

    public String getkSrcTermNo() { return kSrcTermNo; }

    public void setkSrcTermNo(String kSrcTermNo) { this.kSrcTermNo = kSrcTermNo; }

    public String getkDstTermNo() { return kDstTermNo; }

    public void setkDstTermNo(String kDstTermNo) { this.kDstTermNo = kDstTermNo; }

    public int getnCTime() { return nCTime; }

    public void setnCTime(int nCTime) { this.nCTime = nCTime; }

    public int getnTTime() { return nTTime; }

    public void setnTTime(int nTTime) { this.nTTime = nTTime; }

    public int getnMTime() { return nMTime; }

    public void setnMTime(int nMTime) { this.nMTime = nMTime; }

    public int getnDiscReason() { return nDiscReason; }

    public void setnDiscReason(int nDiscReason) { this.nDiscReason = nDiscReason; }

    public int getnRsltCd() { return nRsltCd; }

    public void setnRsltCd(int nRsltCd) { this.nRsltCd = nRsltCd; }

    public String getkNcId() { return kNcId; }

    public void setkNcId(String kNcId) { this.kNcId = kNcId; }

    public String getkSndHRC() { return kSndHRC; }

    public void setkSndHRC(String kSndHRC) {this.kSndHRC = kSndHRC; }

    public String getkReplyHRC() {return kReplyHRC;}

    public void setkReplyHRC(String kReplyHRC) {this.kReplyHRC = kReplyHRC; }

    public String getkRecId() {
        return kRecId;
    }

    public void setkRecId(String kRecId) {
        this.kRecId = kRecId;
    }

    public String getkCorCliId() { return kCorCliId; }

    public void setnTermKind(int nTermKind) { this.nTermKind = nTermKind; }

    public int getnTermKind(){ return nTermKind;}

    public void setkCorCliId(String kCorCliId) { this.kCorCliId = kCorCliId; }

    /**
     * The casts assume AppPrefs holds these keys as String, and any other stored type makes the
     * constructor throw ClassCastException; a missing key gives "".
     */
    public AiaccLibSignalingPrm(){

        kPropId = (String)AppPrefs.getInstance().getValue("prop_id", "");
        kCliId = (String)AppPrefs.getInstance().getValue("client_id", "");
        kCorCliId = "";
        kNcId = "";
        nDspNum = 0;
        akDsp = new ArrayList<String>();
        nCallKind = 0;
        nCallPri = 0;
        nTermKind = 0;
        kSrcTermNo = "";
        kDstTermNo = "";
        nCTime = 0;
        nTTime = 0;
        nMTime = 0;
        nDiscReason = 0;
        nRsltCd = 0;
        kSndHRC = (String)AppPrefs.getInstance().getValue("gwgroup_topic", "");
        kReplyHRC = (String)AppPrefs.getInstance().getValue("client_topic", "");
        kRecId = "";
    }

    /**
     * A null object yields the same state as the no-argument constructor. Otherwise PROPID, CLIID,
     * CKIND, PRI, CTIME, TTIME, SNDTPC and RCVTPC are required, and a missing one throws
     * JSONException. TMKIND defaults to 0xff, a missing SRCNO becomes "", and fields the message
     * does not carry keep their defaults.
     */
    public AiaccLibSignalingPrm(JSONObject object) throws JSONException {

        kPropId = (String)AppPrefs.getInstance().getValue("prop_id", "");
        kCliId = (String)AppPrefs.getInstance().getValue("client_id", "");
        kCorCliId = "";
        kNcId = "";
        nDspNum = 0;
        akDsp = new ArrayList<String>();
        nCallKind = 0;
        nCallPri = 0;
        nTermKind = 0;
        kSrcTermNo = "";
        kDstTermNo = "";
        nCTime = 0;
        nTTime = 0;
        nMTime = 0;
        nDiscReason = 0;
        nRsltCd = 0;
        kSndHRC = (String)AppPrefs.getInstance().getValue("gwgroup_topic", "");
        kReplyHRC = (String)AppPrefs.getInstance().getValue("client_topic", "");
        kRecId = "";

        if(object != null) {

            setkPropId(object.getString("PROPID"));
            setkCliId(object.getString("CLIID"));
            //DSPは一つと限らないので、場合分け
            JSONArray dspList = object.optJSONArray("DSP");
            // Because akDsp starts empty, each setDsp(i, ...) appends in order; "DSP":["a","b"]
            // gives akDsp [a, b] and nDspNum 2.
            if(dspList != null) {
                for (int i = 0; i < dspList.length(); i++) {
                    setDsp(i, dspList.getString(i));
                }
                setDspNum(dspList.length());
            }
            else{
                // optString returns "" when DSP is absent, so this branch stores exactly one
                // entry: "DSP":"x" gives [x], and no DSP key gives [""], both with nDspNum 1.
                String strDsp = object.optString("DSP");
                if(strDsp != null) setDsp(0,strDsp);
                setDspNum(1);
            }
            setnCallKind(object.getInt("CKIND"));
            setnCallPri(object.getInt("PRI"));
            // 0xff is stored when TMKIND is absent or not a number, unlike the 0 that the
            // no-argument constructor uses.
            setnTermKind(object.optInt("TMKIND", 0xff));
            // SRCNO is the one string key whose absence is tolerated: the JSONException is caught,
            // the source number stays "", and construction continues.
            try {
                setkSrcTermNo(object.getString("SRCNO"));
            }catch (JSONException e){
                String message = "new JSONObject() Failed. Exception: " + e.getMessage();
                setkSrcTermNo("");
            }

            setnCTime(object.getInt("CTIME"));
            setnTTime(object.getInt("TTIME"));
            // These replace the AppPrefs topic values set above, so the message's own topics take
            // precedence.
            setkSndHRC(object.getString("SNDTPC"));
            setkReplyHRC(object.getString("RCVTPC"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor; nDspNum and akDsp are written
     * separately, so a count that is out of step with the list survives the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kPropId);
        dest.writeString(kCliId);
        dest.writeString(kCorCliId);
        dest.writeString(kNcId);
        dest.writeInt(nDspNum);
        dest.writeList(akDsp);
        dest.writeInt(nCallKind);
        dest.writeInt(nCallPri);
        dest.writeInt(nTermKind);
        dest.writeString(kSrcTermNo);
        dest.writeString(kDstTermNo);
        dest.writeInt(nCTime);
        dest.writeInt(nTTime);
        dest.writeInt(nMTime);
        dest.writeInt(nDiscReason);
        dest.writeInt(nRsltCd);
        dest.writeString(kSndHRC);
        dest.writeString(kReplyHRC);
        dest.writeString(kRecId);
    }

    public static final Creator<AiaccLibSignalingPrm> CREATOR = new Creator<AiaccLibSignalingPrm>() {
        @Override
        public AiaccLibSignalingPrm createFromParcel(Parcel source) {
            return new AiaccLibSignalingPrm(source);
        }

        @Override
        public AiaccLibSignalingPrm[] newArray(int size) {
            return new AiaccLibSignalingPrm[size];
        }
    };

    /**
     * this() creates the empty akDsp list that readList appends into; it also reads AppPrefs, but
     * every field it sets is then overwritten from the Parcel.
     */
    private AiaccLibSignalingPrm(Parcel in){
        this();

        kPropId = in.readString();
        kCliId = in.readString();
        kCorCliId = in.readString();
        kNcId = in.readString();
        nDspNum = in.readInt();
        in.readList(akDsp,String.class.getClassLoader());
        nCallKind = in.readInt();
        nCallPri = in.readInt();
        nTermKind = in.readInt();
        kSrcTermNo = in.readString();
        kDstTermNo = in.readString();
        nCTime = in.readInt();
        nTTime = in.readInt();
        nMTime = in.readInt();
        nDiscReason = in.readInt();
        nRsltCd = in.readInt();
        kSndHRC = in.readString();
        kReplyHRC = in.readString();
        kRecId = in.readString();
    }
}
