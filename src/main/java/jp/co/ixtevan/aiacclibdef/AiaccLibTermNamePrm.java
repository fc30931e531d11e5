/*
 * Carries the result of a terminal information setting request (URL, room code, property ID,
 * client ID, a result code, terminal name and system version), passed between components as a
 * Parcelable. Unlike the other parameter classes here, it reads nothing from AppPrefs. Every
 * string starts empty except the system version, which defaults to "1.1" until setkSysVer
 * overrides it. Values flow in through the setters, out through writeToParcel, and back in through
 * CREATOR and the private Parcel constructor.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 端末情報設定結果通知パラメータクラス
 *
 */
public class AiaccLibTermNamePrm implements Parcelable {
	/**
	 * ＵＲＬ
	 */
	private String	kURL	= "";
	/**
	 * マンションコード
	 */
	private String	kRoomCode = "";
	/**
	 * プロパティＩＤ
	 */
	private String	kPropId = "";
	/**
	 * クライアントＩＤ
	 */
	private String	kCliId = "";
	/**
	 * 処理結果
	 */
	private int		usRsltCd = 0;
	/**
	 * 端末名
	 */
	private String	kTermNm = "";
	/**
	 * システムバージョン
	 */
	private String	kSysVer = "1.1";

	
	/**
	 * コンストラクタ
	 */
	public AiaccLibTermNamePrm() {
		// The no-argument constructor leaves all fields at their initializer values, so a freshly
		// made object can be serialized even if no setter is called.
		super();
	}
	
	
	/**
	 * クライアントＩＤ取得
	 * @return
	 */
	public String getkCliId() {
		return kCliId;
	}

	/**
	 * プロパティＩＤ取得
	 * @return
	 */
	public String getkPropId() {
		return kPropId;
	}

	/**
	 * マンションコード取得
	 * @return
	 */
	public String getkRoomCode() {
		return kRoomCode;
	}

	/**
	 * システムバージョン取得
	 * @return
	 */
	public String getkSysVer() {
		return kSysVer;
	}

	/**
	 * 端末名取得
	 * @return
	 */
	public String getkTermNm() {
		return kTermNm;
	}

	/**
	 * ＵＲＬ取得
	 * @return
	 */
	public String getkURL() {
		return kURL;
	}

	/**
	 * 処理結果取得
	 * @return
	 */
	public int getusRsltCd() {
		return usRsltCd;
	}

	/**
	 * ログ出力
	 */
	public void log(String tag) {
		String msg = tag;
		msg = msg + "kURL" + kURL + "\n";
		msg = msg + "kRoomCode" + kRoomCode + "\n";
		msg = msg + "kPropId" + kPropId + "\n";
		msg = msg + "kCliId" + kCliId + "\n";
		msg = msg + "usRsltCd" + usRsltCd + "\n";
		msg = msg + "kTermNm" + kTermNm + "\n";
		msg = msg + "kSysVer" + kSysVer + "\n";
	}


	/**
	 * クライアントＩＤ設定
	 * @param kCliId
	 */
	public void setkCliId(String kCliId) {
		this.kCliId = kCliId;
	}

	/**
	 * プロパティＩＤ設定
	 * @param kPropId
	 */
	public void setkPropId(String kPropId) {
		this.kPropId = kPropId;
	}

	/**
	 * マンションコード設定
	 * @param kRoomCode
	 */
	public void setkRoomCode(String kRoomCode) {
		this.kRoomCode = kRoomCode;
	}


	/**
	 * システムバージョン設定
	 * @param kSysVer
	 */
	public void setkSysVer(String kSysVer) {
		this.kSysVer = kSysVer;
	}

	/**
	 * 端末名設定
	 * @param kTermNm
	 */
	public void setkTermNm(String kTermNm) {
		this.kTermNm = kTermNm;
	}

	/**
	 * ＵＲＬ設定
	 * @param kURL
	 */
	public void setkURL(String kURL) {
		this.kURL = kURL;
	}

	/**
	 * 処理結果設定
	 * @param usRsltCd
	 */
	public void setusRsltCd(int usRsltCd) {
		this.usRsltCd = usRsltCd;
	}

	/**
	 * Parcelable実装用メソッド
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable実装用メソッド
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Seven values go out as six strings, with the result code int in fifth place. The Parcel
		// constructor below must read them in this same sequence, since a Parcel carries no field
		// names.
		dest.writeString( this.kURL );
		dest.writeString( this.kRoomCode );
		dest.writeString( this.kPropId );
		dest.writeString( this.kCliId );
		dest.writeInt( this.usRsltCd );
		dest.writeString( this.kTermNm );
		dest.writeString( this.kSysVer );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTermNamePrm> CREATOR = new Parcelable.Creator<AiaccLibTermNamePrm>() {
		public AiaccLibTermNamePrm createFromParcel(Parcel in) {
			return new AiaccLibTermNamePrm(in);
		}

		public AiaccLibTermNamePrm[] newArray(int size) {
			return new AiaccLibTermNamePrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTermNamePrm(Parcel in) {
		// The "1.1" default only arrives here if the writer still held it, because every value is
		// taken from the parcel; a sender that called setkSysVer(null) delivers null.
		this.kURL = in.readString();
		this.kRoomCode = in.readString();
		this.kPropId = in.readString();
		this.kCliId = in.readString();
		this.usRsltCd = in.readInt();
		this.kTermNm = in.readString();
		this.kSysVer = in.readString();
	}
}
