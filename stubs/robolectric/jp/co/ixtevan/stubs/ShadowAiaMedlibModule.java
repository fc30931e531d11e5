/*
 * Stand-in for the native libraries aiamed/aiamedjni behind AiaMedlibModule (ICE/DTLS helper):
 * a session per initInterfaceInternal (its id in ipTypes[0]) with a loopback socket pair, a
 * self-signed DTLS identity, ICE user fragment and password; startICE answers event 1 with the
 * socket's descriptor, startDTLS event 2 with fresh SRTP client/server keys (see Media).
 */
package jp.co.ixtevan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.ixtevan.aiamedlibdef.AiaMedLibCandidatePrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibDtlsInfo;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibIpAddressPrm;
import jp.co.ixtevan.aiamedlibjni.AiaMedlibModule;

@Implements(AiaMedlibModule.class)
public class ShadowAiaMedlibModule {
    @RealObject
    private AiaMedlibModule real;

    @Implementation
    protected short initInterfaceInternal(String localIPv4Address, String localIPv6Address,
                                          String remoteIPv4Address, String remoteIPv6Address,
                                          boolean isUpdForced, boolean isRtcpMonitoringUsed,
                                          int[] nIpAddressTypes, AiaMedLibCandidatePrm kDefInfo, String[] defStripParams) {
        FarSide.install();
        return Media.open(nIpAddressTypes, kDefInfo);
    }

    @Implementation
    protected void closeInterfaceInternal(int session) {
        Media.release(session);
    }

    @Implementation
    protected short startICE(String displayIPv4Address, String displayIPv6Address,
                             int nIPv4Port, String[] displayIPv6Candidate, String srflxIPv4Address, String srflxIPv6Address, int nRDEnable,
                             String[] candiPortFoundation, boolean isTurnUsed, int nTurnIPv4Port) {
        return Media.startIce(nIPv4Port, real::msg_callback_aiamedlib_rcv);
    }

    @Implementation
    protected short startDTLS(String presentIpv4, String peerIp4, String peerIp6, int session) {
        return Media.startDtls(real::msg_callback_aiamedlib_rcv, session);
    }

    @Implementation
    protected short createSelfsigned(String certificate_file, AiaMedLibDtlsInfo out) {
        if (out == null) {
            return -1;
        }
        out.setsCommonName("phone");
        out.setsFingerprint(Media.fingerprint());
        out.setsDeviceCertificate("-----BEGIN CERTIFICATE-----\n" + Media.token(64) + "\n-----END CERTIFICATE-----\n");
        out.setsDevicePrivateKey("-----BEGIN PRIVATE KEY-----\n" + Media.token(64) + "\n-----END PRIVATE KEY-----\n");
        return 0;
    }

    @Implementation
    protected short usedSpecifyIpAddress(String specifyIpAddress, AiaMedLibIpAddressPrm kOutput) {
        if (specifyIpAddress == null || kOutput == null) {
            return -1;
        }
        try {
            if (InetAddress.getByName(specifyIpAddress).getAddress().length == 4) {
                kOutput.setsIPv4Ip(specifyIpAddress);
            } else {
                kOutput.setsIPv6Ip(specifyIpAddress);
            }
            return 0;
        } catch (UnknownHostException e) {
            return -1;
        }
    }

    @Implementation
    protected short createPassword(int session, AiaMedLibDtlsInfo out) {
        return (short) (Media.credentials(session, out, true) ? 0 : -1);
    }

    @Implementation
    protected short createUserFragment(int session, AiaMedLibDtlsInfo out) {
        return (short) (Media.credentials(session, out, false) ? 0 : -1);
    }
}
