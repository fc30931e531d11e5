/*
 * Holds the request and reply values for fetching registration info: a client ID and a property ID
 * read from AppPrefs, a URL from SoundResources, building, household and terminal numbers each
 * paired with a list of names, and a result code. Callers fill the name lists through the add
 * methods or the list setters. They read the lists back whole, as a size, or as the first entry
 * only. The object is Parcelable, so writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixtevan.util.SoundResources;

public class AiaccLibRegiInfoGetPrm implements Parcelable{
    private String			kCliId;		//!< クライアントＩＤ
    private String			kURL;		//!< URL
    private String			kPropId;	//!< 物件ＩＤ
    private String			kBldNo;		//!< 建物連番
    private List<String> 	pkBldNmS;	//!< 建物名称
    private String			kHhNo;		//!< 世帯連番
    private List<String>	pkHhNmS;	//!< 世帯名称
    private String			kTermNo;	//!< 端末連番
    private List<String>  	pkTermNmS;	//!< 端末名称
    private int				nRsltCd;	//!< 結果コード

	public static final Creator<AiaccLibRegiInfoGetPrm> CREATOR = new  Creator<AiaccLibRegiInfoGetPrm>() {

		@Override
		public AiaccLibRegiInfoGetPrm createFromParcel(Parcel source) {
			return new AiaccLibRegiInfoGetPrm(source);
		}

		@Override
		public AiaccLibRegiInfoGetPrm[] newArray(int size) {
			return new AiaccLibRegiInfoGetPrm[size];
		}
	};

    /**
     * Defaults: client_id and prop_id come from the AppPrefs singleton with an empty-string
     * fallback argument, and the URL from registInfoUrl. Every other string starts empty, every
     * list new and empty, and the result code zero.
     */
    public  AiaccLibRegiInfoGetPrm(){
    	kCliId  = ( String )AppPrefs.getInstance().getValue("client_id","");
    	kURL    = SoundResources.ServerUrls.registInfoUrl;		// !< URL
    	kPropId = ( String )AppPrefs.getInstance().getValue("prop_id","");
    	kBldNo = "";		// !< 建物連番
    	pkBldNmS =  new ArrayList<String>();	// !< 建物名称
    	kHhNo = "";		// !< 世帯連番
    	pkHhNmS =  new ArrayList<String>();	// !< 世帯名称
    	kTermNo = "";		// !< 端末連番
    	pkTermNmS =  new ArrayList<String>();	// !< 端末名称
    	nRsltCd = 0;			// !< 結果コード
    }

    private  AiaccLibRegiInfoGetPrm(Parcel source){
		// Runs the default constructor first so the three lists exist before readList appends into
		// them. The AppPrefs and URL defaults it sets are then overwritten by the parcel values.
		this();
		// Reads fields in exactly the order writeToParcel writes them. Reordering or adding a
		// field on only one side makes every later value come from the wrong position.
		kCliId  = source.readString();
		kURL    = source.readString();
		kPropId = source.readString();

		kBldNo  = source.readString();
		source.readList(pkBldNmS, String.class.getClassLoader());

		kHhNo = source.readString();
		source.readList(pkHhNmS, String.class.getClassLoader());

		kTermNo = source.readString();
		source.readList(pkTermNmS, String.class.getClassLoader());

		nRsltCd = source.readInt();
    }

    /**
     * Appends to the current building list; the add methods never change kBldNo, kHhNo or kTermNo.
     */
    public void addkBldNm(String kBldNm){
    	this.pkBldNmS.add(kBldNm) ;
    } ;

    public void addkHhNmS(String kHhNm){
    	this.pkHhNmS.add(kHhNm) ;
    } ;

    public void addkTermNmS(String kTermNm){
    	this.pkTermNmS.add(kTermNm) ;
    } ;

    /**
     * Empties all three name lists in place and leaves numbers, IDs, URL and result code
     * unchanged. If a list was handed in through a setter, the caller's own list is emptied too.
     */
    public void  clearListData(){
    	this.pkBldNmS.clear() ;
    	this.pkHhNmS.clear() ;
    	this.pkTermNmS.clear() ;
    } ;

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up here and in
     * what gets parceled.
     */
    public List<String>  getPkBldNmS(){
    	return this.pkBldNmS ;
    } ;

    public List<String>  getPkHhNmS(){
    	return this.pkHhNmS  ;
    } ;

    public List<String>   getPkTermNmS(){
    	return this.pkTermNmS ;
    } ;

    /**
     * Gives the first building name, or an empty string when there is none; e.g. ["A", "B"] gives
     * "A" and [] gives "".
     */
    public String  getkBldNmFirst(){
    	return  (this.pkBldNmS.size()==0) ? "" : this.pkBldNmS.get(0) ;
    } ;

    public String  getkBldNo(){
    	return  this.kBldNo ;
    	} ;

    public String  getkCliId(){
    	return  this.kCliId ;
    	} ;

    public String  getkHhNmFirst(){
    	return  (this.pkHhNmS.size()==0) ? "" : this.pkHhNmS.get(0) ;
    } ;

    public String  getkHhNo(){
    	return  this.kHhNo ;
    } ;

    public String  getkPropId(){
    	return  this.kPropId ;
    } ;

    public String  getkTermNmFirst(){
    	return  (this.pkTermNmS.size()==0) ? "" : this.pkTermNmS.get(0) ;
    } ;

    public String  getkTermNo(){
    	return  this.kTermNo ;
    } ;

    public String  getkURL(){
    	return  this.kURL ;
    } ;

    /**
     * Derived from the current list size, so it always matches the list.
     */
    public int  getnBldNmNum(){
    	return  this.pkBldNmS.size() ;
    } ;

    public int  getnHhNmNum(){
    	return  this.pkHhNmS.size() ;
    } ;

    public int  getnRsltCd(){
    	return  this.nRsltCd ;
    } ;

    public int   getnTermNmNum(){
    	return  this.pkTermNmS.size() ;
    } ;

    @SuppressWarnings( "unused" )
	public void  log( String logHead ){
    	String logStr = "" ;
    	logStr += "result cd          : " + this.getnRsltCd( ) + "\n" ;
    	logStr += "client ID          : " + this.getkCliId( ) + "\n" ;
    	logStr += "URL                : " + this.getkURL( ) + "\n" ;
    	logStr += "propID             : " + this.getkPropId( ) + "\n" ;

    	logStr += "BldNo              : " + this.getkBldNo( ) + "\n" ;
    	logStr += "BldNmNum           : " + this.getnBldNmNum( ) + "\n" ;
    	logStr += "BldName            : " + this.getkBldNmFirst( ) + "\n" ;
    	logStr += "HhNo               : " + this.getkHhNo( ) + "\n" ;
    	logStr += "HhNmNum            : " + this.getnHhNmNum( ) + "\n" ;
    	logStr += "HhName             : " + this.getkHhNmFirst( ) + "\n" ;
    	logStr += "TermNo             : " + this.getkTermNo( ) + "\n" ;
    	logStr += "TermNmNum          : " + this.getnTermNmNum( ) + "\n" ;
    	logStr += "TermName           : " + this.getkTermNmFirst( ) + "\n" ;
    } ;

    /**
     * Stores the given reference as is. A null argument makes the size and first-name getters and
     * clearListData throw NullPointerException.
     */
    public void  setPkBldNmS( List<String> pkBldNmS ){
    	this.pkBldNmS = pkBldNmS ;
    	} ;

    public void  setPkHhNmS( List<String> pkHhNmS ){
    	this.pkHhNmS = pkHhNmS ;
    } ;

    public void  setPkTermNmS( List<String> pkTermNmS ){
    	this.pkTermNmS = pkTermNmS ;
    } ;

    public void  setkBldNo( String kBldNo ){
    	this.kBldNo = kBldNo ;
    } ;

    public void  setkCliId( String kCliId ){
    	this.kCliId = kCliId ;
    } ;

    public void  setkHhNo( String kHhNo ){
    	this.kHhNo = kHhNo ;
    } ;

    public void  setkPropId( String kPropId ){
    	this.kPropId = kPropId ;
    } ;

    public void  setkTermNo( String kTermNo ){
    	this.kTermNo = kTermNo ;
    } ;

    public void  setkURL( String kURL ){
    	this.kURL = kURL ;
    } ;

    public void  setnRsltCd( int nRsltCd ){
    	this.nRsltCd = nRsltCd ;
    } ;

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0 ;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout read back by the private constructor; each list goes
		// through writeList so readList can restore its String elements.
		dest.writeString(kCliId);
		dest.writeString(kURL);
		dest.writeString(kPropId);

		dest.writeString(kBldNo);
		dest.writeList(pkBldNmS);

		dest.writeString(kHhNo);
		dest.writeList(pkHhNmS);

		dest.writeString(kTermNo);
		dest.writeList(pkTermNmS);

		dest.writeInt(nRsltCd);
	}

}
