/*
 * Describes an unlock control exchange: property ID, client ID, send and reply HRC, key number and
 * key state, plus the result code. Four of these come from values saved in AppPrefs ("prop_id",
 * "client_id", "gwgroup_topic", "client_topic") each time an object is built. A default or
 * key-number-only instance therefore already carries the stored identity and routing. The second
 * constructor differs only in setting the key number, and everything passes between components via
 * writeToParcel and CREATOR.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

/**
 * 解錠制御パラメータクラス
 * 
 * 
 */
public class AiaccLibUnLockedCtlPrm implements Parcelable {
	/**
	 * プロパティＩＤ（保存済みの値で初期化）
	 */
	private String kPropId = (String) AppPrefs.getInstance().getValue("prop_id","");
	/**
	 * クライアントＩＤ（保存済みの値で初期化）
	 */
	private String kCliId = (String) AppPrefs.getInstance().getValue("client_id","");
	/**
	 * 処理結果
	 */
	private int nRsltCd = 0;
	/**
	 * 送信先HRC（保存済みのゲートウェイグループTopicで初期化）
	 */
	private String kSndHRC = (String) AppPrefs.getInstance().getValue("gwgroup_topic","");
	/**
	 * 返信用HRC（保存済みのクライアントTopicで初期化）
	 */
	private String kReplyHRC = (String) AppPrefs.getInstance().getValue("client_topic","");
	/**
	 * 鍵番号
	 */
	private int nKeyNo = 0;
	/**
	 * 鍵状態
	 */
	private int nKeySts = 0;

	/**
	 * コンストラクタ
	 */
	public AiaccLibUnLockedCtlPrm() {
		super();
	}

	/**
	 * コンストラクタ
	 */
	public AiaccLibUnLockedCtlPrm(int nKeyNo) {
		// Field initializers, including the four AppPrefs reads, run before this line, so only
		// nKeyNo departs from the defaults. For example, new AiaccLibUnLockedCtlPrm(3) has key
		// number 3, key state 0 and result code 0.
		super();
		this.nKeyNo = nKeyNo;
	}	
	/**
	 * クライアントＩＤ取得
	 * 
	 * @return
	 */
	public String getkCliId() {
		return kCliId;
	}

	/**
	 * プロパティＩＤ取得
	 * 
	 * @return
	 */
	public String getkPropId() {
		return kPropId;
	}

	/**
	 * 返信用HRC取得
	 * 
	 * @return
	 */
	public String getkReplyHRC() {
		return kReplyHRC;
	}

	/**
	 * 送信先HRC取得
	 * 
	 * @return
	 */
	public String getkSndHRC() {
		return kSndHRC;
	}

	/**
	 * 鍵番号取得
	 * 
	 * @return
	 */
	public int getnKeyNo() {
		return nKeyNo;
	}

	/**
	 * 鍵状態取得
	 * 
	 * @return
	 */
	public int getnKeySts() {
		return nKeySts;
	}

	/**
	 * 処理結果取得
	 * 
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
		msg = msg + "send  HRC  : " + getkSndHRC() + "\n";
		msg = msg + "reply HRC  : " + getkReplyHRC() + "\n";
		msg = msg + "key no     : " + getnKeyNo() + "\n";
		msg = msg + "key status :" + getnKeySts() + "\n";
	}

	/**
	 * クライアントＩＤ設定
	 * 
	 * @param kCliId
	 */
	public void setkCliId(String kCliId) {
		this.kCliId = kCliId;
	}

	/**
	 * プロパティＩＤ設定
	 * 
	 * @param kPropId
	 */
	public void setkPropId(String kPropId) {
		this.kPropId = kPropId;
	}

	/**
	 * 返信用HRC設定
	 * 
	 * @param kReplyHRC
	 */
	public void setkReplyHRC(String kReplyHRC) {
		this.kReplyHRC = kReplyHRC;
	}

	/**
	 * 送信先HRC設定
	 * 
	 * @param kSndHRC
	 */
	public void setkSndHRC(String kSndHRC) {
		this.kSndHRC = kSndHRC;
	}

	/**
	 * 鍵番号設定
	 * 
	 * @param nKeyNo
	 */
	public void setnKeyNo(int nKeyNo) {
		this.nKeyNo = nKeyNo;
	}

	/**
	 * 鍵状態　設定
	 * 
	 * @param nKeySts
	 */
	public void setnKeySts(int nKeySts) {
		this.nKeySts = nKeySts;
	}

	/**
	 * 処理結果設定
	 * 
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
		// Seven values go out as String, String, int, String, String, int, int. The Parcel
		// constructor must mirror this order exactly, so inserting a field means editing both
		// methods together.
		dest.writeString(this.kPropId);
		dest.writeString(this.kCliId);
		dest.writeInt(this.nRsltCd);
		dest.writeString(this.kSndHRC);
		dest.writeString(this.kReplyHRC);
		dest.writeInt(this.nKeyNo);
		dest.writeInt(this.nKeySts);
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibUnLockedCtlPrm> CREATOR = new Parcelable.Creator<AiaccLibUnLockedCtlPrm>() {
		public AiaccLibUnLockedCtlPrm createFromParcel(Parcel in) {
			return new AiaccLibUnLockedCtlPrm(in);
		}

		public AiaccLibUnLockedCtlPrm[] newArray(int size) {
			return new AiaccLibUnLockedCtlPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibUnLockedCtlPrm(Parcel in) {
		// The AppPrefs initializers still run for an object rebuilt here, and each cast to String
		// throws ClassCastException if a stored value is not a String. The parcel values then
		// overwrite them.
		this.kPropId = in.readString();
		this.kCliId = in.readString();
		this.nRsltCd = in.readInt();
		this.kSndHRC = in.readString();
		this.kReplyHRC = in.readString();
		this.nKeyNo = in.readInt();
		this.nKeySts = in.readInt();
	}
}
