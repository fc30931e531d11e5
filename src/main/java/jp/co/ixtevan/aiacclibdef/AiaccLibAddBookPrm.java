/*
 * Holds a list of terminal rows as five parallel lists, where index i of each list together
 * describes one terminal. add_termData and clear_termData change all five lists together, so their
 * sizes stay equal. getNum reports the row count from anTermKind, and each indexed getter reads
 * one column. The lists travel through a Parcel in a fixed order that writeToParcel and the Parcel
 * constructor both follow.
 */
package jp.co.ixtevan.aiacclibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

// 拡張アドレス帳処理 端末情報一式データ(コンシューマ向け)
public class AiaccLibAddBookPrm implements Parcelable {
	private List<String > akTermNo   ;			// 親機登録名称【array】
	private List<String > akTermNm   ;			// 子機登録名称(親機と区別が付く場合は空文字ＯＫ)【array】
	private List<Integer> anTermKind ;			// 端末種別【array】
	private List<Integer> anUnLock   ;			// アンロック機能有無【array】
	private List<Integer> anSndCodec ;			// コーデック音声出力有無【array】

	/**
	 * Example: after two calls, getNum() returns 2 and getkTermNo(1) returns the kTermNo of the
	 * second call; the int arguments are boxed, so this path never puts a null into the Integer
	 * lists.
	 */
	public void add_termData(String kTermNo, String kTermNm, int nTermKind, int nUnLock, int nSndCodec) {
		akTermNo.add(kTermNo);
		akTermNm.add(kTermNm);
		anTermKind.add(nTermKind);
		anUnLock.add(nUnLock);
		anSndCodec.add(nSndCodec);
	}

	public void clear_termData() {
		akTermNo.clear();
		akTermNm.clear();
		anTermKind.clear();
		anUnLock.clear();
		anSndCodec.clear();
	}

	/**
	 * Counts rows by anTermKind alone, which matches the other lists only while they are changed
	 * together through add_termData and clear_termData.
	 */
	public int getNum() {
		return anTermKind.size();
	}

	/**
	 * The valid idx range is 0 to getNum()-1; outside it List.get throws
	 * IndexOutOfBoundsException, and the stored Integer is unboxed to int on return.
	 */
	public int getSndCodec(int idx) {
		return anSndCodec.get(idx);
	}

	public int getTermKind(int idx) {
		return anTermKind.get(idx);
	}

	public int getUnLock(int idx) {
		return anUnLock.get(idx);
	}

	public String getkTermNm(int idx) {
		return akTermNm.get(idx);
	}

	public String getkTermNo(int idx) {
		return akTermNo.get(idx);
	}

	public void log(String tag) {
		String str;

		// 端末情報一式データ
		str = "termNo num    : " + akTermNo.size() ;
		for (int i = 0; i < akTermNo.size(); i++) {
			str = "termNo[" + i + "]     : " + akTermNo.get(i) ;
		}
		str = "termNm num    : " + akTermNm.size() ;
		for (int i = 0; i < akTermNm.size(); i++) {
			str = "termNm[" + i + "]     : " + akTermNm.get(i) ;
		}
		str = "termKind num  : " + anTermKind.size() ;
		for (int i = 0; i < anTermKind.size(); i++) {
			str = "termKind[" + i + "]   : " + anTermKind.get(i) ;
		}
		str = "Unlock num    : " + anUnLock.size() ;
		for (int i = 0; i < anUnLock.size(); i++) {
			str = "Unlock[" + i + "]     : " + anUnLock.get(i) ;
		}
		str = "Codec num    : " + anSndCodec.size() ;
		for (int i = 0; i < anSndCodec.size(); i++) {
			str = "Codec[" + i + "]     : " + anSndCodec.get(i) ;
		}
	}

	public static final Parcelable.Creator<AiaccLibAddBookPrm> CREATOR
			= new Parcelable.Creator<AiaccLibAddBookPrm>() {
		@Override
		public AiaccLibAddBookPrm createFromParcel(Parcel in) {
			return new AiaccLibAddBookPrm(in);
		}

		@Override
		public AiaccLibAddBookPrm[] newArray(int size) {
			return new AiaccLibAddBookPrm[size];
		}
	};
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each writeList stores a size followed by the elements, so the reader can rebuild each
		// list without being told the row count.
		dest.writeList(akTermNo)   ;	// 親機登録名称【array】
		dest.writeList(akTermNm)   ;	// 子機登録名称(親機と区別が付く場合は空文字ＯＫ)【array】
		dest.writeList(anTermKind)   ;	// 端末種別【array】
		dest.writeList(anUnLock)   ;	// アンロック機能有無【array】
		dest.writeList(anSndCodec)   ;	// コーデック音声出力有無【array】
	}
	public AiaccLibAddBookPrm() {
		super();
		this.akTermNo = new ArrayList<String>()   ;		// 親機登録名称【array】
		this.akTermNm = new ArrayList<String>()   ;		// 子機登録名称(親機と区別が付く場合は空文字ＯＫ)【array】
		this.anTermKind = new ArrayList<Integer>();		// 端末種別【array】
		this.anUnLock = new ArrayList<Integer>()  ;		// アンロック機能有無【array】
		this.anSndCodec = new ArrayList<Integer>();		// コーデック音声出力有無【array】
	}
	private AiaccLibAddBookPrm(Parcel in) {
		// this() is needed here because readList appends into an existing list, so the five empty
		// ArrayLists must exist before any read.
		this();
		in.readList(this.akTermNo   ,String.class.getClassLoader())   ;
		in.readList(this.akTermNm   ,String.class.getClassLoader())   ;
		in.readList(this.anTermKind ,Integer.class.getClassLoader())   ;
		in.readList(this.anUnLock   ,Integer.class.getClassLoader())   ;
		in.readList(this.anSndCodec ,Integer.class.getClassLoader())   ;
	}
	@Override
	public int describeContents() {
		return 0;
	}

}
