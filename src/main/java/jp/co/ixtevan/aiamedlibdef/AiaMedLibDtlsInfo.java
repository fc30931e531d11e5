/*
 * Holds the ICE credentials, the device certificate and private key, the server fingerprint and a
 * common name as strings. Each setter and getter stores or returns the reference unchanged, with
 * no copying or checks.
 */
package jp.co.ixtevan.aiamedlibdef;

/**
 * Dtls証明書情報
 */
public class AiaMedLibDtlsInfo {
    /** ICE password */
    public String sPassword;
    /** ICE user fragment */
    public String sUserFragment;
    /** デバイス証明書 */
    public String sDeviceCertificate;
    /** デバイス秘密鍵 */
    public String sDevicePrivateKey;
    /** サーバ証明書 fingerprint 情報 */
    public String sFingerprint;
    /** Common Name */
    private String sCommonName;

    public String getsPassword() {
        return sPassword;
    }

    public String getsUserFragment() {
        return sUserFragment;
    }

    public String getsDeviceCertificate() {
        return sDeviceCertificate;
    }

    public String getsDevicePrivateKey() {
        return sDevicePrivateKey;
    }

    public String getsFingerprint() {
        return sFingerprint;
    }

    /**
     * sCommonName is private, unlike the other fields, so these accessors are the only way to
     * reach it.
     */
    public String getsCommonName() {
        return sCommonName;
    }

    /**
     * Null is stored as given; every field starts as null until it is set.
     */
    public void setsPassword(String sPassword) {
        this.sPassword = sPassword;
    }

    public void setsUserFragment(String sUserFragment) {
        this.sUserFragment = sUserFragment;
    }

    public void setsDeviceCertificate(String sDeviceCertificate) {
        this.sDeviceCertificate = sDeviceCertificate;
    }

    public void setsDevicePrivateKey(String sDevicePrivateKey) {
        this.sDevicePrivateKey = sDevicePrivateKey;
    }

    public void setsFingerprint(String sFingerprint) {
        this.sFingerprint = sFingerprint;
    }

    public void setsCommonName(String sCommonName) {
        this.sCommonName = sCommonName;
    }

}
