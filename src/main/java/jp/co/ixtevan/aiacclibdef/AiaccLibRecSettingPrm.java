/*
 * Carries an auto-record setting request and its result code between components as a Parcelable.
 * Client and property IDs start from the AppPrefs values under "client_id" and "prop_id", and the
 * setting starts at AiaccLibAutoRecType.AUTOREC_ON. The private Parcel constructor at the end
 * reads the five fields back in the order writeToParcel writes them.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

public class AiaccLibRecSettingPrm implements Parcelable
{

	/**
	 * Read from AppPrefs each time an instance is created, including through CREATOR, where the
	 * Parcel constructor then overwrites it.
	 */
	private String kCliId = (String)AppPrefs.getInstance().getValue("client_id", "");				 //クライアントID
	private String kURL = "";				 //ｱｸｾｽ先URL
	private String kPropId = (String)AppPrefs.getInstance().getValue("prop_id", "");                                             //物件ID
	/**
	 * A new instance carries AUTOREC_ON until setnAutoRec changes it.
	 */
	private int nAutoRec = AiaccLibDef.AiaccLibAutoRecType.AUTOREC_ON;				 //自動録画設定
	private int nRsltCd = 0;                                                                      //結果ｺｰﾄﾞ
	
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
	
	public void setnAutoRec(int df)
	{
		nAutoRec =  df; 
	}
	public  int getnAutoRec()
	{
		return nAutoRec;	
	}	

	public void setnRsltCd(int df)
	{
		nRsltCd =  df; 
	}
	public  int getnRsltCd()
	{
		return nRsltCd;	
	}	
	
	//ﾃﾞﾊﾞｯｸﾞｺｰﾄﾞ用
	public void log(String tag)
	{
		String wkString="";
		wkString = "kCliId        : " + getkCliId() ;	
		wkString = "kURL          : " + getkURL() ;
		wkString = "kPropId       : " + getkPropId() ;
		wkString = "nAutoRec      : " + Integer.toString(getnAutoRec()) ;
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
		// Two ints follow three strings, and the private constructor must read them in this order.
		dest.writeString(kCliId);
		dest.writeString(kURL);
		dest.writeString(kPropId);
		dest.writeInt(nAutoRec);
		dest.writeInt(nRsltCd);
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
	 **	@retval AiaccLibRecSettingPrm型のインスタンス
	 *********************************************************************/
	public static final Parcelable.Creator<AiaccLibRecSettingPrm> CREATOR = new Parcelable.Creator<AiaccLibRecSettingPrm>()
	{
		@Override
		public AiaccLibRecSettingPrm createFromParcel(Parcel p)
		{
			// Uses the private constructor declared below, which restores all five fields from the
			// Parcel.
			return new AiaccLibRecSettingPrm(p);
		}

		@Override
		public AiaccLibRecSettingPrm[] newArray(int size)
		{
			return new AiaccLibRecSettingPrm[size];
		}
	};
	
	
	//-------------------------------------[CREATOR]-------------------------------------//
	private AiaccLibRecSettingPrm(Parcel p)
	{
		// Reads in the write order; reading nRsltCd before nAutoRec would swap their values.
		kCliId = p.readString();
		kURL = p.readString();
		kPropId = p.readString();
		nAutoRec = p.readInt();
		nRsltCd = p.readInt();
	}

	/**
	 * Leaves the field initializer defaults in place.
	 */
	public AiaccLibRecSettingPrm()
	{
	}
	
}
