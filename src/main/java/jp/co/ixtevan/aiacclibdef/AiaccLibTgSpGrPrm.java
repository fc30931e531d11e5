/*
 * Holds one topic distribution group entry (group ID, group number, a kind code and the topic to
 * receive on) and serializes it as a Parcelable. It is used both on its own and nested inside
 * AiaccLibTgSpGrInfoNfyPrm, which writes it with writeParcelable and reads it back through this
 * class's CREATOR.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Topic分散用グループ情報クラス
 *
 */
public class AiaccLibTgSpGrPrm implements Parcelable {

	/**
	 * Topic分散グループＩＤ
	 */
	private	String	kSpGrId = "";
	/**
	 * Topic分散グループ番号
	 */
	private	String	kSpGrNo = "";
	/**
	 * 種別
	 */
	private	int		nKind;
	/**
	 * Topic受信先
	 */
	private	String	kRcvTpc = "";
	
	/**
	 * コンストラクタ
	 */
	public AiaccLibTgSpGrPrm() {
		// Leaves nKind at the int default of 0 and the three strings empty until setters run.
		super();
	}

	/**
	 * Topic受信先取得
	 * @return
	 */
	public String getkRcvTpc() {
		return kRcvTpc;
	}

	/**
	 * Topic分散グループＩＤ取得
	 * @return
	 */
	public String getkSpGrId() {
		return kSpGrId;
	}

	/**
	 * Topic分散グループ番号取得
	 * @return
	 */
	public String getkSpGrNo() {
		return kSpGrNo;
	}

	/**
	 * 種別取得
	 * @return
	 */
	public int getnKind() {
		return nKind;
	}

	/**
	 * ログ出力
	 */
	public void log(String tag) {
		String msg = tag;
		msg = msg + "kSpGrId             : " + getkSpGrId() + "\n";
		msg = msg + "kSpGrNo             : " + getkSpGrNo() + "\n";
		msg = msg + "nKind               : " + getnKind() + "\n";
		msg = msg + "kRcvTpc             : " + getkRcvTpc() + "\n";
	}

	/**
	 * Topic受信先設定
	 * @param kRcvTpc
	 */
	public void setkRcvTpc(String kRcvTpc) {
		this.kRcvTpc = kRcvTpc;
	}

	/**
	 * Topic分散グループＩＤ設定
	 * @param kSpGrId
	 */
	public void setkSpGrId(String kSpGrId) {
		this.kSpGrId = kSpGrId;
	}

	/**
	 * Topic分散グループ番号設定
	 * @param kSpGrNo
	 */
	public void setkSpGrNo(String kSpGrNo) {
		this.kSpGrNo = kSpGrNo;
	}

	/**
	 * 種別設定
	 * @param nKind
	 */
	public void setnKind(int nKind) {
		this.nKind = nKind;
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
		// The order String, String, int, String must match the Parcel constructor exactly. A
		// mismatch shifts every later read, for example taking kRcvTpc's data where nKind's int is
		// expected.
		dest.writeString( this.kSpGrId );
		dest.writeString( this.kSpGrNo );
		dest.writeInt( this.nKind );
		dest.writeString( this.kRcvTpc );
	}

	/**
	 * Parcelable実装用メソッド
	 */
	public static final Parcelable.Creator<AiaccLibTgSpGrPrm> CREATOR = new Parcelable.Creator<AiaccLibTgSpGrPrm>() {
		public AiaccLibTgSpGrPrm createFromParcel(Parcel in) {
			return new AiaccLibTgSpGrPrm(in);
		}

		public AiaccLibTgSpGrPrm[] newArray(int size) {
			return new AiaccLibTgSpGrPrm[size];
		}
	};

	/**
	 * Parcelable実装用メソッド
	 */
	private AiaccLibTgSpGrPrm(Parcel in) {
		this.kSpGrId = in.readString();
		this.kSpGrNo = in.readString();
		this.nKind = in.readInt();
		this.kRcvTpc = in.readString();
	}
}
