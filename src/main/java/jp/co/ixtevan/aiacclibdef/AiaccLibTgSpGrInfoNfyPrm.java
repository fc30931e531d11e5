/*
 * Carries a notification of topic distribution group information: a property ID, seeded from the
 * value saved under "prop_id", plus one AiaccLibTgSpGrPrm holding group ID, group number, kind and
 * receive topic. The getkTgSpGrInfo_* and setkTgSpGrInfo_* methods reach into that nested object,
 * so callers never handle it directly. Both parts travel in one parcel, the nested one written
 * with writeParcelable and rebuilt through its own CREATOR.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

/**
 * Topic分散用グループ情報の通知要求クラス
 *
 */
public class AiaccLibTgSpGrInfoNfyPrm implements Parcelable {

	/**
	 * プロパティＩＤ（保存済みの値で初期化）
	 */
	private	String	kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");
	/**
	 * Topic分散グループ
	 */
	private	AiaccLibTgSpGrPrm	kTgSpGrInfo = new AiaccLibTgSpGrPrm();

	/**
	 * コンストラクタ
	 */
	public AiaccLibTgSpGrInfoNfyPrm() {
		super();
	}

	/**
	 * プロパティＩＤ取得
	 * @return
	 */
	public String getkPropId() {
		return kPropId;
	}

	/**
	 * Topic受信先取得
	 * @return
	 */
	public String getkTgSpGrInfo_kRcvTpc() {
		// Every delegating getter and setter assumes kTgSpGrInfo is non-null. It starts as a new
		// instance, but a parcel that carried a null group would make these calls throw
		// NullPointerException.
		return kTgSpGrInfo.getkRcvTpc();
	}

	/**
	 * Topic分散グループＩＤ取得
	 * @return
	 */
	public String getkTgSpGrInfo_kSpGrId() {
		return kTgSpGrInfo.getkSpGrId();
	}

	/**
	 * Topic分散グループ番号取得
	 * @return
	 */
	public String getkTgSpGrInfo_kSpGrNo() {
		return kTgSpGrInfo.getkSpGrNo();
	}

	/**
	 * 種別取得
	 * @return
	 */
	public int getkTgSpGrInfo_nKind() {
		return kTgSpGrInfo.getnKind();
	}

	/**
	 * ログ出力
	 */
	public void log(String tag) {
		String msg = tag;
		msg = msg + "kPropId             : " + getkPropId() + "\n";
		kTgSpGrInfo.log(tag);
	}

	/**
	 * プロパティＩＤ設定
	 * @param kPropId
	 */
	public void setkPropId(String kPropId) {
		this.kPropId = kPropId;
	}

	/**
	 * Topic受信先設定
	 * @param kRcvTpc
	 */
	public void setkTgSpGrInfo_kRcvTpc(String kRcvTpc) {
		kTgSpGrInfo.setkRcvTpc(kRcvTpc);
	}

	/**
	 * Topic分散グループＩＤ設定
	 * @param kSpGrId
	 */
	public void setkTgSpGrInfo_kSpGrId(String kSpGrId) {
		kTgSpGrInfo.setkSpGrId(kSpGrId);
	}

	/**
	 * Topic分散グループ番号設定
	 * @param kSpGrNo
	 */
	public void setkTgSpGrInfo_kSpGrNo(String kSpGrNo) {
		kTgSpGrInfo.setkSpGrNo(kSpGrNo);
	}

	/**
	 * 種別設定
	 * @param nKind
	 */
	public void setkTgSpGrInfo_nKind(int nKind) {
		kTgSpGrInfo.setnKind(nKind);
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
		dest.writeString( this.kPropId );
		// The nested group is written after the property ID and read back in that same order.
		// AiaccLibTgSpGrPrm's class loader is used to resolve the class name recorded here.
		dest.writeParcelable(kTgSpGrInfo, flags);
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTgSpGrInfoNfyPrm> CREATOR = new Parcelable.Creator<AiaccLibTgSpGrInfoNfyPrm>() {
		public AiaccLibTgSpGrInfoNfyPrm createFromParcel(Parcel in) {
			return new AiaccLibTgSpGrInfoNfyPrm(in);
		}

		public AiaccLibTgSpGrInfoNfyPrm[] newArray(int size) {
			return new AiaccLibTgSpGrInfoNfyPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTgSpGrInfoNfyPrm(Parcel in) {
		this.kPropId = in.readString();
		this.kTgSpGrInfo = in.readParcelable(AiaccLibTgSpGrPrm.class.getClassLoader());
	}
}
