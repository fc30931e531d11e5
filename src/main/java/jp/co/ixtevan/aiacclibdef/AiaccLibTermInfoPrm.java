/*
 * Holds the values reported when terminal information retrieval completes (property ID, client ID,
 * client ID to delete, result code, URL) and moves them between Android components as a
 * Parcelable. Callers fill it through the setters. writeToParcel and the private Parcel
 * constructor then carry the five fields in one fixed order, and CREATOR is what the platform uses
 * to rebuild an instance. The property ID starts from the value stored under "prop_id", and every
 * other field starts empty or zero.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

/**
 * 端末情報取得完了通知のデータを格納するクラス
 *
 */
public class AiaccLibTermInfoPrm implements Parcelable {
	/**
	 * プロパティＩＤ（保存済みの値で初期化）
	 */
	private String	kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");
	/**
	 * クライアントＩＤ
	 */
	private String	kCliId = "";
	/**
	 * 削除対象クライアントＩＤ
	 */
	private String	kDelCliId = "";
	/**
	 * 処理結果
	 */
	private int		nRsltCd = 0;
	/**
	 * ＵＲＬ
	 */
	private String	kURL = "";

	
	/**
	 * コンストラクタ
	 */
	public AiaccLibTermInfoPrm() {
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
	 * 削除対象クライアントＩＤ取得
	 * @return
	 */
	public String getkDelCliId() {
		return kDelCliId;
	}

	/**
	 * プロパティＩＤ取得
	 * @return
	 */
	public String getkPropId() {
		return kPropId;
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
	public int getnRsltCd() {
		return nRsltCd;
	}

	/**
	 * ログ出力
	 */
	public void log(String tag) {
		String msg = tag;
		msg = msg + "result cd  : " + getnRsltCd() + "\n";
		msg = msg + "prop id    : " + getkPropId() + "\n";
		msg = msg + "client id  : " + getkCliId() + "\n";
		msg = msg + "kDelCliId  : " + getkDelCliId() + "\n";
		msg = msg + "kURL       : " + getkURL() + "\n";
	}

	/**
	 * クライアントＩＤ設定
	 * @param kCliId
	 */
	public void setkCliId(String kCliId) {
		this.kCliId = kCliId;
	}

	/**
	 * 削除対象クライアントＩＤ設定
	 * @param kDelCliId
	 */
	public void setkDelCliId(String kDelCliId) {
		this.kDelCliId = kDelCliId;
	}


	/**
	 * プロパティＩＤ設定
	 * @param kPropId
	 */
	public void setkPropId(String kPropId) {
		this.kPropId = kPropId;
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
	 * @param nRsltCd
	 */
	public void setnRsltCd(int nRsltCd) {
		this.nRsltCd = nRsltCd;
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
		// The order here is String, String, String, int, String, and the Parcel constructor reads
		// back in exactly this order. Adding, removing or reordering a field must change both
		// places together, or later values are read into the wrong fields.
		dest.writeString( this.kPropId );
		dest.writeString( this.kCliId );
		dest.writeString( this.kDelCliId );
		dest.writeInt( this.nRsltCd );
		dest.writeString( this.kURL );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTermInfoPrm> CREATOR = new Parcelable.Creator<AiaccLibTermInfoPrm>() {
		public AiaccLibTermInfoPrm createFromParcel(Parcel in) {
			return new AiaccLibTermInfoPrm(in);
		}

		public AiaccLibTermInfoPrm[] newArray(int size) {
			return new AiaccLibTermInfoPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTermInfoPrm(Parcel in) {
		// Field initializers run before this body, so AppPrefs is still read for kPropId here too;
		// that value is then replaced by the one from the parcel.
		this.kPropId = in.readString();
		this.kCliId = in.readString();
		this.kDelCliId = in.readString();
		this.nRsltCd = in.readInt();
		this.kURL = in.readString();
	}
}
