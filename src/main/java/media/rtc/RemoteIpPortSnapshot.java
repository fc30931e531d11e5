/*
 * Builds an independent copy of a library result event that also records the MediaChannel that
 * raised it. The constructor copies the scalar fields directly and rebuilds the two address pairs
 * and the SRTP key as new objects, so nothing in the copy refers back to the library's object.
 * clone reuses the same constructor with the snapshot as its source and keeps the same channel.
 */
package media.rtc;

import jp.co.ixtevan.aiamedlibdef.AiaMedLibIpAddressPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibSrtpKeyPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;

/**
 * メディアライブラリからの結果（イベント）の写し。どのチャネルの結果であるかを保持する。
 * 写しなので、ライブラリが元のオブジェクトを再利用しても内容は変わらない。
 */
public class RemoteIpPortSnapshot extends AiaMedLibTermRemoteIpPortPrm {
    private final MediaChannel channel;

    public RemoteIpPortSnapshot(AiaMedLibTermRemoteIpPortPrm src, MediaChannel channel) {
        this.channel = channel;
        nEventCode = src.getnEventCode();
        nRsltCode = src.getnRsltCode();
        sockfd = src.getSockfd();
        sockfd6 = src.getSockfd6();
        sessionId = src.getSessionId();
        // copyOf turns a null address into an empty object, so a snapshot's address getters never
        // return null.
        kTerminalIpPort = copyOf(src.getkTerminalIpPort());
        kRemoteIpPort = copyOf(src.getkRemoteIpPort());
        // The key object is created only when the source has one; otherwise kSrtpKey keeps the
        // superclass's initial value.
        if (src.getkSrtpKey() != null) {
            kSrtpKey = new AiaMedLibSrtpKeyPrm();
            kSrtpKey.setsSrtpClientKey(src.getkSrtpKey().getsSrtpClientKey());
            kSrtpKey.setsSrtpServerKey(src.getkSrtpKey().getsSrtpServerKey());
        }
    }

    private static AiaMedLibIpAddressPrm copyOf(AiaMedLibIpAddressPrm src) {
        if (src == null) {
            return new AiaMedLibIpAddressPrm();
        }
        AiaMedLibIpAddressPrm copy = new AiaMedLibIpAddressPrm();
        copy.setsIPv4Ip(src.getsIPv4Ip());
        copy.setsIPv4Port(src.getsIPv4Port());
        copy.setsIPv6Ip(src.getsIPv6Ip());
        copy.setsIPv6Port(src.getsIPv6Port());
        return copy;
    }

    /** この結果を通知したチャネル */
    public MediaChannel getChannel() {
        return channel;
    }

    /** 独立した写しを返却する（鍵やアドレスを書き換えても元の結果は変わらない）。 */
    @Override
    public RemoteIpPortSnapshot clone() {
        // Passing this as the source copies the addresses and the key again, while both snapshots
        // share the same channel reference.
        return new RemoteIpPortSnapshot(this, channel);
    }
}
