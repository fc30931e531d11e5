/*
 * Bridges Java to the native media library. ICE, DTLS, certificate and credential creation, and
 * the specified-address call are native methods. Session setup and close wrap native calls with a
 * static table of per-session callbacks. initInterface registers a consumer after a successful
 * native init. msg_callback_aiamedlib_rcv is called asynchronously from the native side and passes
 * each event to its session's consumer, closing any session that has none. closeInterface drops
 * the consumer before the native close. getLocalIpAddress is plain Java and picks one IPv4 and one
 * IPv6 address, preferring wlan0.
 */
package jp.co.ixtevan.aiamedlibjni;

import androidx.core.util.Consumer;

import app.sync.SettingsSync;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.ixtevan.aiamedlibdef.AiaMedLibCandidatePrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibDtlsInfo;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibIpAddressPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;
import jp.co.ixtevan.util.Logger;

/**
 * SIPアプリの汎用クラスを扱うJavaクラス
 *
 */
public class AiaMedlibModule implements IAiaMedlibModule {

    private static final String TAG = AiaMedlibModule.class.getSimpleName();
    /**
     * Maps session id to event consumer and is shared across threads; initInterface writes it,
     * closeInterface removes from it, and msg_callback_aiamedlib_rcv reads it.
     */
    private static ConcurrentHashMap<Integer, Consumer<AiaMedLibTermRemoteIpPortPrm>> sessionCallbackTable = new ConcurrentHashMap<>();

    static {
        // Runs once when the class is initialized, loading aiamed and then aiamedjni before any
        // native method here can be bound.
        System.loadLibrary("aiamed");
        System.loadLibrary("aiamedjni");
    }

    private static AiaMedlibModule ourInstance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static AiaMedlibModule getInstance() {
        if (AiaMedlibModule.ourInstance == null) {
            AiaMedlibModule.ourInstance = new AiaMedlibModule();
        }
        return AiaMedlibModule.ourInstance;
    }

    private AiaMedlibModule() {
        // do nothing
    }

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedLibでインターフェイスの終了.
     *
     * @param session セッションID
     */
    @Override
    public void closeInterface(int session) {
        // Removing the entry first means an event arriving after this point finds no consumer; the
        // native close still runs when nothing was registered.
        if (sessionCallbackTable.containsKey(session)) {
            sessionCallbackTable.remove(session);
        }
        closeInterfaceInternal(session);
    }

