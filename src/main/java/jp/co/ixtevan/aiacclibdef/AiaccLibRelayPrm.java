/*
 * Carries relay parameters between this client and a peer client: IDs, a session number, a result
 * code, send and reply HRC values, a nested AiaccLibMediaPrm with media connection details, a
 * household ID, a terminal kind and a list of DSP strings. Every constructor first fills defaults
 * from AppPrefs (prop_id, client_id, gwgroup_topic, client_topic) and constants. The copy and
 * Parcel constructors then overwrite those defaults from their source. The setkMediaConn_ methods
 * forward single values into the nested media object, so that object must be non-null when they
 * run. writeToParcel and the Parcel constructor share one field order.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class AiaccLibRelayPrm implements Parcelable{

    private String kCliId;        //!< クライアントＩＤ
    private String	kCorCliId ;		 //!< 相手クライアントＩＤ
    private String kPropId;	    //!< 物件ＩＤ
    private int nRelSess ;			//!< 連携セッション
    private int nRsltCd ;			//!< 結果コード
    private	String kSndHRC ;		//!< 送信側ＨＲＣ
    private	String kReplyHRC ;
    private AiaccLibMediaPrm kMediaConn;
    private String	kHhId ;			//!<	世帯ＩＤ
    private int nTermKind ;		//!<	端末種別

    private	List<String>  akDSP ;

	public static final Creator<AiaccLibRelayPrm> CREATOR = new  Creator<AiaccLibRelayPrm>() {

		@Override
		public AiaccLibRelayPrm createFromParcel(Parcel source) {
			return new AiaccLibRelayPrm(source);
		}

		@Override
		public AiaccLibRelayPrm[] newArray(int size) {
			return new AiaccLibRelayPrm[size];
		}
	};

	/**
	 * Appends one DSP string. getDSP reads by zero-based index and throws
	 * IndexOutOfBoundsException outside 0 to getDspNum()-1.
	 */
	public void addDsp( String dspStr) {
		akDSP.add(dspStr);
	}

	public void clearDsp() {
		akDSP.clear();
	}

	/**
	 * Delegates to the media object to drop its candidate entries; throws NullPointerException
	 * when kMediaConn is null.
	 */
	public void clearkMediaConn_kCandiDate( ){
		kMediaConn.clearCandiDate( ) ;
	} ;

	public String  getDSP( int index ){
		return akDSP.get(index);
	} ;

	public int  getDspNum( ){
		return  akDSP.size( ) ;
	} ;

	public String  getkCliId( ) {
		return  this.kCliId ;
	} ;
	public String  getkCorCliId( ){
		return  this.kCorCliId ;
	} ;

	public String getkHhId( ) {
		return this.kHhId;
	};

	public AiaccLibMediaPrm getkMediaConn(){
		return kMediaConn;
	} ;

	public String  getkPropId( ){
		return  this.kPropId ;
	} ;

	public String  getkReplyHRC( ){
		return  this.kReplyHRC ;
	} ;

	public String  getkSndHRC( ){
		return  this.kSndHRC ;
	} ;

	public int  getnRelSess( ){
		return  nRelSess ;
	} ;

	public int getnRsltCd( ){
		return  nRsltCd ;
	} ;

	public int getnTermKind( ){
		return  this.nTermKind ;
	} ;

	/**
	 * Shorthand for the two-argument log with an empty tail text.
	 */
	public void log( String strHead )
	{
	      log( strHead, "" ) ;
	} ;

	public void setkCliId( String kCliId ) {
		this.kCliId = kCliId ;
	} ;

	public void setkCorCliId( String kCorCliId ){
		this.kCorCliId = kCorCliId ;
	} ;

	public void setkHhId( String kHhId ){
		this.kHhId = kHhId ;
	} ;

	/**
	 * Replaces the nested media object by reference. Passing null makes every setkMediaConn_
	 * forwarder and clearkMediaConn_kCandiDate throw NullPointerException, while log skips the
	 * media part.
	 */
	public void setkMediaConn( AiaccLibMediaPrm kMediaConn ){
		this.kMediaConn = kMediaConn ;
	} ;

	public void setkMediaConn_AnSoundCodec( int[]  AnSoundCodec ){
		this.kMediaConn.setAnSoundCodec ( AnSoundCodec	) ;
	} ;

	public void setkMediaConn_AnSoundPayloadType( int[]  AnSoundPayloadType ){
		this.kMediaConn.setAnSoundPayloadType ( AnSoundPayloadType	) ;
	} ;

	public void setkMediaConn_AnVideoCodec( int[] AnVideoCodec ){
		this.kMediaConn.setAnVideoCodec ( AnVideoCodec ) ;
	} ;

	public void setkMediaConn_AnVideoPayloadType( int[]  AnVideoPayloadType ){
		this.kMediaConn.setAnVideoPayloadType ( AnVideoPayloadType	) ;
	} ;

	/**
	 * Calls addkCandiDate, so each call adds one more candidate instead of replacing earlier ones.
	 * Call clearkMediaConn_kCandiDate first to start over.
	 */
	public void setkMediaConn_kCandiDate( String kCandiDate ){
		this.kMediaConn.addkCandiDate ( kCandiDate ) ;
	} ;

	public void  setkMediaConn_kFP( String kFP ){
		this.kMediaConn.setkFP ( kFP ) ;
	} ;

	public void setkMediaConn_kIpAddr( String kIpAddr ){
		this.kMediaConn.setkIpAddr ( kIpAddr ) ;
	} ;

	public void setkMediaConn_kPwd( String kPwd ){
		this.kMediaConn.setkPwd ( kPwd ) ;
	} ;

	public void  setkMediaConn_kUfrag( String kUfrag ){
		this.kMediaConn.setkUfrag ( kUfrag ) ;
	} ;

	public void setkMediaConn_nCandiNum( int nCandiNum ){
		this.kMediaConn.setnCandiNum ( nCandiNum ) ;
	} ;

	public void  setkMediaConn_nFecPayloadType( int nFecPayloadType ){
		this.kMediaConn.setnFecPayloadType ( nFecPayloadType ) ;
	} ;

	public void  setkMediaConn_nPort( int nPort ){
		this.kMediaConn.setnPort ( nPort ) ;
	} ;

	public void setkMediaConn_nSoundSsrc( int nSoundSsrc ){
		this.kMediaConn.setnSoundSsrc ( nSoundSsrc ) ;
	} ;

	public void setkMediaConn_nVideoSsrc( int nVideoSsrc ){
		this.kMediaConn.setnVideoSsrc ( nVideoSsrc ) ;
	} ;

	public void setkPropId( String kPropId ){
		this.kPropId = kPropId ;
	} ;

	public void setkReplyHRC( String kReplyHRC ){
		this.kReplyHRC = kReplyHRC ;
	} ;

	public void setkSndHRC( String kSndHRC ){
		this.kSndHRC = kSndHRC ;
	} ;

	public void setnRelSess( int nRelSess ){
		this.nRelSess = nRelSess ;
	} ;

	public void setnRsltCd( int nRsltCd ){
		this.nRsltCd = nRsltCd ;
	} ;

	public void setnTermKind( int nTermKind ){
		this.nTermKind = nTermKind ;
	} ;

	/**
	 * Builds a text block framed by start and end lines that carry strTail, listing the scalar
	 * fields and then each DSP entry; e.g. two entries give the lines "DSP [0] : ..." and "DSP [1]
	 * : ...". The media object logs itself separately with strHead.
	 */
	public void log( String strHead , String strTail )
	{
		{ String conStr = "" ;

		conStr += "--- AiaccLibRelayPrm --- " + strTail + " --- start ---" +"\n"  ;

		conStr += "result cd     : " + getnRsltCd( ) +"\n"  ;
		conStr += "rel session   : " + getnRelSess( ) +"\n"  ;
		conStr += "client id     : " + getkCliId( ) +"\n"  ;
		conStr += "cor client id : " + getkCorCliId( ) +"\n";
		conStr += "prop id       : " + getkPropId( ) +"\n"  ;
		conStr += "send HRC      : " + getkSndHRC( ) +"\n"  ;
		conStr += "reply HRC     : " + getkReplyHRC( ) +"\n"  ;

		// Needed because setkMediaConn can leave the media object null.
		if( getkMediaConn( ) != null ) {
				getkMediaConn( ).log( strHead ) ;
		}

		conStr += "HhId          : " + getkHhId( ) +"\n"  ;
		conStr += "Term Kind     : " + getnTermKind( ) +"\n"  ;
		conStr += "DSP num       : " + getDspNum( ) +"\n"  ;

		for( int i = 0 ; i < getDspNum( ) ; i++ ) {
			conStr += "DSP [" + i + "] : " + getDSP(i) +"\n"  ;
		}
		conStr += "--- AiaccLibRelayPrm --- " + strTail + " ---  end  ---"+"\n"  ;
		}
	} ;

	/**
	 * Peer ID and household ID start empty, session and result code zero, terminal kind
	 * AiaccLibDef.D_IXG_ASP, and the media object and DSP list are new and empty. IDs and HRC
	 * values come from AppPrefs with empty-string fallbacks.
	 */
	public AiaccLibRelayPrm() {

		this.kPropId = (String) AppPrefs.getInstance().getValue("prop_id","");//!< 物件ＩＤ
    	this.kCliId			= (String) AppPrefs.getInstance().getValue("client_id","") ;//!< クライアントＩＤ
    	this.kCorCliId		= "" ;//!< 相手クライアントＩＤ

    	this.nRelSess		= 0 ;//!< 連携セッション
    	this.nRsltCd		= 0 ;//!< 結果コード

		this.kSndHRC		= (String) AppPrefs.getInstance().getValue("gwgroup_topic","") ;	//	!< 送信側ＨＲＣ
		this.kReplyHRC		= (String) AppPrefs.getInstance().getValue("client_topic","") ;

    	this.kMediaConn = new AiaccLibMediaPrm( ) ;
    	this.kHhId			= "" ;		//!<	世帯ＩＤ
    	this.nTermKind		= AiaccLibDef.D_IXG_ASP ;		//!<	端末種別
    	this.akDSP			= new ArrayList<String>() ;
	} ;


	/**
	 * Builds a copy with its own DSP list and media object. It first sets the same defaults as the
	 * no-argument constructor, then copies client ID, peer ID, both HRC values, household ID,
	 * terminal kind, each media field and each DSP string through the setters. kPropId keeps the
	 * AppPrefs value and nRelSess and nRsltCd stay zero rather than being copied.
	 */
	public AiaccLibRelayPrm (AiaccLibRelayPrm oldData) {

		this.kPropId = (String) AppPrefs.getInstance().getValue("prop_id","");//!< 物件ＩＤ
    	this.kCliId			= (String) AppPrefs.getInstance().getValue("client_id","") ;//!< クライアントＩＤ
    	this.kCorCliId		= "" ;//!< 相手クライアントＩＤ

    	this.nRelSess		= 0 ;		//!< 連携セッション
    	this.nRsltCd		= 0 ;		//!< 結果コード
    	this.kSndHRC		= (String) AppPrefs.getInstance().getValue("gwgroup_topic","") ;	//	!< 送信側ＨＲＣ
		this.kReplyHRC		= (String) AppPrefs.getInstance().getValue("client_topic","") ;


    	// A fresh media object must exist before the setkMediaConn_ calls below, which all forward
    	// into it.
    	this.kMediaConn = new AiaccLibMediaPrm( ) ;
    	this.kHhId			= "" ;		//!<	世帯ＩＤ
    	this.nTermKind		= AiaccLibDef.D_IXG_ASP ;		//!<	端末種別
    	this.akDSP			= new ArrayList<String>() ;

    	setkCliId( oldData.getkCliId()  );
    	setkCorCliId( oldData.getkCorCliId() );
    	setkReplyHRC(  oldData.getkReplyHRC() );
    	setkSndHRC(  oldData.getkSndHRC() );

    	AiaccLibMediaPrm oldMediaConn = oldData.getkMediaConn() ;
    	// When oldData has no media object, the fresh empty one created above is kept.
    	if( oldMediaConn != null ) {
    		setkMediaConn_kFP(  oldMediaConn.getkFP() ) ;
    		setkMediaConn_kUfrag(  oldMediaConn.getkUfrag()  );
    		setkMediaConn_kPwd(  oldMediaConn.getkPwd()  );
    		setkMediaConn_kIpAddr(  oldMediaConn.getkIpAddr()  );
    		setkMediaConn_nPort(  oldMediaConn.getnPort()  );
    		setkMediaConn_AnSoundCodec(  oldMediaConn.getAnSoundCodec() ) ;
    		setkMediaConn_AnSoundPayloadType(  oldMediaConn.getAnSoundPayloadType() ) ;
    		setkMediaConn_AnVideoCodec(  oldMediaConn.getAnVideoCodec() ) ;
    		setkMediaConn_AnVideoPayloadType( oldMediaConn.getAnVideoPayloadType() ) ;
    		setkMediaConn_nSoundSsrc(  oldMediaConn.getnSoundSsrc()  );
    		setkMediaConn_nVideoSsrc(  oldMediaConn.getnVideoSsrc()  );
    		setkMediaConn_nFecPayloadType( oldMediaConn.getnFecPayloadType() ) ;
    		setkMediaConn_nCandiNum(  oldMediaConn.getnCandiNum()  );

    		// Candidates are added one at a time because the forwarding setter appends; nCandiNum
    		// is copied separately just above.
    		for(   int i=0 ; i< oldMediaConn.getArrayCandiDate().length ; i++ ) {
    			setkMediaConn_kCandiDate( oldMediaConn.getkCandiDate().get(i) ) ;
    		}
    	}

    	setkHhId( oldData.getkHhId() );
    	setnTermKind( oldData.getnTermKind() );

    	// Copies DSP strings in order, so indexes match those of oldData.
    	for(int i=0 ; i< oldData.getDspNum() ; i++) {
    		addDsp( oldData.getDSP(i) ) ;
    	}
	}

    /**
     * Sets all defaults, then overwrites every field from the parcel; the default media object is
     * replaced by whatever readParcelable returns.
     */
    private AiaccLibRelayPrm (Parcel source ) {

		this.kPropId = (String) AppPrefs.getInstance().getValue("prop_id","");//!< 物件ＩＤ
    	this.kCliId			= (String) AppPrefs.getInstance().getValue("client_id","") ;//!< クライアントＩＤ
    	this.kCorCliId		= "" ;//!< 相手クライアントＩＤ

    	this.nRelSess		= 0 ;		//!< 連携セッション
    	this.nRsltCd		= 0 ;		//!< 結果コード
    	this.kSndHRC		= (String) AppPrefs.getInstance().getValue("gwgroup_topic","") ;	//	!< 送信側ＨＲＣ
		this.kReplyHRC		= (String) AppPrefs.getInstance().getValue("client_topic","") ;

    	this.kMediaConn = new AiaccLibMediaPrm( ) ;
    	this.kHhId			= "" ;		//!<	世帯ＩＤ
    	this.nTermKind		= AiaccLibDef.D_IXG_ASP ;		//!<	端末種別
    	this.akDSP			= new ArrayList<String>() ;

    	// Read order must mirror writeToParcel exactly: prop ID, client ID, peer ID, session,
    	// result code, send HRC, reply HRC, media, household ID, terminal kind, DSP list.
    	this.kPropId  = source.readString() ;
    	this.kCliId   = source.readString() ;
    	this.kCorCliId = source.readString() ;
    	this.nRelSess = source.readInt() ;
    	this.nRsltCd = source.readInt() ;
    	this.kSndHRC  = source.readString() ;
    	this.kReplyHRC = source.readString() ;
    	// The media class loader is needed because writeParcelable stores the object's class name
    	// with its data.
    	this.kMediaConn =  source.readParcelable(AiaccLibMediaPrm.class.getClassLoader()) ;
    	this.kHhId = source.readString() ;
    	this.nTermKind = source.readInt() ;
    	// readList appends into the empty list created above.
    	source.readList(this.akDSP , String.class.getClassLoader()) ;


    }

    @Override
    public int describeContents() {
        return 0 ;
    }

    @Override
    public void writeToParcel(Parcel dest , int flags ) {
    	// Parcel layout read back by the private constructor; any change here must be matched
    	// there.
    	dest.writeString( this.kPropId ) ;
    	dest.writeString( this.kCliId ) ;
    	dest.writeString( this.kCorCliId ) ;
    	dest.writeInt   ( this.nRelSess ) ;
    	dest.writeInt   ( this.nRsltCd ) ;
    	dest.writeString( this.kSndHRC ) ;
    	dest.writeString( this.kReplyHRC ) ;
    	dest.writeParcelable( this.kMediaConn , flags ) ;
    	dest.writeString( this.kHhId ) ;
    	dest.writeInt(this.nTermKind) ;
    	dest.writeList( this.akDSP ) ;


    }
}
