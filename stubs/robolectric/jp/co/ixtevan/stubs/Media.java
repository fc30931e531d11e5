/*
 * Stand-in for the media side of the native library aiamed/aiamedjni (ICE/DTLS sessions and the
 * UDP sockets behind their descriptors) and for the door stations' media: per session a loopback
 * UDP socket pair (the app's end behind a descriptor, the station's end here). A receive session
 * gets the station's RTP: audio every 20 ms (a plain tone, G.711, SRTP with the session's client
 * key) and, where the call has video, an H.264 plain grey 640x480 picture at 10 frames/s (SPS and
 * PPS as single NAL units before each IDR, slices as FU-A). On a send session the station counts
 * the app's microphone RTP whose SRTP tag checks out with the session's server key and that
 * carries sound (not silence).
 */
package jp.co.ixtevan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import jp.co.ixtevan.aiamedlibdef.AiaMedLibCandidatePrm;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibDtlsInfo;
import jp.co.ixtevan.aiamedlibdef.AiaMedLibTermRemoteIpPortPrm;
import jp.co.ixtevan.util.Logger;

final class Media {
    private static final String TAG = "StubMedia";
    static final SecureRandom RANDOM = new SecureRandom();

    /** What the station sends on a receive session (from its 31011 answer); codec 1 mu-law, 2 A-law. */
    static final class Desc {
        int codec = 1;
        int audioPt = 0;
        int audioSsrc = RANDOM.nextInt(Integer.MAX_VALUE);
        boolean audio = true;
        boolean video;
        int videoPt = 108;
        int videoSsrc = RANDOM.nextInt(Integer.MAX_VALUE);
    }

    static final class Session {
        final int id;
        final DatagramSocket app;
        final DatagramSocket peer;
        final ExecutorService lane;
        String ufrag = "";
        int fd;
        byte[] clientKey;
        byte[] serverKey;
        boolean ice;
        boolean released;
        boolean started;
        String cid;
        boolean receive;
        Desc desc;
        long boundAt;
        volatile boolean stopped;
        final List<ScheduledFuture<?>> tasks = new ArrayList<>();

        Session(int id) throws IOException {
            this.id = id;
            InetAddress lo = InetAddress.getLoopbackAddress();
            app = new DatagramSocket(new InetSocketAddress(lo, 0));
            peer = new DatagramSocket(new InetSocketAddress(lo, 0));
            app.connect(peer.getLocalSocketAddress());
            peer.connect(app.getLocalSocketAddress());
            lane = Server.lane("stub-media-" + id);
        }

        void close() {
            stopped = true;
            app.close();
            peer.close();
        }
    }

    private static final Map<Integer, Session> sessions = new LinkedHashMap<>();
    private static final Map<Integer, Session> fds = new LinkedHashMap<>();
    private static int nextId;
    private static int nextFd;
    private static long binds;
    private static ScheduledExecutorService clock = newClock();
    static final AtomicInteger micPackets = new AtomicInteger();

    private Media() {
    }

    static synchronized void reset() {
        for (Session s : sessions.values()) {
            s.close();
            s.lane.shutdownNow();
        }
        sessions.clear();
        fds.clear();
        nextId = 0;
        nextFd = 40;
        binds = 0;
        micPackets.set(0);
        clock.shutdownNow();
        clock = newClock();
    }