    /**
     * ローカルアドレス取得
     *
     * @return HashMap<String, String> 値
     */
    @Override
    public Map<String, String> getLocalIpAddress() {
        Logger.logVerbose(TAG, "getLlocalIpAddress() --start--");

        Map<String, String> interfaces = new HashMap<String, String>();
        Map<String, String> addressInterfaces = new HashMap<String, String>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Skips loopback addresses and interfaces that are down; isUp can throw
                    // SocketException, which ends the whole scan.
                    if (!inetAddress.isLoopbackAddress() && intf.isUp()) {
                        String ipAddress = null;
                        String interfaceName = intf.getName();
                        if (inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress();
                            addressInterfaces.put(ipAddress, "ipv4 " + interfaceName);
                        }
                        if (inetAddress instanceof Inet6Address) {
                            ipAddress = inetAddress.getHostAddress();
                            addressInterfaces.put(ipAddress, "ipv6 " + interfaceName);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // After a failure, the selection below still runs on the addresses gathered so far, so
            // a partial or empty map can be returned.
            Logger.logVerbose(TAG, "getLlocalIpAddress():" + ex.toString());
            SettingsSync.reportError(ex);
        }

        // HashMap iteration order is unspecified, so among several non-wlan0 addresses of one
        // family the first one visited wins. A wlan0 address overwrites any earlier pick, and when
        // there are several wlan0 addresses the last one visited wins.
        for (Map.Entry<String, String> entry : addressInterfaces.entrySet()) {

            if (entry.getValue().contains("ipv6")) {
                // 優先順位 wlan0 -> other
                if (!interfaces.containsKey("ipv6") || entry.getValue().contains("wlan0")) {
                    // Drops the zone suffix, so "fe80::1%wlan0" becomes "fe80::1".
                    interfaces.put("ipv6", entry.getKey().split("%")[0]);
                }
            }

            if (entry.getValue().contains("ipv4")) {
                // 優先順位 wlan0 -> other
                if (!interfaces.containsKey("ipv4") || entry.getValue().contains("wlan0")) {
                    interfaces.put("ipv4", entry.getKey());
                }
            }
        }

        Logger.logVerbose(TAG, "getLlocalIpAddress() result:" + interfaces.toString());
        Logger.logVerbose(TAG, "getLlocalIpAddress() --end--");

        // A family with no address found has no key at all, so get("ipv4") or get("ipv6") returns
        // null.
        return interfaces;
    }

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedLibでインターフェイスの初期化.
     *
     * @param localIPv4Address      ローカルIPv4
     * @param localIPv6Address      ローカルIPv6
     * @param remoteIPv4Address     リモートIPv4
     * @param remoteIPv6Address     リモートIPv6
     * @param isUpdForced           boolean型の値
     * @param isRtcpMonitoringUsed  boolean型の値
     * @param nIpAddressTypes       先頭要素がセッションIDとしてコールバック登録に使われる
     * @param kDefInfo              AiaMedLibCandidatePrmクラスの値
     * @param defStripParams        String配列の値
     * @param callback              msg_callback_aiamedlib_rcvから呼ばれるコールバック
     * @return Short型の値
     */
    @Override
    public short initInterface(String localIPv4Address, String localIPv6Address,
                               String remoteIPv4Address, String remoteIPv6Address,
                               boolean isUpdForced, boolean isRtcpMonitoringUsed,
                               int[] nIpAddressTypes, AiaMedLibCandidatePrm kDefInfo, String[] defStripParams,
                               Consumer<AiaMedLibTermRemoteIpPortPrm> callback) {
        // Native init runs first. Only a zero result with a non-null callback registers the
        // consumer, under nIpAddressTypes[0], so the array must then be non-empty. Registering the
        // same id again replaces the earlier consumer.
        short ret = initInterfaceInternal(localIPv4Address, localIPv6Address, remoteIPv4Address, remoteIPv6Address, isUpdForced, isRtcpMonitoringUsed, nIpAddressTypes, kDefInfo, defStripParams);
        if (ret == 0 && callback != null) {
            sessionCallbackTable.put(nIpAddressTypes[0], callback);
        }
        return ret;
    }

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedlibから非同期で送信.
     *
     * @param kIpPortPrm AiaMedLibTermRemoteIpPortPrmクラスの値
     */
    public void msg_callback_aiamedlib_rcv(AiaMedLibTermRemoteIpPortPrm kIpPortPrm) {
        Logger.logVerbose(TAG,"msg_callback_aiamedlib_rcv");
        // A session with no registered callback is closed, and this includes the default sessionId
        // of -1.
        // Looked up once, so a session closed meanwhile goes to the unknown-session branch.
        Consumer<AiaMedLibTermRemoteIpPortPrm> callback = sessionCallbackTable.get(kIpPortPrm.getSessionId());
        if (callback != null) {
            callback.accept(kIpPortPrm);
        } else {
            Logger.logDebug(TAG, "Got Aiamedlib callback for unknown session ID " + kIpPortPrm.getSessionId());
            // Also closes the native side of the unknown session; the table removal inside
            // closeInterface finds no entry for this id.
            closeInterface(kIpPortPrm.getSessionId());
        }
    }

    /**
     * Native half of initInterface; its short result is returned to the caller unchanged.
     */
    private native short initInterfaceInternal(String localIPv4Address, String localIPv6Address,
                                               String remoteIPv4Address, String remoteIPv6Address,
                                               boolean isUpdForced, boolean isRtcpMonitoringUsed,
                                               int[] nIpAddressTypes, AiaMedLibCandidatePrm kDefInfo, String[] defStripParams);

    /**
     * Native half of closeInterface, called only after the session's consumer entry has been
     * removed.
     */
    private native void closeInterfaceInternal(int session);

    // ICE//////////////////////////////////////////////////////////////////////

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedLibでICEの開始.
     *
     * @param displayIPv4Address ローカルIPv4
     * @param displayIPv6Address ローカルIPv6
     * @param nIPv4Port          ローカルポート
     * @return short型の結果
     */
    @Override
    public native short startICE(String displayIPv4Address, String displayIPv6Address,
                                 int nIPv4Port, String[] displayIPv6Candidate, String srflxIPv4Address, String srflxIPv6Address, int nRDEnable,
                                 String[] candiPortFoundation, boolean isTurnUsed, int nTurnIPv4Port);

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedLibでDTLSの開始.
     *
     * @param presentIpv4 String型の値
     * @param peerIp4     String型の値
     * @param peerIp6     String型の値
     * @param session     int型の値
     * @return short型の結果
     */
    @Override
    public native short startDTLS(String presentIpv4, String peerIp4, String peerIp6, int session);

    /**
     * ネイティブ(C++)側の呼び出し関数.
     * <p>
     * AiaMedLibでDTLSのチェック用の自己署名証明書作成.
     *
     * @param certificate_file String型の値
     * @param out              正常終了結果
     * @return short型の結果
     */
    @Override
    public native short createSelfsigned(String certificate_file, AiaMedLibDtlsInfo out);

    /**
     * ネイティブ(C++)側の呼び出し関数.
     */
    @Override
    public native short usedSpecifyIpAddress(String specifyIpAddress, AiaMedLibIpAddressPrm kOutput);

    @Override
    public native short createPassword(int session, AiaMedLibDtlsInfo out);

    @Override
    public native short createUserFragment(int session, AiaMedLibDtlsInfo out);
}
