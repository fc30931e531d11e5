/*
 * Holds a list of entries along with client ID, property ID, URL, protect value and result code,
 * and parcels them as one unit. Entries are appended with addRecData or setpkRecDt and read back
 * by index or as an array of IDs. Client and property IDs start from values read from AppPrefs
 * under "client_id" and "prop_id" whenever an instance is built.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class AiaccLibRecListPrm implements Parcelable
{
	//---------------------------------------メンバ変数---------------------------------------//
	private String kCliId = (String)AppPrefs.getInstance().getValue("client_id", "");//クライアントID
	private String kURL = "";	//ｱｸｾｽ先URL
	/**
	 * Read from AppPrefs with "" passed as the default; like kCliId, this initializer also runs
	 * for Parcel-built instances before the read value overwrites it.
	 */
	private String kPropId = (String)AppPrefs.getInstance().getValue("prop_id", "");//物件ID
	private int nProtect = 0;
	private int nRsltCd =0;	//結果ｺｰﾄﾞ
	/**
	 * Has no initializer; each constructor creates the list before it is used.
	 */
	private List<AiaccLibRecDtPrm> akRecDt;	//録画ﾃﾞｰﾀ
	
	//-------------------------------------[CREATOR]-------------------------------------//
	private AiaccLibRecListPrm(Parcel p)
	{		
		akRecDt = new ArrayList<AiaccLibRecDtPrm>();
		
		kCliId = p.readString();
		kURL = p.readString();
		kPropId = p.readString();
		nProtect = p.readInt();
		nRsltCd = p.readInt();
		//ﾘｽﾄ情報の読み込み
		p.readList(akRecDt, AiaccLibRecDtPrm.class.getClassLoader());
	}
	
	//publicｺﾝｽﾄﾗｸﾀ
	public AiaccLibRecListPrm()
	{
		akRecDt = new ArrayList<AiaccLibRecDtPrm>();
	}
	
	public void addRecData(int MediaType,int Protect,int Duration,String RecId,String Timestamp,String DSP)
	{
		// Uses the entry's six-argument constructor, so DSP becomes that entry's single location
		// string.
		akRecDt.add(new AiaccLibRecDtPrm(MediaType,Protect,Duration,RecId,Timestamp,DSP));
	}
	public void addRecData(String id)
	{
		// Adds an entry that carries only the ID and takes the entry's default values for
		// everything else.
		akRecDt.add(new AiaccLibRecDtPrm(id));
	}
	public void clearRecData()
	{
		akRecDt.clear();
	}
	
	//-------------------------------------------------[Getter/Setter]-------------------------------------------------//
	public void setkCliId(String id)
	{
		kCliId =  id; 
	}
	public  String getkCliId()
	{
		return kCliId;	
	}
	
	public void setkURL(String url)
	{
		kURL = url;
	}
	public String getkURL()
	{
		return kURL;	
	}
	
	public void setkPropId(String id)
	{
		kPropId =  id; 
	}
	public  String getkPropId()
	{
		return kPropId;	
	}
	
	public void setnProtect(int df)
	{
		nProtect =  df; 
	}
	public  int getnProtect()
	{
		return nProtect;	
	}	

	public void setnRsltCd(int df)
	{
		nRsltCd =  df; 
	}
	public  int getnRsltCd()
	{
		return nRsltCd;	
	}	

	/**
	 * Appends obj instead of replacing the list, so the same object can be added more than once.
	 */
	public void setpkRecDt(AiaccLibRecDtPrm obj)
	{
		akRecDt.add(obj);
	}
	public List<AiaccLibRecDtPrm>  getpkRecDtLst()
	{
		// Returns the live list, so changes made through it affect getnRecDtNum and the parceled
		// data.
		return akRecDt;	
	}	
	public AiaccLibRecDtPrm getpkRecDt(int index)
	{
		return akRecDt.get(index);
	}	
	public int getnRecDtNum()
	{
		return akRecDt.size();
	}
	/**
	 * Collects each entry's kRecId in list order; an empty list gives a zero-length array, and an
	 * entry built with a null ID contributes null.
	 */
	public String[] getRecDt_RecIds()
	{
		List<String> ids = new ArrayList<String>();
		for(AiaccLibRecDtPrm RecDt : akRecDt)
		{
			ids.add(RecDt.getkRecId());
		}
	    return ids.toArray(new String[0]);

	}
	
	//ﾃﾞﾊﾞｯｸﾞｺｰﾄﾞ用
	public void log(String tag)
	{
		String wkString="";
		wkString = "kCliId        : " + getkCliId() ;
		wkString = "kURL          : " + getkURL() ;
		wkString = "kPropId       : " + getkPropId() ;	
		wkString = "nProtect      : " + Integer.toString(getnProtect()) ;	
		wkString = "nRecDtNum     : " + Integer.toString(getnRecDtNum()) ;	
		for(int i = 0;i<getnRecDtNum();i++)
		{
			// Each entry logs itself with the same tag.
			getpkRecDt(i).log(tag);
		}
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
		// Must match the private constructor exactly: three strings, two ints, then the entry list
		// read with the AiaccLibRecDtPrm class loader.
		dest.writeString(kCliId);
		dest.writeString(kURL);
		dest.writeString(kPropId);
		dest.writeInt(nProtect);
		dest.writeInt(nRsltCd);
	
		//ﾘｽﾄ情報の書き込み
		dest.writeList(akRecDt);
	}
	
	/*******************************************************************
	 **	特殊なｵﾌﾞｼﾞｪｸﾄの有無を返す
	 **	@param なし
	 **	@retval 0固定
	 *********************************************************************/	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/*******************************************************************
	 **	送られてきた値をインスタンスにセット
	 **	@param [p]　データ本体
	 **	@retval AiaccLibRecListPrm型のインスタンス
	 *********************************************************************/
	public static final Parcelable.Creator<AiaccLibRecListPrm> CREATOR = new Parcelable.Creator<AiaccLibRecListPrm>()
	{
		@Override
		public AiaccLibRecListPrm createFromParcel(Parcel p)
		{
			// Restores the whole list, entries included, through the private Parcel constructor.
			return new AiaccLibRecListPrm(p);
		}

		@Override
		public AiaccLibRecListPrm[] newArray(int size)
		{
			return new AiaccLibRecListPrm[size];
		}
	};
	
}
