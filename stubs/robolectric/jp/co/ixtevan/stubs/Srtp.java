/*
 * Stand-in for the SRTP part of the native library aiartpjni (RTPPayloadCipher): SRTP/SRTCP with
 * AES-128 counter mode and an HMAC-SHA1 tag of 80 bits (RFC 3711, key derivation rate 0, roll-over
 * counter 0), keyed by the 30-byte master key + salt the DTLS stand-in hands out. Also used by the
 * door-station stand-in for what it sends and receives.
 */
package jp.co.ixtevan.stubs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Srtp {
    static final int TAG = 10;

    private final byte[] encKey;
    private final byte[] authKey;
    private final byte[] salt;
    private int rtcpIndex;

    /** rtcp selects the SRTCP session keys (labels 3-5) instead of the SRTP ones (labels 0-2). */
    Srtp(byte[] master, boolean rtcp) {
        byte[] key = Arrays.copyOf(master, 16);
        byte[] masterSalt = master.length > 16 ? Arrays.copyOfRange(master, 16, 30) : new byte[14];
        int label = rtcp ? 3 : 0;
        encKey = derive(key, masterSalt, label, 16);
        authKey = derive(key, masterSalt, label + 1, 20);
        salt = derive(key, masterSalt, label + 2, 14);
    }

    private static byte[] derive(byte[] key, byte[] masterSalt, int label, int len) {
        byte[] iv = Arrays.copyOf(masterSalt, 16);
        iv[7] ^= (byte) label;
        return ctr(key, iv, new byte[len], 0, len);
    }

    private static byte[] ctr(byte[] key, byte[] iv, byte[] data, int off, int len) {
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] iv(int ssrc, long index) {
        byte[] iv = Arrays.copyOf(salt, 16);
        for (int i = 0; i < 4; i++) {
            iv[4 + i] ^= (byte) (ssrc >> (24 - 8 * i));
        }
        for (int i = 0; i < 6; i++) {
            iv[8 + i] ^= (byte) (index >> (40 - 8 * i));
        }
        return iv;
    }

    private byte[] tag(byte[] data, int len, boolean rtp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(authKey, "HmacSHA1"));
            mac.update(data, 0, len);
            if (rtp) {
                mac.update(new byte[4]);
            }
            return Arrays.copyOf(mac.doFinal(), TAG);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int ssrc(byte[] p, int at) {
        return (p[at] & 0xFF) << 24 | (p[at + 1] & 0xFF) << 16 | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF);
    }

    /**
     * Encrypts plain (the payload) into packet after its header and writes the tag behind it.
     * packet holds the RTP header, room for the payload and TAG bytes.
     */
    boolean protect(byte[] packet, int hdrLen, byte[] plain, int len) {
        if (packet.length < hdrLen + len + TAG) {
            return false;
        }
        int seq = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
        byte[] enc = ctr(encKey, iv(ssrc(packet, 8), seq), plain, 0, len);
        System.arraycopy(enc, 0, packet, hdrLen, len);
        System.arraycopy(tag(packet, hdrLen + len, true), 0, packet, hdrLen + len, TAG);
        return true;
    }

    /**
     * Checks the tag at the end of packet and decrypts its payload into plain (packet length minus
     * header and tag). Returns false, leaving plain as it was, when the tag does not match.
     */
    boolean unprotect(byte[] packet, int packetLen, int hdrLen, byte[] plain) {
        int len = packetLen - hdrLen - TAG;
        if (len < 0 || plain.length < len) {
            return false;
        }
        byte[] expected = tag(packet, packetLen - TAG, true);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(packet, packetLen - TAG, packetLen))) {
            return false;
        }
        int seq = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
        System.arraycopy(ctr(encKey, iv(ssrc(packet, 8), seq), packet, hdrLen, len), 0, plain, 0, len);
        return true;
    }

    /** SRTCP: encrypts body into packet after its header, then the E-flag and index, then the tag. */
    synchronized boolean protectRtcp(byte[] packet, int hdrLen, byte[] body, int len) {
        if (packet.length < hdrLen + len + 4 + TAG) {
            return false;
        }
        int index = rtcpIndex++ & 0x7FFFFFFF;
        byte[] enc = ctr(encKey, iv(ssrc(packet, 4), index), body, 0, len);
        System.arraycopy(enc, 0, packet, hdrLen, len);
        int at = hdrLen + len;
        packet[at] = (byte) (0x80 | index >>> 24);
        packet[at + 1] = (byte) (index >> 16);
        packet[at + 2] = (byte) (index >> 8);
        packet[at + 3] = (byte) index;
        System.arraycopy(tag(packet, at + 4, false), 0, packet, at + 4, TAG);
        return true;
    }
}
