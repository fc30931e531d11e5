/*
 * Holds one event from the native media library as an Android Parcelable: event and result codes,
 * local and remote IPv4/IPv6 address-port pairs, an SRTP key pair, two socket fields and a session
 * id. CREATOR rebuilds instances through the private Parcel constructor, which must read fields in
 * exactly the order writeToParcel writes them. The nested address and key objects are held by
 * reference, so the per-field setters write into whichever object is installed at the time of the
 * call. The key getters render the SRTP byte arrays as lowercase hex text.
 */
package jp.co.ixtevan.aiamedlibdef;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * AiaMedlibModuleクラス用の引数保持
 *
 */
public class AiaMedLibTermRemoteIpPortPrm implements Parcelable {


    //****  public 定数 ****
    public static final Creator<AiaMedLibTermRemoteIpPortPrm> CREATOR = new Creator<AiaMedLibTermRemoteIpPortPrm>() {
        @Override
        public AiaMedLibTermRemoteIpPortPrm createFromParcel(Parcel in) {
            // Android finds this static CREATOR when unparcelling and delegates to the private
            // constructor, so the constructor's read order is the wire format.
            return new AiaMedLibTermRemoteIpPortPrm(in);
        }

        @Override
        public AiaMedLibTermRemoteIpPortPrm[] newArray(int size) {
            return new AiaMedLibTermRemoteIpPortPrm[size];
        }
    };



    //****  protected メンバ ****
    protected int nEventCode = 0;
    /**
     * Nested objects start as fresh instances so the delegating setters below work without first
     * installing one; the Parcel constructor replaces them with whatever readParcelable returns.
     */
    protected AiaMedLibIpAddressPrm kTerminalIpPort = new AiaMedLibIpAddressPrm();
    protected AiaMedLibIpAddressPrm kRemoteIpPort = new AiaMedLibIpAddressPrm();
    protected AiaMedLibSrtpKeyPrm kSrtpKey = new AiaMedLibSrtpKeyPrm();
    protected int nRsltCode = 0;
    protected int sockfd = 0;
    protected int sockfd6 = 0;
    /**
     * Defaults to -1, so an instance whose id was never set matches only a callback that
     * AiaMedlibModule registered under -1.
     */
    protected int sessionId = -1;

    private int sRsltCode = 0;



    //****  コンストラクタ ****
    public AiaMedLibTermRemoteIpPortPrm() {
        //do nothing
    }

    /**
     * Reads an int, three parcelables and then four ints, in the same order writeToParcel writes
     * them; reordering either side shifts every later field.
     */
    private AiaMedLibTermRemoteIpPortPrm(Parcel in) {
        nEventCode = in.readInt();
        kTerminalIpPort = in.readParcelable(AiaMedLibIpAddressPrm.class.getClassLoader());
        kRemoteIpPort = in.readParcelable(AiaMedLibIpAddressPrm.class.getClassLoader());
        kSrtpKey = in.readParcelable(AiaMedLibSrtpKeyPrm.class.getClassLoader());
        nRsltCode = in.readInt();
        sockfd = in.readInt();
        sockfd6 = in.readInt();
        sessionId = in.readInt();
    }

    //****  Getter Setter  ****
    public String getClientKeyString() {
        // Each byte becomes two lowercase hex digits, and negative bytes format as their unsigned
        // value, so {0x0a, -1} yields "0aff"; an empty key array yields an empty string.
        byte[] defClientKeyData = getkSrtpKey().getsSrtpClientKey();
        StringBuilder builder = new StringBuilder();
        for (byte f : defClientKeyData) {
            builder.append(String.format("%02x", f));
        }

        return builder.toString();
    }

