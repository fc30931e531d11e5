/*
 * Builds the request for fetching a topic distribution group ID and sequence number, and carries
 * the result code back, as a Parcelable. Client ID and property ID start from the values saved
 * under "client_id" and "prop_id", and the URL starts from
 * SoundResources.ServerUrls.targetAppGroupInfoUrl, so a default-constructed object is already
 * addressed. Topics are collected in a nested AiaccLibTopicPrm, either by replacing it with
 * setkTpcInfoS or by adding and clearing through the delegating setters. That nested object
 * travels inside the same parcel.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import jp.co.ixtevan.util.SoundResources;

/**
 * Topic分散用グループＩＤ/連番の取得要求クラス
 *
 */
public class AiaccLibTgSpGrInfoGetPrm implements Parcelable {

	/**
	 * クライアントＩＤ（保存済みの値で初期化）
	 */
	private String				kCliId = (String) AppPrefs.getInstance().getValue("client_id", "");
	/**
	 * 取得用ＵＲＬ
	 */
	private String				kURL = SoundResources.ServerUrls.targetAppGroupInfoUrl;
	/**
	 * プロパティＩＤ（保存済みの値で初期化）
	 */
	private String				kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");
	/**
	 * Topic情報
	 */
	private AiaccLibTopicPrm	kTpcInfoS = new AiaccLibTopicPrm();
	/**
	 * 処理結果
	 */
	private int					nRsltCd = 0;

	/**
	 * コンストラクタ
	 */
	public AiaccLibTgSpGrInfoGetPrm() {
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
	 * Topic情報取得
	 * @return
	 */
	public AiaccLibTopicPrm getkTpcInfoS() {
		return kTpcInfoS;
	}

	/**
	 * 取得用ＵＲＬ取得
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
		msg = msg + "result cd          : " + getnRsltCd() + "\n";
		msg = msg + "URL                : " + getkURL() + "\n";
		msg = msg + "client ID          : " + getkCliId() + "\n";
		msg = msg + "propID             : " + getkPropId() + "\n";
		msg = msg + "TopicInfo          : " + getkTpcInfoS() + "\n";
		// Delegates to the nested topic object's log. The null check matters because setkTpcInfoS
		// and readParcelable can both leave the field null.
		if( getkTpcInfoS() != null ) getkTpcInfoS().log(tag);	// コールトレース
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
	 * Topic情報設定
	 * @param tpcInfo
	 */
	public void setkTpcInfoS(AiaccLibTopicPrm tpcInfo) {
		// Stores the caller's reference as is, so later addTopic or clearTopic calls through this
		// object also change the caller's AiaccLibTopicPrm. Passing null makes the two delegating
		// setters below throw NullPointerException.
		kTpcInfoS = tpcInfo;
	}

	/**
	 * Topic情報設定（Topic追加）
	 * @param topic
	 */
	public void setkTpcInfoS_addTopic(String topic) {
		kTpcInfoS.addTopic(topic);
	}

	/**
	 * Topic情報設定（Topicクリア）
	 */
	public void setkTpcInfoS_clearTopic() {
		kTpcInfoS.clearTopic();
	}

	/**
	 * 取得用ＵＲＬ設定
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
		dest.writeString( this.kCliId );
		dest.writeString( this.kURL );
		dest.writeString( this.kPropId );
		// writeParcelable records the nested object's class name before its fields. The reader
		// therefore needs a class loader that can find AiaccLibTopicPrm, and the int result code
		// must still follow in this position.
		dest.writeParcelable(kTpcInfoS, flags);
		dest.writeInt( this.nRsltCd );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTgSpGrInfoGetPrm> CREATOR = new Parcelable.Creator<AiaccLibTgSpGrInfoGetPrm>() {
		public AiaccLibTgSpGrInfoGetPrm createFromParcel(Parcel in) {
			return new AiaccLibTgSpGrInfoGetPrm(in);
		}

		public AiaccLibTgSpGrInfoGetPrm[] newArray(int size) {
			return new AiaccLibTgSpGrInfoGetPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTgSpGrInfoGetPrm(Parcel in) {
		this.kCliId = in.readString();
		this.kURL = in.readString();
		this.kPropId = in.readString();
		this.kTpcInfoS = in.readParcelable(AiaccLibTopicPrm.class.getClassLoader());
		this.nRsltCd = in.readInt();
	}
}
