/*
 * Stand-in for the G.711 codec inside the phone's audio native library (blank-named library of
 * AudioControllerImpl): ITU-T G.711 A-law and mu-law, 8 kHz, one byte per sample. Also used by the
 * door-station stand-in to encode what it sends.
 */
package jp.co.ixtevan.stubs;

final class G711 {
    /** EnumCodecType ordinals: G711_ALAW 0, G711_ULAW 1 (G722 is not served; it falls back to mu-law). */
    static final int ALAW = 0;
    static final int ULAW = 1;

    /** The ordinal for an AiaccLibVoiceCodecTypeCode (1 mu-law, 2 A-law) as the SDP-like fields carry it. */
    static int ofCodecType(int codecType) {
        return codecType == 2 ? ALAW : ULAW;
    }

    private static final int[] SEG_AEND = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};
    private static final int[] SEG_UEND = {0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF};

    private G711() {
    }

    static byte[] encode(int codec, short[] pcm, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = codec == ALAW ? alaw(pcm[i]) : ulaw(pcm[i]);
        }
        return out;
    }

    static short[] decode(int codec, byte[] data, int len) {
        short[] out = new short[len];
        for (int i = 0; i < len; i++) {
            out[i] = codec == ALAW ? alawToLinear(data[i]) : ulawToLinear(data[i]);
        }
        return out;
    }

    private static int segment(int v, int[] end) {
        for (int i = 0; i < end.length; i++) {
            if (v <= end[i]) {
                return i;
            }
        }
        return end.length;
    }

    static byte alaw(short pcm) {
        int v = pcm >> 3;
        int mask;
        if (v >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            v = -v - 1;
        }
        int seg = segment(v, SEG_AEND);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        int aval = (seg << 4) | (seg < 2 ? (v >> 1) & 0x0F : (v >> seg) & 0x0F);
        return (byte) (aval ^ mask);
    }

    static short alawToLinear(byte a) {
        int av = (a ^ 0x55) & 0xFF;
        int t = (av & 0x0F) << 4;
        int seg = (av & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t += 0x108;
            if (seg > 1) {
                t <<= seg - 1;
            }
        }
        return (short) ((av & 0x80) != 0 ? t : -t);
    }

    static byte ulaw(short pcm) {
        int v = pcm >> 2;
        int mask = 0xFF;
        if (v < 0) {
            v = -v;
            mask = 0x7F;
        }
        v = Math.min(v, 8159) + (0x84 >> 2);
        int seg = segment(v, SEG_UEND);
        if (seg >= 8) {
            return (byte) (0x7F ^ mask);
        }
        return (byte) (((seg << 4) | ((v >> (seg + 1)) & 0x0F)) ^ mask);
    }

    static short ulawToLinear(byte u) {
        int uv = ~u & 0xFF;
        int t = (((uv & 0x0F) << 3) + 0x84) << ((uv & 0x70) >> 4);
        return (short) ((uv & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }
}
