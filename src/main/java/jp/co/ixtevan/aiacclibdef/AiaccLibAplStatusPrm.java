/*
 * Carries the SDK status exchange across an Android Parcel: client ID, URL, property ID, consent
 * flag, auto-record flag and a result code. The no-arg constructor takes the two IDs from
 * AppPrefs, zeroes the three ints and leaves the URL empty. writeToParcel and the private Parcel
 * constructor use one fixed field order, so a field added to one must be added at the same place
 * in the other.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

// SDKステータス
public class AiaccLibAplStatusPrm implements Parcelable {
	private String kCliId  ;					// クライアントID
	private String kURL    ;					// URL
	private String kPropId ;					// Property ID
	private int    nConsent;					// 拡張アドレス帳利用許可
	private int    nAutoRec;					// 自動録画
	private int    nRsltCd ;					// 結果コード

	public String getkCliId() {
		return kCliId;
	}

	public String getkPropId() {
		return kPropId;
	}

	public String getkURL() {
		return kURL;
	}

	public int getnAutoRec() {
		return nAutoRec;
	}

	public int getnConsent() {
		return nConsent;
	}

	public int getnRsltCd() {
		return nRsltCd;
	}

	public void log(String tag) {
		String str;
		str = "result cd          : " + getnRsltCd();

		str = "client ID          : " + getkCliId();
		str = "URL                : " + getkURL();
		str = "propID             : " + getkPropId();

		str = "Consent            : " + getnConsent();
		str = "AutoRec            : " + getnAutoRec();
	}

	public void setkCliId(String kCliId) {
		this.kCliId = kCliId;
	}

	public void setkPropId(String kPropId) {
		this.kPropId = kPropId;
	}

	public void setkURL(String kURL) {
		this.kURL = kURL;
	}

	public void setnAutoRec(int nAutoRec) {
		this.nAutoRec = nAutoRec;
	}

	public void setnConsent(int nConsent) {
		this.nConsent = nConsent;
	}

	public void setnRsltCd(int nRsltCd) {
		this.nRsltCd = nRsltCd;
	}

	public static final Parcelable.Creator<AiaccLibAplStatusPrm> CREATOR
			= new Parcelable.Creator<AiaccLibAplStatusPrm>() {
		@Override
		public AiaccLibAplStatusPrm createFromParcel(Parcel in) {
			return new AiaccLibAplStatusPrm(in);
		}

		@Override
		public AiaccLibAplStatusPrm[] newArray(int size) {
			return new AiaccLibAplStatusPrm[size];
		}
	};
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(kCliId)   ;		// クライアントID
		dest.writeString(kURL)   ;			// URL
		dest.writeString(kPropId)   ;		// Property ID
		// The ints are written after the three strings, and the reader must take them in this same
		// order: consent, auto-record, then result code.
		dest.writeInt(nConsent);		// 拡張アドレス帳利用許可
		dest.writeInt(nAutoRec);		// 自動録画
		dest.writeInt(nRsltCd);		// 結果コード
	}
	public AiaccLibAplStatusPrm() {
		super();
		this.kCliId = (String) AppPrefs.getInstance().getValue("client_id", "");	// クライアントID
		// Unlike the address-book info request, no server URL is filled in by default; it stays
		// empty until setkURL is called.
		this.kURL = "";					// URL
		this.kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");	// Property ID
		this.nConsent = 0;				// 拡張アドレス帳利用許可
		this.nAutoRec = 0;				// 自動録画
		this.nRsltCd = 0;				// 結果コード
	}
	private AiaccLibAplStatusPrm(Parcel in) {
		// The defaults from this() are replaced field by field from the parcel, so the AppPrefs
		// values matter only for objects built with new.
		this();
		this.kCliId   = in.readString()   ;		// クライアントID
		this.kURL   = in.readString()   ;			// URL
		this.kPropId   = in.readString()   ;		// Property ID
		this.nConsent = in.readInt();	// 拡張アドレス帳利用許可
		this.nAutoRec = in.readInt();	// 自動録画
		this.nRsltCd = in.readInt();	// 結果コード
	}
	@Override
	public int describeContents() {
		return 0;
	}

}