    private static ScheduledExecutorService newClock() {
        return Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "stub-station-media");
            t.setDaemon(true);
            return t;
        });
    }

    /** initInterfaceInternal: a new session with its socket pair; its id goes to ipTypes[0]. */
    static synchronized short open(int[] ipTypes, AiaMedLibCandidatePrm def) {
        Session s;
        try {
            s = new Session(++nextId);
        } catch (IOException e) {
            Logger.logWarning(TAG, "no loopback socket", e);
            return -1;
        }
        sessions.put(s.id, s);
        if (ipTypes != null && ipTypes.length > 0) {
            ipTypes[0] = s.id;
        }
        if (def != null) {
            def.addkCandiDate("candidate:1 1 udp 2130706431 127.0.0.1 " + s.app.getLocalPort() + " typ host");
            def.setnCandNum((short) 1);
        }
        return 0;
    }

    /** closeInterfaceInternal: forgets the session; sockets already handed out stay open. */
    static synchronized void release(int id) {
        Session s = sessions.get(id);
        if (s != null) {
            s.released = true;
            if (!s.ice) {
                s.close();
            }
        }
    }

    /** Fills the ICE password or user fragment; the fragment names the session in relay requests. */
    static synchronized boolean credentials(int id, AiaMedLibDtlsInfo out, boolean password) {
        if (out == null) {
            return false;
        }
        Session s = sessions.get(id);
        if (password) {
            out.setsPassword(token(24));
        } else {
            out.setsUserFragment(token(8));
            if (s != null) {
                s.ufrag = out.getsUserFragment();
            }
        }
        return true;
    }

    static String token(int len) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        }
        return sb.toString();
    }

    static String fingerprint() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /**
     * A relay request told which session (by the ICE user fragment the app sent) carries which
     * direction of which call. Without a known fragment the newest unbound session is taken.
     */
    static synchronized int bind(String ufrag, String cid, boolean receive, Desc desc) {
        Session byUfrag = null;
        Session newest = null;
        for (Session s : sessions.values()) {
            if (ufrag != null && !ufrag.isEmpty() && ufrag.equals(s.ufrag)) {
                byUfrag = s;
            }
            if (!s.ice && !s.stopped && s.cid == null) {
                newest = s;
            }
        }
        Session found = byUfrag != null ? byUfrag : newest;
        if (found == null) {
            Logger.logDebug(TAG, "no media session to bind for " + cid);
            return 0;
        }
        found.cid = cid;
        found.receive = receive;
        found.desc = desc;
        found.boundAt = ++binds;
        if (found.clientKey != null) {
            begin(found);
        }
        return found.peer.getLocalPort();
    }

    /**
     * startICE has no session argument: it is the session whose station port the relay answer
     * gave, else the session bound last that has had no ICE yet.
     */
    static synchronized short startIce(int port, Consumer<AiaMedLibTermRemoteIpPortPrm> module) {
        Session pick = null;
        for (Session s : sessions.values()) {
            if (!s.ice && !s.stopped && (pick == null || s.boundAt > pick.boundAt || s.boundAt == pick.boundAt && s.id > pick.id)) {
                pick = s;
            }
        }
        for (Session s : sessions.values()) {
            if (!s.ice && !s.stopped && port > 0 && s.peer.getLocalPort() == port) {
                pick = s;
            }
        }
        if (pick == null) {
            return -1;
        }
        final Session s = pick;
        s.ice = true;
        s.fd = nextFd++;
        fds.put(s.fd, s);
        AiaMedLibTermRemoteIpPortPrm prm = new AiaMedLibTermRemoteIpPortPrm();
        prm.setnEventCode(1);
        prm.setSessionId(s.id);
        prm.setSockfd(s.fd);
        prm.setSockfd6(0);
        prm.setkRemoteIpPort_sIPv4Ip("127.0.0.1");
        prm.setkRemoteIpPort_sIPv4Port(String.valueOf(s.peer.getLocalPort()));
        prm.setkTerminalIpPort_sIPv4Ip("127.0.0.1");
        prm.setkTerminalIpPort_sIPv4Port(String.valueOf(s.app.getLocalPort()));
        prm.setnRsltCode(0);
        Server.later(s.lane, () -> module.accept(prm));
        return 0;
    }

    /** startDTLS: fresh SRTP client and server keys (30 bytes: key and salt) as event 2. */
    static synchronized short startDtls(Consumer<AiaMedLibTermRemoteIpPortPrm> module, int id) {
        final Session s = sessions.get(id);
        if (s == null || !s.ice) {
            return -1;
        }
        s.clientKey = new byte[30];
        s.serverKey = new byte[30];
        RANDOM.nextBytes(s.clientKey);
        RANDOM.nextBytes(s.serverKey);
        AiaMedLibTermRemoteIpPortPrm prm = new AiaMedLibTermRemoteIpPortPrm();
        prm.setnEventCode(2);
        prm.setSessionId(s.id);
        prm.setSockfd(s.fd);
        prm.setkSrtpKey_sSrtpClientKey(s.clientKey);
        prm.setkSrtpKey_sSrtpServerKey(s.serverKey);
        prm.setnRsltCode(0);
        Server.later(s.lane, () -> {
            synchronized (Media.class) {
                if (s.cid != null) {
                    begin(s);
                }
            }
            module.accept(prm);
        });
        return 0;
    }

    static synchronized DatagramSocket socket(int fd) {
        Session s = fds.get(fd);
        return s == null ? null : s.app;
    }

    static synchronized void closeSocket(int fd) {
        Session s = fds.remove(fd);
        if (s != null) {
            s.close();
        }
    }

    /** The call left or ended: the station stops sending and listening on its sessions. */
    static synchronized void stop(String cid) {
        for (Session s : sessions.values()) {
            if (cid.equals(s.cid) && !s.stopped) {
                s.stopped = true;
                for (ScheduledFuture<?> f : s.tasks) {
                    f.cancel(false);
                }
            }
        }
    }

    /* ---- the station's end ---- */

    private static void begin(Session s) {
        if (s.stopped || s.started) {
            return;
        }
        s.started = true;
        if (!s.receive) {
            Thread t = new Thread(() -> listen(s), "stub-station-mic-" + s.id);
            t.setDaemon(true);
            t.start();
            return;
        }
        final Srtp key = new Srtp(s.clientKey, false);
        final Desc d = s.desc != null ? s.desc : new Desc();
        if (d.audio) {
            final int[] st = {RANDOM.nextInt(0x10000), RANDOM.nextInt(), 0};
            s.tasks.add(clock.scheduleAtFixedRate(() -> {
                short[] pcm = new short[160];
                for (int i = 0; i < pcm.length; i++, st[2]++) {
                    pcm[i] = (short) (6000 * Math.cos(2 * Math.PI * 440 * st[2] / 8000.0));
                }
                send(s, key, d.audioPt, st[2] == 160, st[0]++, st[1] += 160, d.audioSsrc, G711.encode(G711.ofCodecType(d.codec), pcm, pcm.length));
            }, 0, 20, TimeUnit.MILLISECONDS));
        }
        if (d.video) {
            final long t0 = System.currentTimeMillis();
            final int[] st = {RANDOM.nextInt(0x10000), RANDOM.nextInt(), 0};
            s.tasks.add(clock.scheduleAtFixedRate(() -> {
                int ts = st[1] + (int) ((System.currentTimeMillis() - t0) * 90);
                int n = st[2]++;
                if (n % 10 == 0) {
                    send(s, key, d.videoPt, false, st[0]++, ts, d.videoSsrc, H264.sps());
                    send(s, key, d.videoPt, false, st[0]++, ts, d.videoSsrc, H264.pps());
                }
                byte[] nal = n % 10 == 0 ? H264.idr(n / 10 % 2) : H264.p(n % 10);
                // FU-A: indicator with the NAL's importance and type 28, then a header with
                // start/end bits and the NAL type; at least two fragments per slice.
                byte ind = (byte) ((nal[0] & 0x60) | 28);
                int type = nal[0] & 0x1F;
                int body = nal.length - 1;
                int chunk = Math.min(700, (body + 1) / 2);
                for (int off = 1; off < nal.length; off += chunk) {
                    int len = Math.min(chunk, nal.length - off);
                    boolean last = off + len >= nal.length;
                    byte[] p = new byte[len + 2];
                    p[0] = ind;
                    p[1] = (byte) ((off == 1 ? 0x80 : 0) | (last ? 0x40 : 0) | type);
                    System.arraycopy(nal, off, p, 2, len);
                    send(s, key, d.videoPt, last, st[0]++, ts, d.videoSsrc, p);
                }
            }, 0, 100, TimeUnit.MILLISECONDS));
        }
    }

    private static void send(Session s, Srtp key, int pt, boolean marker, int seq, int ts, int ssrc, byte[] payload) {
        if (s.stopped) {
            return;
        }
        byte[] p = new byte[12 + payload.length + Srtp.TAG];
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | (pt & 0x7F));
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        for (int i = 0; i < 4; i++) {
            p[4 + i] = (byte) (ts >> (24 - 8 * i));
            p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        key.protect(p, 12, payload, payload.length);
        try {
            s.peer.send(new DatagramPacket(p, p.length));
        } catch (IOException e) {
            s.stopped = true;
        }
    }

    /** Not silence: some sample above the quietest level. */
    private static boolean sound(short[] pcm) {
        for (short v : pcm) {
            if (Math.abs(v) > 256) {
                return true;
            }
        }
        return false;
    }

    /** Counts the app's microphone RTP carrying sound arriving on a send session. */
    private static void listen(Session s) {
        Srtp server = new Srtp(s.serverKey, false);
        Srtp client = new Srtp(s.clientKey, false);
        byte[] buf = new byte[2048];
        try {
            s.peer.setSoTimeout(200);
            while (!s.stopped && !s.peer.isClosed()) {
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                try {
                    s.peer.receive(dp);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                int len = dp.getLength();
                byte[] plain = new byte[Math.max(len - 12 - Srtp.TAG, 0)];
                if (len > 12 + Srtp.TAG && (buf[0] & 0xC0) == 0x80
                        && (server.unprotect(buf, len, 12, plain) || client.unprotect(buf, len, 12, plain))
                        && sound(G711.decode(G711.ofCodecType(s.desc != null ? s.desc.codec : 1), plain, plain.length))) {
                    micPackets.incrementAndGet();
                }
            }
        } catch (IOException e) {
            Logger.logDebug(TAG, "station stopped listening on session " + s.id);
        }
    }

    /** A plain grey 640x480 H.264 baseline picture: every macroblock Intra 16x16 DC without residual. */
    static final class H264 {
        private static final int MBS = 40 * 30;
        private static byte[] sps;
        private static byte[] pps;
        private static final byte[][] idr = new byte[2][];

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur;
        private int bits;

        private H264(int header) {
            out.write(header);
        }

        private H264 u(int n, int v) {
            for (int i = n - 1; i >= 0; i--) {
                cur = cur << 1 | (v >> i & 1);
                if (++bits == 8) {
                    out.write(cur);
                    cur = 0;
                    bits = 0;
                }
            }
            return this;
        }

        private H264 ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        /** Trailing bits, then emulation prevention. */
        private byte[] done() {
            u(1, 1);
            while (bits != 0) {
                u(1, 0);
            }
            byte[] raw = out.toByteArray();
            ByteArrayOutputStream esc = new ByteArrayOutputStream();
            int zeros = 0;
            for (int i = 0; i < raw.length; i++) {
                if (i > 0 && zeros >= 2 && (raw[i] & 0xFF) <= 3) {
                    esc.write(3);
                    zeros = 0;
                }
                esc.write(raw[i]);
                zeros = raw[i] == 0 && i > 0 ? zeros + 1 : 0;
            }
            return esc.toByteArray();
        }

        static synchronized byte[] sps() {
            if (sps == null) {
                sps = new H264(0x67).u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                        .ue(39).ue(29).u(1, 1).u(1, 1).u(1, 0).u(1, 0).done();
            }
            return sps;
        }

        static synchronized byte[] pps() {
            if (pps == null) {
                pps = new H264(0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                        .ue(0).ue(0).ue(0).u(1, 0).u(1, 0).u(1, 0).done();
            }
            return pps;
        }

        static synchronized byte[] idr(int picId) {
            if (idr[picId] == null) {
                H264 w = new H264(0x65).ue(0).ue(7).ue(0).u(4, 0).ue(picId).u(1, 0).u(1, 0).ue(0);
                for (int i = 0; i < MBS; i++) {
                    // mb_type I_16x16_2_0_0, chroma DC, qp delta 0, empty DC coefficient block
                    w.ue(3).ue(0).ue(0).u(1, 1);
                }
                idr[picId] = w.done();
            }
            return idr[picId];
        }

        /** A P picture that skips every macroblock (the picture stays the same). */
        static byte[] p(int frameNum) {
            return new H264(0x41).ue(0).ue(5).ue(0).u(4, frameNum & 15).u(1, 0).u(1, 0).u(1, 0).ue(0)
                    .ue(MBS).done();
        }
    }

}
