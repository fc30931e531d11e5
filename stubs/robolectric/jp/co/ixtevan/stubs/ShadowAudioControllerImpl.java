/*
 * Stand-in for the phone's audio native library (loaded under a blank name by AudioControllerImpl):
 * the codec named by EnumCodecType's ordinal in nativeInitAudio, G.711 A-law (0) or mu-law (1; G722
 * falls back to it), encoding microphone PCM and decoding received payloads. Gains are ignored.
 */
package jp.co.ixtevan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ixtevan.middle.audiounit.AudioControllerImpl;

@Implements(AudioControllerImpl.class)
public class ShadowAudioControllerImpl {
    private int codec = 1;

    @Implementation
    protected byte[] nativeReadMicData(short[] input, int sdrLength) {
        return G711.encode(codec, input, Math.min(sdrLength, input.length));
    }

    @Implementation
    protected void nativeReleaseAudio() {
    }

    @Implementation
    protected short[] nativeWriteSpData(byte[] input, int rcvLength) {
        return G711.decode(codec, input, Math.min(rcvLength, input.length));
    }

    @Implementation
    protected void nativeInitAudio(int codecNum, int spLength, String cfgFile) {
        codec = codecNum;
    }

    @Implementation
    protected void nativeSetAudioParam(int paramId, int value) {
    }
}
