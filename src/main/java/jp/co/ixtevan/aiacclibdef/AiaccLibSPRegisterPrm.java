/*
 * Holds a set of connection, hierarchy, name-list and address-book parameters and carries them
 * between Android components as a Parcelable. The default constructor gives every field a non-null
 * value, so the list helpers, add methods and clearListData can be called on a fresh object
 * straight away. writeToParcel and the private Parcel constructor must write and read the fields
 * in exactly the same order, because Parcel data is positional. Several setters store the caller's
 * reference rather than a copy, so a list passed in stays shared with the caller.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AiaccLibSPRegisterPrm implements Parcelable {

    private String kURL;
    private String kRoomCode;
    private String kPropId;
    private String kCliId;
    private int usTermKind;
    private int usRsltCd;
    private AiaccLibIotPrm kSrvInfo;
    private List<AiaccLibHierarchyPrm> pkCTInfo;
    private String kMTInfo;
    private String kBldNo;
    private List<String> pkBldNmS;
    private String kHhNo;
    private List<String> pkHhNmS;
    private String kTermNo;
    private List<String> pkTermNmS;
    private AiaccLibAddBookPrm kAddBook;
    private String kSrvRootCA;
    private String kSrvURL;
    private String kSysVer;
    private String kRegCode;


    /**
     * Each step joins a label to one getter's value; lists and nested objects become text through
     * string concatenation, which calls their toString.
     */
    public void log(String strTag){
        // 各項目のダンプ文字列を組み立てる（出力はしない）
        String dump = "kURL" + getkURL();
        dump = "kRoomCode" + getkRoomCode();
        dump = "kPropId" + getkPropId();
        dump = "kCliId" + getkCliId();
        dump = "usTermKind" + getusTermKind();
        dump = "usRsltCd" + getusRsltCd();
        dump = "kSrvInfo" + getkSrvInfo();
        dump = "pkCTInfo" + getkCTInfo();
        dump = "kMTInfo" + getkMTInfo();
        dump = "kBldNo" + getkBldNo();
        dump = "pkBldNmS" + getPkBldNmS();
        dump = "kHhNo" + getkHhNo();
        dump = "pkHhNmS" + getPkHhNmS();
        dump = "kTermNo" + getkTermNo();
        dump = "pkTermNmS" + getPkTermNmS();
        dump = "kAddBook" + getkAddBook();
        dump = "kSrvRootCA" + getkSrvRootCA();
        dump = "kSrvURL" + getkSrvURL();
        dump = "kSysVer" + getkSysVer();
        dump = "kRegCode" + getkRegCode();
    }

    /**
     * Empties the four lists in place and calls clear_termData on the address book, while scalar
     * and string fields keep their values. Because clear acts on the stored list objects, a list
     * handed in through a setPk...NmS setter is emptied for its caller too, and a null list set
     * that way makes this throw NullPointerException.
     */
    public void clearListData(){
        pkCTInfo.clear();
        pkBldNmS.clear();
        pkHhNmS.clear();
        pkTermNmS.clear();
        kAddBook.clear_termData();
    }

    /**
     * Every string starts empty and every list and nested object starts as a new instance, so no
     * getter returns null on a fresh object; usTermKind starts at 1, usRsltCd at 0 and kSysVer at
     * "1.1" instead of empty.
     */
    public AiaccLibSPRegisterPrm(){

        kURL = "";
        kRoomCode = "";
        kPropId = "";
        kCliId = "";
        usTermKind = 1;
        usRsltCd = 0;
        kSrvInfo = new AiaccLibIotPrm();
        pkCTInfo = new ArrayList<AiaccLibHierarchyPrm>();

        kMTInfo = "";
        kBldNo = "";
        pkBldNmS = new ArrayList<String>();

        kHhNo = "";
        pkHhNmS = new ArrayList<String>();

        kTermNo = "";
        pkTermNmS = new ArrayList<String>();

        kAddBook = new AiaccLibAddBookPrm();
        kSrvRootCA = "";
        kSrvURL = "";
        kSysVer = "1.1";
        kRegCode = "";
    }

    public String getkURL() {
        return kURL;
    }

    public void setkURL(String kURL) {
        this.kURL = kURL;
    }

    public String getkRoomCode() {
        return kRoomCode;
    }

    public void setkRoomCode(String kRoomCode) {
        this.kRoomCode = kRoomCode;
    }

    public String getkPropId() {
        return kPropId;
    }

    public void setkPropId(String kPropId) {
        this.kPropId = kPropId;
    }

    public String getkCliId() {
        return kCliId;
    }

    public void setkCliId(String kCliId) {
        this.kCliId = kCliId;
    }

    public int getusTermKind() {
        return usTermKind;
    }

    public void setusTermKind(int usTermKind) {
        this.usTermKind = usTermKind;
    }

    public int getusRsltCd() {
        return usRsltCd;
    }

    public void setusRsltCd(int usRsltCd) {
        this.usRsltCd = usRsltCd;
    }

    /**
     * Returns the live nested object, so changes made through it or through the three setkSrvInfo_
     * helpers show up here and in what writeToParcel writes.
     */
    public AiaccLibIotPrm getkSrvInfo() {
        return kSrvInfo;
    }


    /**
     * Forwards to the existing kSrvInfo instead of replacing it, so other values already set on
     * kSrvInfo stay as they were.
     */
    public void setkSrvInfo_kServerUrl(String kServerUrl){
        kSrvInfo.setkServerUrl(kServerUrl);
    }

    public void setkSrvInfo_kPrivateKey(String kPrivateKey){
        kSrvInfo.setkPrivateKey(kPrivateKey);
    }

    public void setkSrvInfo_kClientCert(String kClientCert){
        kSrvInfo.setkClientCert(kClientCert);
    }

    public int getCTInfoNum() {
        return pkCTInfo.size();
    }

    /**
     * idx must lie between 0 and getCTInfoNum() minus 1, or ArrayList.get throws
     * IndexOutOfBoundsException; the text comes from the element's getAkHierarchyWithSlash.
     */
    public String getkCTInfo(int idx) {
        return pkCTInfo.get(idx).getAkHierarchyWithSlash();
    }

    public List<AiaccLibHierarchyPrm> getkCTInfo() {

        return pkCTInfo;
    }

    /**
     * Updates an existing element in place through setAkHierarchy and never adds one, so an idx
     * equal to getCTInfoNum() throws IndexOutOfBoundsException; use addkCTInfo to grow the list.
     */
    public void setkCTInfo(int idx,String kCTInfo) {

        pkCTInfo.get(idx).setAkHierarchy(kCTInfo);
    }

    /**
     * Wraps the string in a new AiaccLibHierarchyPrm and appends it, so the new entry's index
     * equals the count before the call.
     */
    public void addkCTInfo(String kCTInfo){
        AiaccLibHierarchyPrm prm = new AiaccLibHierarchyPrm(kCTInfo);
        pkCTInfo.add(prm);
    }

    public String getkMTInfo() {

        return kMTInfo;
    }

    public void setkMTInfo(String kMTInfo) {

        this.kMTInfo = kMTInfo;
    }

    public String getkBldNo() {
        return kBldNo;
    }

    public void setkBldNo(String kBldNo) {
        this.kBldNo = kBldNo;
    }

    public int getnBldNmNum() {
        return pkBldNmS.size();
    }

    /**
     * Returns "" for an empty list instead of throwing; with names ["A", "B"] it returns "A".
     */
    public String getkBldNmFirst() {

        String kRes = "";
        if(pkBldNmS.size() != 0){
            kRes = pkBldNmS.get(0);
        }

        return kRes;
    }

    public List<String> getPkBldNmS() {
        return pkBldNmS;
    }

    /**
     * Stores the given list itself, not a copy; a null here makes getnBldNmNum, getkBldNmFirst,
     * addkBldNm and clearListData throw NullPointerException.
     */
    public void setPkBldNmS(List<String> pkBldNmS) {
        this.pkBldNmS = pkBldNmS;
    }


    public void addkBldNm(String kBldNm) {

        pkBldNmS.add(kBldNm);
    }

    public String getkHhNo() {

        return kHhNo;
    }

    public void setkHhNo(String kHhNo) {

        this.kHhNo = kHhNo;
    }

    public int getnHhNmNum() {
        return pkHhNmS.size();
    }

    /**
     * Same empty-list rule as getkBldNmFirst: "" when there are no household names, otherwise
     * element 0.
     */
    public String getkHhNmFirst() {

        String strResult = "";

        if(pkHhNmS.size() != 0){
            strResult = pkHhNmS.get(0);
        }

        return strResult;
    }

    public List<String> getPkHhNmS() {
        return pkHhNmS;
    }

    /**
     * Keeps the caller's list by reference, so later addkHhNmS calls change that same list.
     */
    public void setPkHhNmS(List<String> pkHhNmS) {
        this.pkHhNmS = pkHhNmS;
    }

    public void addkHhNmS(String kHhNm) {
        pkHhNmS.add(kHhNm);
    }

    public String getkTermNo() {

        return kTermNo;
    }

    public void setkTermNo(String kTermNo) {

        this.kTermNo = kTermNo;
    }

    public int getnTermNmNum() {

        return pkTermNmS.size();
    }

    /**
     * Same empty-list rule as getkBldNmFirst: "" when there are no terminal names, otherwise
     * element 0.
     */
    public String getkTermNmFirst() {

        String kResult = "";

        if(pkTermNmS.size() != 0){
            kResult = pkTermNmS.get(0);
        }

        return kResult;
    }

    public List<String> getPkTermNmS() {
        return pkTermNmS;
    }

    /**
     * Keeps the caller's list by reference, so later addkTermNmS calls change that same list.
     */
    public void setPkTermNmS(List<String> pkTermNmS) {
        this.pkTermNmS = pkTermNmS;
    }

    public void addkTermNmS(String kTermNm) {
        pkTermNmS.add(kTermNm);
    }

    public AiaccLibAddBookPrm getkAddBook() {
        return kAddBook;
    }

    /**
     * Appends one terminal record to the nested address book, passing the five values through
     * unchanged; clearListData removes such records again through clear_termData.
     */
    public void setkAddBook_addTermData(String kTermNo, String kTermNm, int nTermKind, int nUnLock, int nSndCodec){
        kAddBook.add_termData(kTermNo,kTermNm,nTermKind,nUnLock,nSndCodec);
    }

    public String getkSrvRootCA(){
        return  kSrvRootCA;
    }

    public void setkSrvRootCA(String kSrvRootCA){
        this.kSrvRootCA = kSrvRootCA;
    }

    public String getkSrvURL(){
        return  kSrvURL;
    }

    public void setkSrvURL(String kSrvURL){
        this.kSrvURL = kSrvURL;
    }

    public String getkSysVer(){
        return kSysVer;
    }

    public void setkSysVer(String kSysVer){
        this.kSysVer = kSysVer;
    }

    public String getkRegCode() {
        return kRegCode;
    }

    public void setkRegCode(String kRegCode) {
        this.kRegCode = kRegCode;
    }

    /**
     * Returns 0 because no field holds a file descriptor, the only special content
     * describeContents can report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nested objects go through writeParcelable and lists through writeList; the Parcel
     * constructor reads them back in this same sequence, so adding or moving a field means
     * changing both places together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kURL);
        dest.writeString(kRoomCode);
        dest.writeString(kPropId);
        dest.writeString(kCliId);
        dest.writeInt(usTermKind);
        dest.writeInt(usRsltCd);
        dest.writeParcelable(kSrvInfo,flags);
        dest.writeList(pkCTInfo);
        dest.writeString(kMTInfo);
        dest.writeString(kBldNo);
        dest.writeList(pkBldNmS);
        dest.writeString(kHhNo);
        dest.writeList(pkHhNmS);
        dest.writeString(kTermNo);
        dest.writeList(pkTermNmS);
        dest.writeParcelable(kAddBook,flags);
        dest.writeString(kSrvRootCA);
        dest.writeString(kSrvURL);
        dest.writeString(kSysVer);
        dest.writeString(kRegCode);
    }

    /**
     * Android finds this static field by the name CREATOR to rebuild objects from a Parcel, and
     * uses newArray for arrays of them.
     */
    public static final Creator<AiaccLibSPRegisterPrm> CREATOR = new Creator<AiaccLibSPRegisterPrm>() {
        @Override
        public AiaccLibSPRegisterPrm createFromParcel(Parcel source) {
            return new AiaccLibSPRegisterPrm(source);
        }

        @Override
        public AiaccLibSPRegisterPrm[] newArray(int size) {
            return new AiaccLibSPRegisterPrm[size];
        }
    };

    private AiaccLibSPRegisterPrm(Parcel in){
        // Runs the default constructor first so the four lists exist. readList appends into an
        // existing list and cannot be given null.
        this();
        kURL = in.readString();
        kRoomCode = in.readString();
        kPropId = in.readString();
        kCliId = in.readString();
        usTermKind = in.readInt();
        usRsltCd = in.readInt();
        // Replaces the default AiaccLibIotPrm made by this() with the one unpacked from the
        // Parcel, using that class's loader to locate its CREATOR.
        kSrvInfo = in.readParcelable(AiaccLibIotPrm.class.getClassLoader());
        // The list from this() starts empty, so after readList it holds exactly the written
        // entries in their written order.
        in.readList(pkCTInfo,AiaccLibHierarchyPrm.class.getClassLoader());
        kMTInfo = in.readString();
        kBldNo = in.readString();
        in.readList(pkBldNmS,String.class.getClassLoader());
        kHhNo = in.readString();
        in.readList(pkHhNmS,String.class.getClassLoader());
        kTermNo = in.readString();
        in.readList(pkTermNmS,String.class.getClassLoader());
        kAddBook = in.readParcelable(AiaccLibAddBookPrm.class.getClassLoader());
        kSrvRootCA = in.readString();
        kSrvURL = in.readString();
        kSysVer = in.readString();
        kRegCode = in.readString();
    }
}
