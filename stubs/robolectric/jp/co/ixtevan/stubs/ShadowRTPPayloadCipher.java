/*
 * Stand-in for the native library aiartpjni behind RTPPayloadCipher: real SRTP protection
 * (Srtp: AES counter mode and an HMAC-SHA1 tag) with the keys the app gives. Encrypt writes the
 * payload's ciphertext into the packet after its header and the 10-byte tag into the packet's
 * last bytes; decrypt checks the packet's tag and writes the plaintext into the payload buffer.
 */
package jp.co.ixtevan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ixtevan.middle.rtpunit.RTPPayloadCipher;

@Implements(RTPPayloadCipher.class)
public class ShadowRTPPayloadCipher {
    private static final int OK = 0;
    private static final int NG = -1;

    private Srtp enc;
    private Srtp dec;
    private Srtp rtcp;

    private static Srtp context(byte[] key, int len, boolean isRtcp) {
        if (key == null || len <= 0) {
            return null;
        }
        return new Srtp(java.util.Arrays.copyOf(key, Math.min(len, key.length)), isRtcp);
    }

    @Implementation
    protected int nativeInitEnCrypt(byte[] aKey, int aKeyLen) {
        enc = context(aKey, aKeyLen, false);
        return enc != null ? OK : NG;
    }

    @Implementation
    protected int nativeInitDeCrypt(byte[] aKey, int aKelLen) {
        dec = context(aKey, aKelLen, false);
        return dec != null ? OK : NG;
    }

    @Implementation
    protected int nativeInitRTCP(byte[] aKey, int aKeyLen) {
        rtcp = context(aKey, aKeyLen, true);
        return rtcp != null ? OK : NG;
    }

    @Implementation
    protected int nativeAudioEnCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffEnc, int aBuffEncLen, int aHeaderLen, int aMaxLoop, short aSeqNo) {
        return enc != null && enc.protect(aBuffer, aHeaderLen, aBuffEnc, aBuffEncLen) ? OK : NG;
    }

    @Implementation
    protected int nativeAudioDeCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffDec, int aBuffDecLen, int aHeaderLen, int aMaxLoop, short aSeqNo) {
        return dec != null && dec.unprotect(aBuffDec, aBuffDecLen, aHeaderLen, aBuffer) ? OK : NG;
    }

    @Implementation
    protected int nativeVideoRTCPEnCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffEnc, int aBuffEncLen, int aHeaderLen) {
        return rtcp != null && rtcp.protectRtcp(aBuffer, aHeaderLen, aBuffEnc, aBuffEncLen) ? OK : NG;
    }

    @Implementation
    protected int nativeVideoDeCrypt(byte[] aBuffer, int aOrgLen, byte[] aBuffDec, int aBuffDecLen, int aHeaderLen, int aMaxLoop, short aSeqNo) {
        return nativeAudioDeCrypt(aBuffer, aOrgLen, aBuffDec, aBuffDecLen, aHeaderLen, aMaxLoop, aSeqNo);
    }

    @Implementation
    protected void nativeReleaseCipher() {
        enc = null;
        dec = null;
        rtcp = null;
    }
}
