package jp.co.ixtevan.aiamedlibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * ICE候補情報
 */
public class AiaMedLibCandidatePrm implements Parcelable {
    /** インターネット接続サービスに接続するアカウント情報*/
    private String sUserFlagment = "";
    /** インターネット接続サービスに接続するアカウント情報*/
    private String sPassword = "";
    /** 候補数 */
    private int nCandNum= 0;
    /** 候補リスト */
    private List<String> kCandiBuf = new ArrayList<String>();
    /** 候補リストの配列 */
    private String[] kCandiBufArray = new String[10];

    public AiaMedLibCandidatePrm(){
        /* 初期化済み */
    }

    //  CandiDate追加
    public void addkCandiDate(String sIceCandiDate) {
        kCandiBuf.add(sIceCandiDate);
    }

    //  CandiBuf Clear
    public void clearkCandiDate() {
        kCandiBuf.clear();
    }

    /*
    * 候補データ　List を Array に変換して返す
    * @return array Arrayに変換したList
    * */
    public String[] getArrayCandiDate(){

        // Builds a new snapshot of the list on each call and stores it in kCandiBufArray. An empty
        // list gives a zero-length array.
        ArrayList<String> resultArrayList = new ArrayList<String>();
        for(String str : kCandiBuf){
            resultArrayList.add(str);
        }
        kCandiBufArray = resultArrayList.toArray(new String[resultArrayList.size()]);

        if(kCandiBufArray == null){
            return null;
        }else {
            // A clone is returned, so changes to the returned array do not alter the stored
            // snapshot.
            return kCandiBufArray.clone();
        }
    }


    /**
     * nCandNum取得
     * @return nCandNum candidates 内の ICE 候補数
     */
    public int getnCandNum() {
        // nCandNum is set on its own and does not follow the size of kCandiBuf.
        return nCandNum;
    }

    /**
     * sPassword取得
     * @return sPassword インターネット接続サービス接続時の ICE password
     */
    public String getsPassword() {
        return sPassword;
    }

    /**
     * sUserFlagment取得
     * @return sUserFlagment インターネット接続サービス接続時の ICE usr fragment
     */
    public String getsUserFlagment() {
        return sUserFlagment;
    }

    /**
     * nCandNum設定
     * @param nCandNum candidates 内の ICE 候補数を設定します。
     */
    public void setnCandNum(short nCandNum) {
        this.nCandNum = nCandNum;
    }

    /**
     * sPassword設定
     * @param sPassword インターネット接続サービス接続時の ICE password を設定します。
     */
    public void setsPassword(String sPassword) {
        this.sPassword = sPassword;
    }

    /**
     * sUserFlagment設定
     * @param sUserFlagment インターネット接続サービス接続時の ICE usr fragment を設定します。
     */
    public void setsUserFlagment(String sUserFlagment) {
        this.sUserFlagment = sUserFlagment;
    }

    /** Parcelable interface */
    public int describeContents() {
        return 0;
    }

    /** Parcelable interface */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(sUserFlagment);
        parcel.writeString(sPassword);
        // kCandiBufArray is not written; getArrayCandiDate rebuilds it from the list. The write
        // order must match the parcel constructor.
        parcel.writeInt(nCandNum);
        parcel.writeList(kCandiBuf);
    }

    /** Parcelable interface */
    public static final Parcelable.Creator<AiaMedLibCandidatePrm> CREATOR
            = new Parcelable.Creator<AiaMedLibCandidatePrm>() {
        public AiaMedLibCandidatePrm createFromParcel(Parcel parcel) {
            return new AiaMedLibCandidatePrm(parcel);
        }

        public AiaMedLibCandidatePrm[] newArray(int size) {
            return new AiaMedLibCandidatePrm[size];
        }
    };

    private AiaMedLibCandidatePrm(Parcel parcel) {
        sUserFlagment = parcel.readString();
        sPassword = parcel.readString();
        nCandNum = parcel.readInt();
        // Appends to the empty list made by the field initializer.
        parcel.readList(kCandiBuf, String.class.getClassLoader());
    }
}
