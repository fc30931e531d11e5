/*
 * Describes a message that was not recognised, keeping property ID, client ID, version, message ID
 * and send HRC so they can be passed on as a Parcelable. Only the property ID is seeded from the
 * value saved under "prop_id"; the other four start empty or zero. log takes a title as well as
 * the tag and frames the fields between start and end marker lines that carry that title.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

/**
 * 未定義メッセージ通知パラメータクラス
 *
 */
public class AiaccLibUnknownMsgPrm implements Parcelable {
	/**
	 * プロパティＩＤ（保存済みの値で初期化）
	 */
	private String	kPropId = (String) AppPrefs.getInstance().getValue( "prop_id", "");
	/**
	 * クライアントＩＤ
	 */
	private String	kCliId = "";
	/**
	 * バージョン
	 */
	private String	kVer = "";
	/**
	 * メッセージＩＤ
	 */
	private	int		nMsgId = 0;
	/**
	 * 送信先HRC
	 */
	private String	kSndHRC = "";

	
	/**
	 * コンストラクタ
	 */
	public AiaccLibUnknownMsgPrm() {
		// The body resets the four other fields to empty or zero and leaves kPropId alone, so it
		// keeps the value read from "prop_id".
		super();

		// クライアントＩＤ設定
		kCliId = "";
		// バージョン
		kVer = "";
		// メッセージＩＤ
		nMsgId = 0;
		// 送信先HRC
		kSndHRC = "";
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
	 * 送信先HRC取得
	 * @return
	 */
	public String getkSndHRC() {
		return kSndHRC;
	}

	/**
	 * バージョン取得
	 * @return
	 */
	public String getkVer() {
		return kVer;
	}

	/**
	 * メッセージＩＤ取得
	 * @return
	 */
	public int getnMsgId() {
		return nMsgId;
	}
	

	/**
	 * ログ出力
	 */
	public void log(String tag, String title) {
		String msg = tag;
		msg = msg + "--- AiaccLibUnknownMsgPrm --- " + title + " --- start ---" + "\n";
		msg = msg + "prop id       : " + getkPropId() + "\n";
		msg = msg + "client id     : " + getkCliId() + "\n";
		msg = msg + "version       : " + getkVer() + "\n";
		msg = msg + "message id    : " + getnMsgId() + "\n";
		msg = msg + "send HRC      : " + getkSndHRC() + "\n";
		msg = msg + "--- AiaccLibUnknownMsgPrm --- " + title + " ---  end  ---" + "\n";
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
	 * 送信先HRC設定
	 * @param kSndHRC
	 */
	public void setkSndHRC(String kSndHRC) {
		this.kSndHRC = kSndHRC;
	}


	/**
	 * バージョン設定
	 * @param kVer
	 */
	public void setkVer(String kVer) {
		this.kVer = kVer;
	}
	
	/**
	 * メッセージＩＤ設定
	 * @param nMsgId
	 */
	public void setnMsgId(int nMsgId) {
		this.nMsgId = nMsgId;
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
		// The order is String, String, String, int, String, mirrored by the Parcel constructor.
		// The message ID is the only int and sits fourth, so moving it on one side alone would
		// misread every value after it.
		dest.writeString( this.kPropId );
		dest.writeString( this.kCliId );
		dest.writeString( this.kVer );
		dest.writeInt( this.nMsgId );
		dest.writeString( this.kSndHRC );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibUnknownMsgPrm> CREATOR = new Parcelable.Creator<AiaccLibUnknownMsgPrm>() {
		public AiaccLibUnknownMsgPrm createFromParcel(Parcel in) {
			return new AiaccLibUnknownMsgPrm(in);
		}

		public AiaccLibUnknownMsgPrm[] newArray(int size) {
			return new AiaccLibUnknownMsgPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibUnknownMsgPrm(Parcel in) {
		// Field initializers run first, so the AppPrefs lookup for kPropId happens here too before
		// the parcel's value replaces it.
		this.kPropId = in.readString();
		this.kCliId = in.readString();
		this.kVer = in.readString();
		this.nMsgId = in.readInt();
		this.kSndHRC = in.readString();
	}
}
