/*
 * Carries the client and server RTP shared keys as byte arrays and sends them across a Parcel. The
 * getters and setters copy the arrays, so a caller never shares the array held here. writeToParcel
 * and the Parcel constructor must use the same order: client key first, then server key.
 */
package jp.co.ixtevan.aiamedlibdef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RTPの共有鍵情報
 */
public class AiaMedLibSrtpKeyPrm implements Parcelable {
    /** RTP のクライアント用共有鍵 */
    private byte[] sSrtpClientKey;
    /** RTP のサーバ用共有鍵 */
    private byte[] sSrtpServerKey;

    /**
     * Starts with one-element arrays, so the getters' clone never runs on null before a setter is
     * called.
     */
    public AiaMedLibSrtpKeyPrm() {
        sSrtpClientKey = new byte[1];
        sSrtpServerKey = new byte[1];
    }

    /** RTP のクライアント用共有鍵 */
    public byte[] getsSrtpClientKey() {
        return sSrtpClientKey.clone();
    }
    /** RTP のサーバ用共有鍵 */
    public byte[] getsSrtpServerKey() {
        return sSrtpServerKey.clone();
    }

    /** RTP のクライアント側共有鍵情報 */
    public void setsSrtpClientKey(byte[] sSrtpClientKey) {
        // The copy means later changes to the caller's array have no effect here; a null argument
        // throws NullPointerException.
        this.sSrtpClientKey = sSrtpClientKey.clone();
    }

    /** RTP のサーバ側共有鍵情報 */
    public void setsSrtpServerKey(byte[] sSrtpServerKey) {
        this.sSrtpServerKey = sSrtpServerKey.clone();
    }

    /** Parcelable interface */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelable interface */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeByteArray writes each array's length before its bytes.
        parcel.writeByteArray(sSrtpClientKey);
        parcel.writeByteArray(sSrtpServerKey);
    }

    /** Parcelable interface */
    public static final Parcelable.Creator<AiaMedLibSrtpKeyPrm> CREATOR =
            new Parcelable.Creator<AiaMedLibSrtpKeyPrm>() {
                public AiaMedLibSrtpKeyPrm createFromParcel(Parcel parcel) {
                    return new AiaMedLibSrtpKeyPrm(parcel);
                }

                public AiaMedLibSrtpKeyPrm[] newArray(int size) {
                    return new AiaMedLibSrtpKeyPrm[size];
                }
            };

    /**
     * Reads the fields in the same order writeToParcel writes them; swapping them would exchange
     * the client and server keys.
     */
    private AiaMedLibSrtpKeyPrm(Parcel parcel) {
        // 書き込まれた長さのまま鍵を読み出す
        sSrtpClientKey = parcel.createByteArray();
        sSrtpServerKey = parcel.createByteArray();
    }
}
