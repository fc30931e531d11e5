/*
 * Declares the media-library operations that AiaMedlibModule implements: session setup with an
 * event consumer, local address lookup, ICE and DTLS start, certificate and credential creation,
 * the specified-address call, and session close.
 */
package jp.co.ixtevan.aiamedlibjni;

import androidx.core.util.Consumer;

import java.util.Map;

import jp.co.ixtevan.aiamedlibdef.AiaMedLibCandidatePrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibDtlsInfo;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibIpAddressPrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;

public interface IAiaMedlibModule {

    /**
     * The consumer receives the session's asynchronous events; AiaMedlibModule registers it only
     * when the returned code is 0.
     */
    short initInterface(String localIPv4Address, String localIPv6Address,
                        String remoteIPv4Address, String remoteIPv6Address,
                        boolean isUpdForced, boolean isRtcpMonitoringUsed,
                        int[] nIpAddressTypes, AiaMedLibCandidatePrm kDefInfo, String[] defStripParams,
                        Consumer<AiaMedLibTermRemoteIpPortPrm> callback);

    /**
     * Returns at most one address per family, under the keys "ipv4" and "ipv6".
     */
    Map<String, String> getLocalIpAddress();

    short startICE(String displayIPv4Address, String displayIPv6Address,
                                 int nIPv4Port, String[] displayIPv6Candidate, String srflxIPv4Address, String srflxIPv6Address, int nRDEnable,
                                 String[] candiPortFoundation, boolean isTurnUsed, int nTurnIPv4Port);
    short startDTLS(String presentIpv4, String peerIp4, String peerIp6, int session);

    short createSelfsigned(String certificate_file, AiaMedLibDtlsInfo out);
    short usedSpecifyIpAddress(String specifyIpAddress, AiaMedLibIpAddressPrm kOutput);
    short createPassword(int session, AiaMedLibDtlsInfo out);
    short createUserFragment(int session, AiaMedLibDtlsInfo out);
    /**
     * In AiaMedlibModule, this removes the session's consumer before the native close, so no
     * further events reach it.
     */
    void closeInterface(int session);
}
