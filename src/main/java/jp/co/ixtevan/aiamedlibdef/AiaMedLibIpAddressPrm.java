package jp.co.ixtevan.aiamedlibdef;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * IPアドレス
 */
public class AiaMedLibIpAddressPrm implements Parcelable {

    /** IPv4 の IP アドレス */
    private String sIPv4Ip;
    /** IPv6 の IP アドレス */
    private String sIPv6Ip;
    /** IPv4 のポート番号 */
    private String sIPv4Port;
    /** IPv6 のポート番号 */
    private String sIPv6Port;

    /**
     * All four fields stay null until set. Ports are held as strings, not numbers.
     */
    public AiaMedLibIpAddressPrm(){
        /* 初期化済み */
    }

    /**
     * sIPv4Ip 取得
     * @return IPv4の接続先 IP
     */
    public String getsIPv4Ip() {
        return sIPv4Ip;
    }

    /**
     * sIPv4Port の接続先 ポート番号
     * @return IPv4の接続先 ポート番号
     */
    public String getsIPv4Port() {
        return sIPv4Port;
    }

    /**
     * sIPv6Ip 取得
     * @return IPv6の接続先 IP
     */
    public String getsIPv6Ip() {
        return sIPv6Ip;
    }

    /**
     * sIPv6Port の接続先 ポート番号
     * @return IPv6の接続先 ポート番号
     */
    public String getsIPv6Port() {
        return sIPv6Port;
    }

    /**
     * sIPv4Ip を設定
     * @param sIPv4Ip IPv4の接続先 IP
     */
    public void setsIPv4Ip(String sIPv4Ip) {
        this.sIPv4Ip = sIPv4Ip;
    }

    /**
     * sIPv4Port の接続先 ポート番号
     * @param sIPv4Port IPv4の接続先 ポート番号
     */
    public void setsIPv4Port(String sIPv4Port) {
        this.sIPv4Port = sIPv4Port;
    }

    /**
     * sIPv6Ip を設定
     * @param sIPv6Ip IPv6の接続先 IP
     */
    public void setsIPv6Ip(String sIPv6Ip) {
        this.sIPv6Ip = sIPv6Ip;
    }

    /**
     * sIPv6Port の接続先 ポート番号
     * @param sIPv6Port IPv6の接続先 ポート
     */
    public void setsIPv6Port(String sIPv6Port) {
        this.sIPv6Port = sIPv6Port;
    }


    /** Parcelable interface */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Parcelable interface */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the parcel constructor exactly: IPv4 IP, IPv6 IP, IPv4 port,
        // IPv6 port. writeString accepts null, so unset fields come back as null.
        parcel.writeString(sIPv4Ip);
        parcel.writeString(sIPv6Ip);
        parcel.writeString(sIPv4Port);
        parcel.writeString(sIPv6Port);
    }

    /** Parcelable interface */
    public static final Parcelable.Creator<AiaMedLibIpAddressPrm> CREATOR
            = new Parcelable.Creator<AiaMedLibIpAddressPrm>() {
        public AiaMedLibIpAddressPrm createFromParcel(Parcel parcel) {
            return new AiaMedLibIpAddressPrm(parcel);
        }

        public AiaMedLibIpAddressPrm[] newArray(int size) {
            return new AiaMedLibIpAddressPrm[size];
        }
    };

    private AiaMedLibIpAddressPrm(Parcel parcel) {
        // Reads in the same order as writeToParcel. Swapping any two lines would mix up addresses
        // and ports.
        sIPv4Ip = parcel.readString();
        sIPv6Ip = parcel.readString();
        sIPv4Port = parcel.readString();
        sIPv6Port = parcel.readString();
    }
}
