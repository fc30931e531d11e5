/*
 * Owns one media-library session for a channel and the parameter objects exchanged with the peer.
 * open builds the channel, and init then performs four library calls in turn: it creates the
 * self-signed DTLS certificate, opens the interface (which yields the session id and local
 * candidates), and creates the ICE password and user fragment. The first non-zero code stops init,
 * and open then releases the channel. Every event the library raises is wrapped at once in a
 * RemoteIpPortSnapshot tagged with this channel before it reaches the caller's Consumer. The
 * opened flag ties release to a session that really exists.
 */
package media.rtc;

import androidx.core.util.Consumer;

import java.io.File;
import java.util.Map;

import jp.co.ixtevan.aiacclibdef.AiaccLibMediaPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibCandidatePrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibDtlsInfo;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;
import jp.co.ixtevan.aiamedlibjni.IAiaMedlibModule;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.util.Logger;

/**
 * メディアライブラリ（ICE/DTLS）の1セッション。送信または受信の一方向に1つ使用する。
 * open でセッションを作成し、相手のメディア情報を mediaPrm に設定してから startIce を呼ぶ。
 * ICE 完了（イベント1）後に startDtls、SRTP 鍵（イベント2）の受信後に release する。
 * release はライブラリのセッションを閉じるだけで、メディアが使用するソケットは閉じない
 * （ソケットは VideoModule の停止時に UDPUnit が閉じる）。
 */
public class MediaChannel {
    private static final String TAG = "MediaChannel";
    // DTLS 用自己署名証明書の保存先
    private static final String CERT_FILE = "dtls_cert.pem";

    /** 相手（またはリレー）のメディア情報。open 直後は自分の初期値 */
    public AiaccLibMediaPrm mediaPrm = new AiaccLibMediaPrm();
    /** 自分の DTLS 証明書 fingerprint と ICE ufrag/password。startIce 前に相手の fingerprint を設定する */
    public AiaMedLibDtlsInfo dtlsInfo = new AiaMedLibDtlsInfo();
    /** 自分の ICE 候補 */
    public AiaMedLibCandidatePrm candidatePrm = new AiaMedLibCandidatePrm();
    /** ICE 結果（イベント1）の写しと SRTP 鍵。セッション側が設定する */
    public AiaMedLibTermRemoteIpPortPrm remoteIpPortPrm;

    private final IAiaMedlibModule lib;
    /**
     * Holds -1 until initInterface succeeds, and is then the library's id for every later call on
     * this channel.
     */
    private int session = -1;
    private String localIPv4;
    private String localIPv6;
    /**
     * Set only after initInterface has returned 0, so release closes only a session that exists;
     * release clears it, which makes repeated calls no-ops.
     */
    private boolean opened;
    /**
     * Affects only the toString text used in log lines.
     */
    private boolean resultReceived;

    private MediaChannel(IAiaMedlibModule lib) {
        this.lib = lib;
    }

    /**
     * メディアセッションを作成する。結果はコールバックにチャネル付きの写しとして渡される。
     *
     * @param lib      メディアライブラリ
     * @param callback イベント（0:エラー, 1:IP情報, 2:SRTP鍵）の通知先
     * @return result が 0 であれば channel が使用できる
     */
    public static InitResult open(IAiaMedlibModule lib, Consumer<RemoteIpPortSnapshot> callback) {
        MediaChannel channel = new MediaChannel(lib);
        short result = channel.init(callback);
        if (result != 0) {
            Logger.logDebug(TAG, "open() failed: " + result);
            // Because opened is set only once the interface exists, a failure in createSelfsigned
            // closes nothing, while a failure in createPassword after session 5 was opened closes
            // session 5. The returned InitResult still carries the released channel alongside the
            // error code.
            channel.release();
        }
        return new InitResult(result, channel);
    }

    private short init(Consumer<RemoteIpPortSnapshot> callback) {
        // A missing "ipv4" or "ipv6" entry leaves that address null, and the null is passed on to
        // initInterface, startICE and startDTLS.
        Map<String, String> local = lib.getLocalIpAddress();
        localIPv4 = local.get("ipv4");
        localIPv6 = local.get("ipv6");

        // Every channel uses the same certificate path under the app's files directory.
        String certFile = new File(MyApplication.getAppContext().getFilesDir(), CERT_FILE).getPath();
        short ret = lib.createSelfsigned(certFile, dtlsInfo);
        if (ret != 0) {
            return ret;
        }

        // 先頭要素にセッションIDが返却される
        int[] sessionOut = new int[1];
        // The lambda copies the library's parameter object into a new snapshot at the moment of
        // the event, so the caller never holds the object the library passed in.
        ret = lib.initInterface(localIPv4, localIPv6, null, null, true, false,
                sessionOut, candidatePrm, new String[0],
                prm -> callback.accept(new RemoteIpPortSnapshot(prm, this)));
        if (ret != 0) {
            return ret;
        }
        // Slot 0 of the output array is read only after success; on failure, session stays -1.
        session = sessionOut[0];
        opened = true;

        ret = lib.createPassword(session, dtlsInfo);
        if (ret != 0) {
            return ret;
        }
        // The user-fragment result becomes init's return value, so a non-zero code here also makes
        // open release the session.
        ret = lib.createUserFragment(session, dtlsInfo);
        Logger.logVerbose(TAG, "open() " + this + " candidates " + candidatePrm.getnCandNum());
        return ret;
    }

    /**
     * mediaPrm の相手アドレスと候補で ICE を開始する。完了はイベント1で通知される。
     *
     * @return 0: 正常
     */
    public short startIce() {
        Logger.logVerbose(TAG, "startIce() " + this + " to " + mediaPrm.getkIpAddr() + ":" + mediaPrm.getnPort());
        // Reads the peer address, port and candidate list from mediaPrm, so the caller must have
        // copied the peer's media information there first.
        return lib.startICE(mediaPrm.getkIpAddr(), null, mediaPrm.getnPort(),
                mediaPrm.getArrayCandiDate(), localIPv4, localIPv6, 0,
                new String[0], false, 0);
    }

    /**
     * ICE で決まった経路で DTLS 鍵交換を開始する。完了はイベント2（SRTP鍵）で通知される。
     *
     * @return 0: 正常
     */
    public short startDtls() {
        Logger.logVerbose(TAG, "startDtls() " + this);
        // Needs remoteIpPortPrm to have been set from the ICE result first; while it is still
        // null, this call throws NullPointerException.
        return lib.startDTLS(localIPv4,
                remoteIpPortPrm.getkRemoteIpPort().getsIPv4Ip(),
                remoteIpPortPrm.getkRemoteIpPort().getsIPv6Ip(),
                session);
    }

    /**
     * ライブラリのセッションを閉じる。何度呼んでもよい。ソケットは閉じない。
     */
    public void release() {
        if (opened) {
            opened = false;
            Logger.logVerbose(TAG, "release() " + this);
            lib.closeInterface(session);
        }
    }

    /** このチャネルの結果を受信したことを記録する。 */
    public void markResultReceived() {
        resultReceived = true;
    }

    @Override
    public String toString() {
        return "MediaChannel[session " + session + (opened ? ", open" : ", closed")
                + (resultReceived ? ", result received" : "") + "]";
    }
}
