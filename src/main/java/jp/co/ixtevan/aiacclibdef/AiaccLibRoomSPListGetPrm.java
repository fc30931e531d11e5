/*
 * Holds the request and result data for fetching the smartphone list of a room. The data are a
 * URL, room code, result code, property ID, building and household numbers with their name lists,
 * a list of smartphone info entries, a server root certificate, a server URL and a system version.
 * Each list has a separate count field that the list setters, addSPInfo and clearListData never
 * update, so whoever fills a list also sets its count. The setPk methods and addSPInfo append to
 * the lists, and clearListData empties them. It is Parcelable, with matching write and read
 * orders.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixtevan.util.SoundResources;

public class AiaccLibRoomSPListGetPrm implements Parcelable{

//	ルーム専用スマホリスト取得用クラス

    private String          kURL ;          // !< URL
    private String          kRoomCode ;     // !< ルーム番号（結果格納用）
    private int             usRsltCd ;      // !< 結果コード
    private String			kPropId ;       // !< 物件ＩＤ
    private String			kBldNo;         // !< 建物連番
    private int             usBldNmNum ;    // !< 建物名称数
    private List<String> 	pkBldNmS;       // !< 建物名称の配列サイズは、usBldNmNumに従うこと。
    private String			kHhNo;          // !< 世帯連番
    private int             usHhNmNum ;     // !< 世帯名称数
    private List<String>	pkHhNmS;        // !< 世帯名称の配列サイズは、usHhNmNumに従うこと。。
    private int         	usSPInfoNum ;   // !< スマートホン情報数
    private List<AiaccLibSpInfoPrm>  	pkSPInfoS;      // !< スマートホン情報の配列サイズは、usSPInfoNumに従うこと。
    private String          kSrvRootCA;    // !< サーバをHTTP通信するためのルート証明書
    private String          kSrvURL;       // !< サーバURL
    private String          kSysVer;       // !< システムバージョン


	public static final Creator<AiaccLibRoomSPListGetPrm> CREATOR = new  Creator<AiaccLibRoomSPListGetPrm>() {

		@Override
		public AiaccLibRoomSPListGetPrm createFromParcel(Parcel source) {
			return new AiaccLibRoomSPListGetPrm(source);
		}

		@Override
		public AiaccLibRoomSPListGetPrm[] newArray(int size) {
			return new AiaccLibRoomSPListGetPrm[size];
		}
	};

    /**
     * URL defaults to roomAppUrl and the system version to "1.1". Counts and result code start at
     * zero, other strings empty, and each list as a new empty list.
     */
    public  AiaccLibRoomSPListGetPrm(){
        kURL            = SoundResources.ServerUrls.roomAppUrl;      // !< URL
        kRoomCode       = "";                               // !< ルーム番号（結果格納用）
        usRsltCd        = 0;                                // !< 結果コード
        kPropId         = "" ;                              // !< 物件ＩＤ
        kBldNo          = "" ;                              // !< 建物連番
        usBldNmNum      = 0 ;                               // !< 建物名称数
        pkBldNmS        = new ArrayList<String>() ;         // !< 建物名称
        kHhNo           = "" ;                              // !< 世帯連番
        usHhNmNum       = 0 ;                               // !< 世帯名称数
        pkHhNmS         = new ArrayList<String>() ;         // !< 世帯名称
        usSPInfoNum     = 0 ;                               // !< スマートホン情報数
        pkSPInfoS       = new ArrayList<AiaccLibSpInfoPrm>() ;    // !< スマートホン情報
        kSrvRootCA      = "" ;                // !< サーバをHTTP通信するためのルート証明書
        kSrvURL         = "" ;                // !< サーバURL
        kSysVer         = "1.1" ;                // !< システムバージョン
    }

    private  AiaccLibRoomSPListGetPrm(Parcel source){
        // Runs the default constructor so the lists exist before readList appends into them; every
        // scalar default is then overwritten.
        this();
        // Fields are read in writeToParcel's order, each count just before its list. Changing one
        // side only would shift every later value.
        kURL            = source.readString() ;      // !< URL
        kRoomCode       = source.readString() ;     // !< ルーム番号（結果格納用）
        usRsltCd        = source.readInt() ;                                // !< 結果コード
        kPropId         = source.readString() ;                              // !< 物件ＩＤ
        kBldNo          = source.readString() ;                              // !< 建物連番
        usBldNmNum      = source.readInt() ;                               // !< 建物名称数
        source.readList(pkBldNmS, String.class.getClassLoader());         // !< 建物名称
        kHhNo           = source.readString() ;                              // !< 世帯連番
        usHhNmNum       = source.readInt() ;                               // !< 世帯名称数
        source.readList(pkHhNmS, String.class.getClassLoader());         // !< 世帯名称
        usSPInfoNum     = source.readInt() ;                               // !< スマートホン情報数
        // The element class loader lets readList rebuild the AiaccLibSpInfoPrm entries.
        source.readList(pkSPInfoS, AiaccLibSpInfoPrm.class.getClassLoader());    // !< スマートホン情報
        kSrvRootCA      = source.readString() ;                // !< サーバをHTTP通信するためのルート証明書
        kSrvURL         = source.readString() ;                // !< サーバURL
        kSysVer         = source.readString() ;                // !< システムバージョン

    }

    /**
     * Wraps the five values in a new AiaccLibSpInfoPrm and appends it; usSPInfoNum is left
     * unchanged.
     */
    public void addSPInfo(String kCertDt, String kAppVer, String kAppOsVer, int nAppType, int nAppFlg){
        this.pkSPInfoS.add(new AiaccLibSpInfoPrm(kCertDt, kAppOsVer, nAppFlg, kAppVer, nAppType));
    } ;

    /**
     * Empties the three lists but keeps the count fields. If the counts should read zero, reset
     * them separately with their setters.
     */
    public void clearListData(){
        this.pkBldNmS.clear() ;
        this.pkHhNmS.clear() ;
        this.pkSPInfoS.clear();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String>  getPkBldNmS(){
        return this.pkBldNmS ;
    } ;

    public List<String>  getPkHhNmS(){
        return this.pkHhNmS  ;
    } ;

    public List<AiaccLibSpInfoPrm>  getPkSPInfoS(){
        return this.pkSPInfoS  ;
    } ;

    public int  getUsBldNmNum(){
        return  this.usBldNmNum ;
    } ;

    public int  getUsHhNmNum(){
        return  this.usHhNmNum ;
    } ;

    public int  getUsRsltCd(){
        return  this.usRsltCd ;
    } ;

    public int  getUsSPInfoNum(){
        return  this.usSPInfoNum ;
    } ;

    public String  getkBldNo(){
        return  this.kBldNo ;
    } ;

    public String  getkHhNo(){
        return  this.kHhNo ;
    } ;

    public String  getkPropId(){
        return  this.kPropId ;
    } ;

    public String  getkRoomCode(){
        return  this.kRoomCode ;
    } ;

    public String  getkSrvRootCA(){
        return  this.kSrvRootCA ;
    } ;

    public String  getkSrvURL(){
        return  this.kSrvURL ;
    } ;
    public String  getkSysVer(){
        return  this.kSysVer ;
    } ;

    public String  getkURL(){
        return  this.kURL ;
    } ;


    /**
     * Concatenates the fields through String.format("%s") with no separators. Ints print as
     * decimal text and lists in bracketed form such as [A, B].
     */
    public void  log( String logHead ){
        String logStr = "" ;
        logStr +=  String.format("%s",kURL );
        logStr +=  String.format("%s",kRoomCode );
        logStr +=  String.format("%s",usRsltCd );
        logStr +=  String.format("%s",kPropId );
        logStr +=  String.format("%s",kBldNo );
        logStr +=  String.format("%s",usBldNmNum );
        logStr +=  String.format("%s",pkBldNmS );
        logStr +=  String.format("%s",kHhNo );
        logStr +=  String.format("%s",usHhNmNum );
        logStr +=  String.format("%s",pkHhNmS );
        logStr +=  String.format("%s",usSPInfoNum );
        logStr +=  String.format("%s",kSrvRootCA) ;
        logStr +=  String.format("%s",kSrvURL) ;
    } ;


    /**
     * Appends one building name rather than replacing the list; update usBldNmNum to match.
     */
    public void  setPkBldNmS( String pkBldNmS ){
        this.pkBldNmS.add(pkBldNmS) ;
    } ;

    public void  setPkHhNmS( String pkHhNmS ){
        this.pkHhNmS.add(pkHhNmS) ;
    } ;

    /**
     * Appends one entry; usSPInfoNum must be updated separately.
     */
    public void  setPkSPInfoS( AiaccLibSpInfoPrm  pkSPInfoS ){
        this.pkSPInfoS.add(pkSPInfoS) ;
    } ;

    /**
     * Stores the count only; the list is neither resized nor checked. E.g. setting 3 while two
     * names are stored leaves getUsBldNmNum at 3 and the list at size 2.
     */
    public void  setUsBldNmNum( int usBldNmNum ){
        this.usBldNmNum = usBldNmNum ;
    } ;

    public void  setUsHhNmNum( int usHhNmNum ){
        this.usHhNmNum = usHhNmNum ;
    } ;

    public void  setUsRsltCd( int usRsltCd ){
        this.usRsltCd = usRsltCd ;
    } ;

    public void  setUsSPInfoNum( int usSPInfoNum ){
        this.usSPInfoNum = usSPInfoNum ;
    } ;

    public void  setkBldNo( String kBldNo ){
        this.kBldNo = kBldNo ;
    } ;

    public void  setkHhNo( String kHhNo ){
        this.kHhNo = kHhNo ;
    } ;

    public void  setkPropId( String kPropId ){
        this.kPropId = kPropId ;
    } ;

    public void  setkRoomCode( String kRoomCode ){
        this.kRoomCode = kRoomCode ;
    } ;

    public void  setkSrvRootCA( String kSrvRootCA ){
        this.kSrvRootCA = kSrvRootCA ;
    } ;

    public void  setkSrvURL( String kSrvURL ){
        this.kSrvURL = kSrvURL ;
    } ;

    public void  setkSysVer( String kSysVer ){
        this.kSysVer = kSysVer ;
    } ;

    public void  setkURL( String kURL ){
        this.kURL = kURL ;
    } ;

	@Override
	public int describeContents() {
		return 0 ;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the parcel layout read back by the private constructor. pkSPInfoS elements
		// are written by writeList and rebuilt on read with AiaccLibSpInfoPrm's class loader.
		dest.writeString(kURL);
		dest.writeString(kRoomCode);
		dest.writeInt(   usRsltCd);
		dest.writeString(kPropId);
		dest.writeString(kBldNo);
		dest.writeInt   (usBldNmNum);
		dest.writeList(pkBldNmS) ;
		dest.writeString(kHhNo);
		dest.writeInt   (usHhNmNum);
		dest.writeList(pkHhNmS) ;
		dest.writeInt   (usSPInfoNum);
		dest.writeList(pkSPInfoS) ;
		dest.writeString(kSrvRootCA);
		dest.writeString(kSrvURL);
		dest.writeString(kSysVer);

	}
}
