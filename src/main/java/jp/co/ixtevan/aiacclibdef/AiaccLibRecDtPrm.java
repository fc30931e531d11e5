/*
 * Holds one entry made of media type, protect value, duration, ID, timestamp and a list of
 * location strings, and parcels them for passing between components. A location string may join a
 * building name and a terminal name with "&&&", and getBuildName and getTermName split it back
 * apart. writeToParcel and the private Parcel constructor use the same order: three ints, two
 * strings, then the list.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AiaccLibRecDtPrm implements Parcelable
{
	//---------------------------------------メンバ変数---------------------------------------//
	private int nMediaType;	//種別
	private int nProtect;	//鍵種別
	private int nDuration;	//録画時間
	private String kRecId;	//録画ﾃﾞｰﾀID
	private String kTimestamp;//ﾀｲﾑｽﾀﾝﾌﾟ
	private List<String> akDSP;//拠点情報(建物名&&&端子名)
	
	//-------------------------------------[CREATOR]-------------------------------------//
	private AiaccLibRecDtPrm(Parcel p)
	{
		// Created before reading because readList appends into an existing list and this field has
		// no initializer.
		akDSP = new ArrayList<String>();
		
		nMediaType = p.readInt();
		nProtect = p.readInt();
		nDuration = p.readInt();
		kRecId = p.readString();
		kTimestamp = p.readString();
		//ﾘｽﾄ情報の読み込み
		p.readList(akDSP, String.class.getClassLoader());
	}
	
	public AiaccLibRecDtPrm()
	{
		nMediaType = 0;
		// The default and ID-only constructors both start nProtect at 1, while the other numbers
		// start at 0.
		nProtect = 1;
		nDuration = 0;
		kRecId = "";
		kTimestamp = "";
		akDSP = new ArrayList<String>();
	}

	//publicｺﾝｽﾄﾗｸﾀ
	public AiaccLibRecDtPrm(int MediaType,int Protect,int Duration,String RecId,String Timestamp,String DSP)
	{
		// The single DSP argument becomes the first and only list element; addDSP can add more
		// later.
		akDSP = new ArrayList<String>();
		nMediaType = MediaType;
		nProtect = Protect;
		nDuration = Duration;
		kRecId = RecId;
		kTimestamp = Timestamp;
		akDSP.add(DSP);
	}
	
	/**
	 * kRecId takes the argument as given, null included; the other fields get the same defaults as
	 * the no-argument constructor.
	 */
	public AiaccLibRecDtPrm(String id)
	{
		akDSP = new ArrayList<String>();
		nMediaType = 0;
		nProtect = 1;
		nDuration = 0;
		kTimestamp = "";
		kRecId = id;
	}
	
	//-------------------------------------------------[Getter/Setter]-------------------------------------------------//
	public void setnMediaType(int df)
	{
		nMediaType =  df; 
	}
	public  int getnMediaType()
	{
		return nMediaType;	
	}
		
	public void setnProtect(int df)
	{
		nProtect =  df; 
	}
	public  int getnProtect()
	{
		return nProtect;	
	}
	
	public void setnDuration(int df)
	{
		nDuration =  df; 
	}
	public  int getnDuration()
	{
		return nDuration;	
	}
	
	public void setkRecId(String df)
	{
		kRecId =  df; 
	}
	public  String getkRecId()
	{
		return kRecId;	
	}	
	
	public void setkTimestamp(String df)
	{
		kTimestamp =  df; 
	}
	public  String getkTimestamp()
	{
		return kTimestamp;	
	}	
	
	public void addDSP(String df)
	{
		akDSP.add(df);
	}
	public void clearDSP()
	{
		akDSP.clear();
	}
	public String getkDsp(int index)
	{
		return akDSP.get(index);
	}
	public int getnDspNum()
	{
		return akDSP.size();
	}
	/**
	 * Returns the part before "&&&" only when the split yields exactly two parts: "A&&&B" gives
	 * "A", while "B" and "A&&&B&&&C" give "". String.split drops trailing empty parts, so "A&&&"
	 * splits to one part and also gives "".
	 */
	public String getBuildName(int index)
	{
		String ret ="";
		
		String[] strArray = akDSP.get(index).split("&&&");
		if(strArray.length==2)
		{
			ret = strArray[0];
		}
		
		return ret;
	}
	
	/**
	 * Works like getBuildName but falls back to the whole entry: "A&&&B" gives "B", while "B" and
	 * "A&&&B&&&C" come back unchanged.
	 */
	public String getTermName(int index)
	{
		String ret ="";
		
		String[] strArray = akDSP.get(index).split("&&&");
		if(strArray.length==2)
		{
			ret = strArray[1];
		}
		else
		{
			ret = akDSP.get(index);
		}
		
		return ret;
	}	

	
	//ﾃﾞﾊﾞｯｸﾞｺｰﾄﾞ用
	public void log(String tag)
	{
		String wkString="";
		wkString = "nMediaType     : " + Integer.toString(nMediaType) ;	
		wkString = "nProtect       : " + Integer.toString(nProtect) ;	
		wkString = "nDuration      : " + Integer.toString(nDuration) ;
		wkString = "kRecId         : " + kRecId ;
		wkString = "kTimestamp     : " + kTimestamp ;	
		wkString = "nDspNum        : " + Integer.toString(getnDspNum()) ;	
		for(int i = 0;i<getnDspNum();i++)
		{
			wkString = "kDSP[" + Integer.toString(i) + "]  : " + getkDsp(i) ;	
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
		// Must match the read order in the private constructor, or every later field is misread.
		dest.writeInt(nMediaType);
		dest.writeInt(nProtect);
		dest.writeInt(nDuration);
		dest.writeString(kRecId);
		dest.writeString(kTimestamp);
		dest.writeList(akDSP);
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
	 **	@retval AiaccLibRecDtPrm型のインスタンス
	 *********************************************************************/
	public static final Parcelable.Creator<AiaccLibRecDtPrm> CREATOR = new Parcelable.Creator<AiaccLibRecDtPrm>()
	{
		@Override
		public AiaccLibRecDtPrm createFromParcel(Parcel p)
		{
			// Rebuilds an entry through the private Parcel constructor.
			return new AiaccLibRecDtPrm(p);
		}

		@Override
		public AiaccLibRecDtPrm[] newArray(int size)
		{
			return new AiaccLibRecDtPrm[size];
		}
	};
	
}
