/*
 * Carries one address-book info request and its answer across an Android Parcel: client ID, URL,
 * property ID, a nested terminal list and a result code. The no-arg constructor fills the two IDs
 * from AppPrefs, falling back to an empty string, and takes the URL from SoundResources. The
 * term-data helpers pass their calls on to the nested AiaccLibAddBookPrm. writeToParcel and the
 * private Parcel constructor must keep the same field order, because values are read back by
 * position.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import app.prefs.AppPrefs;

import jp.co.ixtevan.util.SoundResources;

// 拡張アドレス帳処理 情報取得(コンシューマ向け)
public class AiaccLibAddBookInfoGetPrm implements Parcelable {
	private String kCliId  ;					// クライアントID
	private String kURL    ;					// URL
	private String kPropId ;					// Property ID
	private AiaccLibAddBookPrm  kAddrBook;		// アドレス帳

	// 戻り値(正常／エラーコード等)
	private int    nRsltCd;						// 結果コード

	public AiaccLibAddBookPrm getkAddrBook() {
		return kAddrBook;
	}

	public String getkCliId() {
		return kCliId;
	}

	public String getkPropId() {
		return kPropId;
	}

	public String getkURL() {
		return kURL;
	}

	public int getnRsltCd() {
		return nRsltCd;
	}

	public void log(String tag) {
		String str;
		str = "result cd     : " + getnRsltCd();
		str = "url           : " + getkURL();
		str = "prop id       : " + getkPropId();
		str = "client id     : " + getkCliId();

		// Delegates to the nested book, so this throws NullPointerException if kAddrBook was set
		// to null through setkAddrBook or read back as null from a parcel.
		kAddrBook.log(tag);							// 拡張アドレス帳処理 アドレス帳
	}

	public void setkAddrBook(AiaccLibAddBookPrm kAddrBook) {
		this.kAddrBook = kAddrBook;
	}

	/**
	 * Appends one terminal row to the nested book, and all five values land at the same index of
	 * its parallel lists.
	 */
	public void setkAddrBook_addTermData(String kTermNo, String kTermNm, int nTermKind, int nUnLock, int nSndCodec) {
		kAddrBook.add_termData(kTermNo, kTermNm, nTermKind, nUnLock, nSndCodec);
	}

	public void setkAddrBook_clearTermData() {
		kAddrBook.clear_termData();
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

	public void setnRsltCd(int nRsltCd) {
		this.nRsltCd = nRsltCd;
	}

	public static final Parcelable.Creator<AiaccLibAddBookInfoGetPrm> CREATOR
			= new Parcelable.Creator<AiaccLibAddBookInfoGetPrm>() {
		@Override
		public AiaccLibAddBookInfoGetPrm createFromParcel(Parcel in) {
			return new AiaccLibAddBookInfoGetPrm(in);
		}

		@Override
		public AiaccLibAddBookInfoGetPrm[] newArray(int size) {
			return new AiaccLibAddBookInfoGetPrm[size];
		}
	};
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(kCliId)   ;	// クライアントID
		dest.writeString(kURL)   ;		// URL
		dest.writeString(kPropId)   ;	// Property ID
		// writeParcelable stores the nested object's class name so that readParcelable can find
		// AiaccLibAddBookPrm.CREATOR on the way back; a null book is written as null.
		dest.writeParcelable(kAddrBook, flags)   ;
		dest.writeInt(nRsltCd);		// 結果コード
	}
	public AiaccLibAddBookInfoGetPrm() {
		super();
		this.kCliId = (String) AppPrefs.getInstance().getValue("client_id", "");		// クライアントID
		this.kURL = SoundResources.ServerUrls.addressBookUrl;		// URL
		this.kPropId = (String) AppPrefs.getInstance().getValue("prop_id", "");	// Property ID
		this.kAddrBook = new AiaccLibAddBookPrm()  ;
		this.nRsltCd = 0;				// 結果コード
	}
	private AiaccLibAddBookInfoGetPrm(Parcel in) {
		// this() first runs the default constructor, including the AppPrefs lookups and a fresh
		// empty book, and every one of those values is then overwritten from the parcel.
		this();
		this.kCliId   = in.readString()   ;	// クライアントID
		this.kURL   = in.readString()   ;	// URL
		this.kPropId   = in.readString()   ;	// Property ID
		this.kAddrBook   = in.readParcelable(AiaccLibAddBookPrm.class.getClassLoader())   ;
		this.nRsltCd = in.readInt();	// 結果コード
	}
	@Override
	public int describeContents() {
		return 0;
	}

}
