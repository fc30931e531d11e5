/*
 * Holds the request and reply data for a password certificate inquiry and passes it between
 * Android components as a Parcelable. Scalar fields are set through setters, and the four lists
 * and the address book are filled with add methods. clearListData empties those collections so the
 * object can be filled again. writeToParcel and the private Parcel constructor, reached through
 * CREATOR, must handle the fields in the same order with matching types, because a Parcel has no
 * field names. Field initializers run for every instance and call into the application context
 * through MyApplication.getInstance().
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.ixgsystem.RegistrationDisplayActivity;
import jp.co.ixtevan.util.SoundResources;

public class AiaccLibPwCertPrm implements Parcelable
{
	//---------------------------------------メンバ変数---------------------------------------//
	private String kURL = SoundResources.ServerUrls.requestPasswordUrl;//ｱｸｾｽ先URL(ﾊﾟｽﾜｰﾄﾞ証明書照会ｻｰﾋﾞｽ)
	private String kPwInfo = "";			//ﾊﾟｽﾜｰﾄﾞ証明書情報
	private int nTermKind = 1;				//端子種別
	private int nRsltCd = 0;				//結果ｺｰﾄﾞ
	private String kClientID = "";			//ｸﾗｲｱﾝﾄID
	/**
	 * Created up front so the setkSrvInfo_ setters can delegate to it at once; the Parcel
	 * constructor replaces it with whatever readParcelable returns.
	 */
	private AiaccLibIotPrm kSrvInfo = new AiaccLibIotPrm();				//接続先ｻｰﾊﾞ情報
	/**
	 * This list and the three string lists below are created by their initializers, which run
	 * before the Parcel constructor body, so readList there appends into an empty list.
	 */
	private List<AiaccLibHierarchyPrm> pkCTInfo = new ArrayList<AiaccLibHierarchyPrm>();	//現在接続中の端子情報
	private String kMTInfo = "";			//親となる端子の情報
	private String kPropID = "";			//物件IDとする。
	private String kBldNo = "";
	private List<String> pkBldNmS = new ArrayList<String>();
	private String kHhNo = "";
	private List<String> pkHhNmS = new ArrayList<String>();
	private String kTermNo = "";
	private List<String> pkTermNmS = new ArrayList<String>();
	private AiaccLibAddBookPrm kAddrBook = new AiaccLibAddBookPrm();	//接続中端子のアドレス帳データ
	private String kSrvRootCA = "";			//ｻｰﾊﾞ参照情報 ※ﾙｰﾄCA証明書
	private String kSrvURL = "";			//ｻｰﾊﾞ参照情報(接続ｻｰﾊﾞのURL)
	/**
	 * Evaluated for every instance, including those rebuilt from a Parcel, where the value read
	 * from the Parcel then overwrites it.
	 */
	private String kSysVer = RegistrationDisplayActivity.getAppVersionName(MyApplication.getInstance().getApplicationContext());				//ｱﾌﾟﾘのﾊﾞｰｼﾞｮﾝ
	
	//-------------------------------------[CREATOR]-------------------------------------//
	private AiaccLibPwCertPrm(Parcel p)
	{
		// Reads must match writeToParcel one for one: five plain values, server info, hierarchy
		// list, the building, household and terminal groups, the address book, then three strings.
		// One shifted or missing read misaligns every later field.
		kURL = p.readString();
		kPwInfo = p.readString();
		nTermKind = p.readInt();
		nRsltCd = p.readInt();
		kClientID = p.readString();
		//ﾃﾞｰﾀの読み込み
		kSrvInfo = p.readParcelable(AiaccLibIotPrm.class.getClassLoader());
		// The element class loader lets the Parcel find AiaccLibHierarchyPrm when it unmarshals
		// the written entries.
		p.readList(pkCTInfo, AiaccLibHierarchyPrm.class.getClassLoader());
		kMTInfo = p.readString();
		kPropID = p.readString();
		kBldNo = p.readString();
		//ﾘｽﾄ情報の読み込み
		p.readList(pkBldNmS, String.class.getClassLoader());
		kHhNo = p.readString();
		//ﾘｽﾄ情報の読み込み
		p.readList(pkHhNmS, String.class.getClassLoader());
		kTermNo = p.readString();
		//ﾘｽﾄ情報の読み込み
		p.readList(pkTermNmS, String.class.getClassLoader());
		kAddrBook = p.readParcelable(AiaccLibAddBookPrm.class.getClassLoader());
		kSrvRootCA = p.readString();
		kSrvURL = p.readString();
		kSysVer = p.readString();
	}

	//publicｺﾝｽﾄﾗｸﾀ
	public AiaccLibPwCertPrm()
	{
		
	}
	
	public AiaccLibPwCertPrm(String PwInfo)
	{
		// Goes through the setter, so only kPwInfo differs from the defaults of the no-argument
		// constructor.
		setkPwInfo(PwInfo);
	}

	//-------------------------------------------------[Getter/Setter]-------------------------------------------------//
	public void setkURL(String url)
	{
		kURL  = url;
	}
	public String getkURL()
	{
		return kURL ;	
	}
	
	public void setkPwInfo(String df)
	{
		kPwInfo =  df; 
	}
	public  String getkPwInfo()
	{
		return kPwInfo;	
	}	

	public void setnTermKind(int df)
	{
		nTermKind =  df; 
	}
	public  int getnTermKind()
	{
		return nTermKind;	
	}
	
	public void setnRsltCd(int df)
	{
		nRsltCd =  df; 
	}
	public  int getnRsltCd()
	{
		return nRsltCd;	
	}	
	
	public void setkClientID(String df)
	{
		kClientID =  df; 
	}
	public  String getkClientID()
	{
		return kClientID;	
	}
		
	/**
	 * These three setters write into the shared kSrvInfo object instead of replacing it, so values
	 * set here are what getkSrvInfo returns and what gets parceled.
	 */
	public void setkSrvInfo_kServerUrl(String df)
	{
		kSrvInfo.setkServerUrl(df);
	}
	public void setkSrvInfo_kPrivateKey(String df)
	{
		kSrvInfo.setkPrivateKey(df);
	}
	public void setkSrvInfo_kClientCert(String df)
	{
		kSrvInfo.setkClientCert(df);
	}

	public AiaccLibIotPrm getkSrvInfo()
	{
		return kSrvInfo;
	}
	
	/**
	 * Wraps the text in a new AiaccLibHierarchyPrm and appends it; insertion order gives the index
	 * used by setkCTInfo and getkCTInfo.
	 */
	public void addkCTInfo(String df) 
	{
		pkCTInfo.add(new AiaccLibHierarchyPrm(df));
	}
	/**
	 * Changes the existing entry in place; index must lie in 0..getCTInfoNum()-1 or List.get
	 * throws IndexOutOfBoundsException.
	 */
	public void setkCTInfo(int index,String df) 
	{
		AiaccLibHierarchyPrm obj = pkCTInfo.get(index);
		obj.setAkHierarchy(df);
	}
	public String getkCTInfo(int index) 
	{
		AiaccLibHierarchyPrm obj = pkCTInfo.get(index);
		// Callers get the entry's getAkHierarchyWithSlash form of the stored hierarchy, looked up
		// by the same index rule as the setter.
		return obj.getAkHierarchyWithSlash();
	}
	/**
	 * Returns the live list, not a copy, so a caller's changes show up in getCTInfoNum and in the
	 * parceled data.
	 */
	public List<AiaccLibHierarchyPrm> getkCTInfo() 
	{
		return pkCTInfo;
	}
	public int getCTInfoNum() 
	{
		return pkCTInfo.size();
	}
	
	public void setkMTInfo(String df) 
	{
		kMTInfo = df;
	}
	public String getkMTInfo() 
	{
		return kMTInfo;
	}
	
	public void setkPropID(String df) 
	{
		kPropID = df;
	}
	public String getkPropID() 
	{
		return kPropID;
	}
	
	public void setkBldNo(String df) 
	{
		kBldNo = df;
	}
	public String getkBldNo() 
	{
		return kBldNo;
	}
	
	public void addkBldNmS(String df) 
	{
		pkBldNmS.add(df);
	}
	public List<String> getPkBldNmS() 
	{
		return pkBldNmS;
	}
	/**
	 * Yields "" when no building name was added, so callers need not check the size first; with
	 * names ["A", "B"] it returns "A". The household and terminal variants below follow the same
	 * rule.
	 */
	public String getkBldNmFirst() 
	{
		return pkBldNmS.size()==0?"":pkBldNmS.get(0);
	}
	public int getnBldNmNum() 
	{
		return pkBldNmS.size();
	}	
		
	
	public void setkHhNo(String df) 
	{
		kHhNo = df;
	}
	public String getkHhNo() 
	{
		return kHhNo;
	}
	
	public void addkHhNmS(String df) 
	{
		pkHhNmS.add(df);
	}
	public List<String> getPkHhNmS() 
	{
		return pkHhNmS;
	}
	public String getkHhNmFirst() 
	{
		return pkHhNmS.size()==0?"":pkHhNmS.get(0);
	}
	public int getnHhNmNum() 
	{
		return pkHhNmS.size();
	}	
	
	public void setkTermNo(String df) 
	{
		kTermNo = df;
	}
	public String getkTermNo() 
	{
		return kTermNo;
	}
	
	public void addkTermNmS(String df) 
	{
		pkTermNmS.add(df);
	}
	public List<String> getPkTermNmS() 
	{
		return pkTermNmS;
	}
	public String getkTermNmFirst() 
	{
		return pkTermNmS.size()==0?"":pkTermNmS.get(0);
	}
	public int getnTermNmNum() 
	{
		return pkTermNmS.size();
	}	
	
	public void setkSrvRootCA(String df) 
	{
		kSrvRootCA = df;
	}
	public String getkSrvRootCA() 
	{
		return kSrvRootCA;
	}	
	
	public void setkSrvURL(String df) 
	{
		kSrvURL = df;
	}
	public String getkSrvURL() 
	{
		return kSrvURL;
	}	
	
	public void setkSysVer(String df) 
	{
		kSysVer = df;
	}
	public String getkSysVer() 
	{
		return kSysVer;
	}	

	/**
	 * Replaces the address book object; later setkAddrBook_addTermData and clearListData calls act
	 * on the replacement.
	 */
	public void setkAddrBook(AiaccLibAddBookPrm df) 
	{
		kAddrBook = df;
	}
	/**
	 * Forwards the five values unchanged to add_termData of whichever address book is current.
	 */
	public void setkAddrBook_addTermData(String kTermNo,String kTermNm,int nTermKind,  int nUnLock,  int nSndCodec) 
	{
		kAddrBook.add_termData(kTermNo,kTermNm,nTermKind,nUnLock,nSndCodec);
	}	
	public AiaccLibAddBookPrm getkAddrBook() 
	{
		return kAddrBook;
	}	
	
	/**
	 * Empties only the collections: the four lists and the address book's term data. Strings, ints
	 * and kSrvInfo keep their values.
	 */
	public void clearListData()
	{
		pkCTInfo.clear();
		pkBldNmS.clear();
		pkHhNmS.clear();
		pkTermNmS.clear();
		kAddrBook.clear_termData();
	}

	//ﾃﾞﾊﾞｯｸﾞｺｰﾄﾞ用
	public void log(String tag)
	{
		String wkString="";
		wkString = "result cd          : " + Integer.toString(getnRsltCd());
		wkString = "URL                : " + getkURL();
		wkString = "PwInfo             : " + getkPwInfo();
		wkString = "TermKind           : " + Integer.toString(getnTermKind());
		wkString = "client ID          : " + getkClientID();
		wkString = "SrvInfo            : " + getkSrvInfo();
		if(getkSrvInfo()!=null)
		{
		wkString = "SrvInfo_ServerUrl  : " + getkSrvInfo().getkServerUrl();         
		wkString = "SrvInfo_ClientCert : " + getkSrvInfo().getkClientCert(); 
		wkString = "SrvInfo_PrivateKey : " + getkSrvInfo().getkPrivateKey(); 
		}
		wkString = "CTInfoNum          : " + Integer.toString(getCTInfoNum()); 
		for(int i = 0;i<getCTInfoNum();i++)
		{
			wkString = "CTInfo             : " + getkCTInfo(i); 
		}
		wkString = "MTInfo             : " + getkMTInfo(); 
		wkString = "propID             : " + getkPropID(); 
		wkString = "BldNo              : " + getkBldNo();  
		wkString = "BldNmNum           : " + Integer.toString(getnBldNmNum()); 
		wkString = "BldName            : " + getkBldNmFirst();
		wkString = "HhNo               : " + getkHhNo();  
		wkString = "HhNmNum            : " + Integer.toString(getnHhNmNum()); 
		wkString = "HhName             : " + getkHhNmFirst();
		wkString = "TermNo             : " + getkTermNo();  
		wkString = "TermNmNum          : " + Integer.toString(getnTermNmNum()); 
		wkString = "TermName           : " + getkTermNmFirst();
		wkString = "AddrBook           : " + getkAddrBook(); 
		// Passes the tag on to the address book's own log method.
		getkAddrBook().log(tag);
		wkString = "SrvRootCA          : " + getkSrvRootCA();  	
		wkString = "SrvURL             : " + getkSrvURL();  	
		wkString = "SysVer             : " + getkSysVer();  	
	}
	
	
	//----------------------------------[Parcelable]----------------------------------//
	/*******************************************************************
	 **	引数ﾃﾞｰﾀを書き出す
	 **	@param [dest] 書き出し先
	 **	@param [flags] 書き出しﾌﾗｸﾞ
	 **	@retval なし
	 *********************************************************************/
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order defines the layout the private constructor reads back; a new field has to be
		// added at the same position in both methods.
		dest.writeString(kURL);
		dest.writeString(kPwInfo);
		dest.writeInt(nTermKind);
		dest.writeInt(nRsltCd);
		dest.writeString(kClientID);
		//ﾃﾞｰﾀの書き込み
		dest.writeParcelable(kSrvInfo, flags);
		//ﾘｽﾄ情報の書き込み
		dest.writeList(pkCTInfo);
		dest.writeString(kMTInfo);
		dest.writeString(kPropID);
		dest.writeString(kBldNo);
		// String lists go out with writeList and come back through readList into the pre-created
		// lists.
		dest.writeList(pkBldNmS);
		
		dest.writeString(kHhNo);
		dest.writeList(pkHhNmS);
		dest.writeString(kTermNo);
		dest.writeList(pkTermNmS);
		// writeParcelable records the class with the data, which lets readParcelable in the
		// constructor rebuild an AiaccLibAddBookPrm.
		dest.writeParcelable(kAddrBook, flags);
		dest.writeString(kSrvRootCA);
		dest.writeString(kSrvURL);
		dest.writeString(kSysVer);
	}

	/*******************************************************************
	 **	特殊なｵﾌﾞｼﾞｪｸﾄの有無を返す
	 **	@param なし
	 **	@retval 0固定
	 *********************************************************************/	
	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/*******************************************************************
	 **	送られてきた値をインスタンスにセット
	 **	@param [p]　データ本体
	 **	@retval AiaccLibPwCertPrm型のインスタンス
	 *********************************************************************/
	public static final Parcelable.Creator<AiaccLibPwCertPrm> CREATOR = new Parcelable.Creator<AiaccLibPwCertPrm>()
	{
		@Override
		public AiaccLibPwCertPrm createFromParcel(Parcel p)
		{
			// Android calls this to restore an instance; it delegates to the private Parcel
			// constructor.
			return new AiaccLibPwCertPrm(p);
		}

		@Override
		public AiaccLibPwCertPrm[] newArray(int size)
		{
			// Returns an array of nulls of the requested size, as the Parcelable.Creator contract
			// expects.
			return new AiaccLibPwCertPrm[size];
		}
	};
		
	
}