    public String getServerKeyString() {
        // Same encoding as getClientKeyString, applied to the server key array.
        byte[] defServerKeyData = getkSrtpKey().getsSrtpServerKey();
        StringBuilder builder = new StringBuilder();
        for (byte f : defServerKeyData) {
            builder.append(String.format("%02x", f));
        }

        return builder.toString();
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getSockfd() {
        return sockfd;
    }

    public int getSockfd6() {
        return sockfd6;
    }

    public AiaMedLibIpAddressPrm getkRemoteIpPort() {
        return kRemoteIpPort;
    }

    public AiaMedLibSrtpKeyPrm getkSrtpKey() {
        return kSrtpKey;
    }

    public AiaMedLibIpAddressPrm getkTerminalIpPort() {
        return kTerminalIpPort;
    }

    public int getnEventCode() {
        return nEventCode;
    }

    public int getnRsltCode() {
        return nRsltCode;
    }

    /**
     * ログ出力.
     *
     * @param sTag String型の値
     */
    public void log(String sTag) {
        // Builds labeled text lines from the result code, event code, key strings, both
        // address-port pairs and both socket fields; each line is held in a local variable.
        final String line1 = "ipPortPrm         : " + getnRsltCode();
        final String line2 = "event code        : " + getnEventCode();
        String line3;
        if (getServerKeyString() != null) {
            line3 = "client key string : " + getClientKeyString();
        }
        if (getClientKeyString() != null) {
            line3 = "server key string : " + getServerKeyString();
        }

        if (getkSrtpKey() != null) {
            line3 = "srtp client key   : " + Arrays.toString(getkSrtpKey().getsSrtpClientKey());
            final String line4 = "srtp server key   : " + Arrays.toString(getkSrtpKey().getsSrtpServerKey());
        }
        line3 = "remote ip v4 ip   : " + getkRemoteIpPort().getsIPv4Ip();
        final String line4 = "remote ip v4 port : " + getkRemoteIpPort().getsIPv4Port();
        final String line5 = "remote ip v6 ip   : " + getkRemoteIpPort().getsIPv6Ip();
        final String line6 = "remote ip v6 port : " + getkRemoteIpPort().getsIPv6Port();
        final String line7 = "client ip v4 ip   : " + getkTerminalIpPort().getsIPv4Ip();
        final String line8 = "client ip v4 port : " + getkTerminalIpPort().getsIPv4Port();
        final String line9 = "client ip v6 ip   : " + getkTerminalIpPort().getsIPv6Ip();
        final String line10 = "client ip v6 port : " + getkTerminalIpPort().getsIPv6Port();
        final String line11 = "sockfd            : " + getSockfd();
        final String line12 = "sockfd6           : " + getSockfd6();
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSockfd(int sockfd) {
        this.sockfd = sockfd;
    }

    public void setSockfd6(int sockfd6) {
        this.sockfd6 = sockfd6;
    }

    /**
     * Replaces the whole remote object; later calls to the setkRemoteIpPort_ field setters modify
     * this new object.
     */
    public void setkRemoteIpPort(AiaMedLibIpAddressPrm kRemoteIpPort) {
        this.kRemoteIpPort = kRemoteIpPort;
    }

    public void setkRemoteIpPort_sIPv4Ip(String pIPv4Ip) {
        this.kRemoteIpPort.setsIPv4Ip(pIPv4Ip);
    }

    public void setkRemoteIpPort_sIPv4Port(String pIPv4Port) {
        this.kRemoteIpPort.setsIPv4Port(pIPv4Port);
    }

    public void setkRemoteIpPort_sIPv6Ip(String pIPv6Ip) {
        this.kRemoteIpPort.setsIPv6Ip(pIPv6Ip);
    }

    public void setkRemoteIpPort_sIPv6Port(String pIPv6Port) {
        this.kRemoteIpPort.setsIPv6Port(pIPv6Port);
    }

    public void setkSrtpKey(AiaMedLibSrtpKeyPrm kSrtpKey) {
        this.kSrtpKey = kSrtpKey;
    }

    /**
     * A null or zero-length array is ignored and the previous client key stays in place.
     */
    public void setkSrtpKey_sSrtpClientKey(byte[] pClientKey) {
        if (pClientKey != null && pClientKey.length > 0) {
            this.kSrtpKey.setsSrtpClientKey(pClientKey);
        }
    }

    /**
     * Same rule as the client key: null or empty input leaves the server key unchanged.
     */
    public void setkSrtpKey_sSrtpServerKey(byte[] pServerKey) {
        if (pServerKey != null && pServerKey.length > 0) {
            this.kSrtpKey.setsSrtpServerKey(pServerKey);
        }
    }

    /**
     * Replaces the whole local object; the setkTerminalIpPort_ field setters then write into it.
     */
    public void setkTerminalIpPort(AiaMedLibIpAddressPrm kTerminalIpPort) {
        this.kTerminalIpPort = kTerminalIpPort;
    }

    public void setkTerminalIpPort_sIPv4Ip(String pIPv4Ip) {
        this.kTerminalIpPort.setsIPv4Ip(pIPv4Ip);
    }

    public void setkTerminalIpPort_sIPv4Port(String pIPv4Port) {
        this.kTerminalIpPort.setsIPv4Port(pIPv4Port);
    }

    public void setkTerminalIpPort_sIPv6Ip(String pIPv6Ip) {
        this.kTerminalIpPort.setsIPv6Ip(pIPv6Ip);
    }

    public void setkTerminalIpPort_sIPv6Port(String pIPv6Port) {
        this.kTerminalIpPort.setsIPv6Port(pIPv6Port);
    }

    public void setnEventCode(int nEventCode) {
        this.nEventCode = nEventCode;
    }

    public void setnRsltCode(int nRsltCode) {
        this.nRsltCode = nRsltCode;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no special contents are flagged; the socket fields are written as
        // ordinary ints, not as parcel file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout the Parcel constructor reads back, and flags are passed
        // through to the nested parcelables.
        dest.writeInt(nEventCode);
        dest.writeParcelable(kTerminalIpPort, flags);
        dest.writeParcelable(kRemoteIpPort, flags);
        dest.writeParcelable(kSrtpKey, flags);
        dest.writeInt(nRsltCode);
        dest.writeInt(sockfd);
        dest.writeInt(sockfd6);
        dest.writeInt(sessionId);
    }
}
