/*
 * Stand-in for the cloud server and the door stations as the native library aiacc/aiaccjni
 * relays them: every request returns at once and the answer comes ~30 ms later on another thread
 * through AiacclibModule's msg_callback_* (management answers on one lane, each call's answers on
 * its own lane), never before the app has finished the work in which it made the request. Answers are computed from the request and the state in FarSide.State: 200 with
 * data; 410 for a wrong room code / property id or an unregistered client; 404 for an unknown
 * slot, URL or recording. get_tgspgr_info_req stays unanswered (the app has no listener for it).
 */
package jp.co.ixtevan.stubs;

import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibAplStatusPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibEndpointPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibPwCertPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecListPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecSettingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRegiInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRelayPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRoomSPListGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSignalingPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSpInfoPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTermNamePrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibUnLockedCtlPrm;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.stubs.FarSide.Recording;
import jp.co.ixtevan.stubs.FarSide.Slot;
import jp.co.ixtevan.stubs.FarSide.Station;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources.ServerUrls;

/**
 * Static request handlers that stand in for the library's calls. Most first run fresh(), which
 * discards all lanes, calls, media sessions and FarSide.State when MyApplication.getInstance()
 * gives a new non-null object; each then builds its answer's parameter object under the class lock
 * and hands the callback to later(). Management answers share the mgmt lane, and each call id gets
 * its own lane from laneOf(), so one call's answers keep their order. Call records hold the kind,
 * station or recording, media description and the flags that current() reads for cancel(),
 * hangup() and transfer(). Call requests return OK, or CALLID_NG for an unknown call id, and the
 * answer comes afterwards.
 */
final class Server {
    private static final String TAG = "StubServer";
    private static final long DELAY_MS = 30;
    static final short OK = 0;
    static final short CALLID_NG = -2;
    static final short NG = -9;

    static final int INCOMING = 0;
    static final int MONITOR = 1;
    static final int VIEW = 2;

    static final class Call {
        final String cid;
        final int kind;
        Station station;
        Recording rec;
        Media.Desc desc;
        boolean answered;
        boolean ended;
        /** The phone left the call's relay (30031). */
        boolean left;
        /** What the phone sent on this call: "mid:result" of its replies and notices, "23003", "30031". */
        final java.util.List<String> sent = new java.util.ArrayList<>();

        Call(String cid, int kind) {
            this.cid = cid;
            this.kind = kind;
        }
    }

    static FarSide.State state = new FarSide.State();
    private static final Map<String, Call> calls = new LinkedHashMap<>();
    private static final Map<String, ExecutorService> lanes = new LinkedHashMap<>();
    private static ExecutorService mgmt = lane("stub-server");
    private static Object app;
    private static int cids;
    /** The MQTT client id the library was given (this phone's client id). */
    private static String mqttClient = "";
    /** What init_library gave the library since its last init(): "client:", "src:", "dst:" entries. */
    static final java.util.List<String> library = new java.util.ArrayList<>();

    private Server() {
    }

    /** A new Application means a new test: the far side starts over. */
    static synchronized void fresh() {
        Object current = MyApplication.getInstance();
        if (current == null || current == app) {
            return;
        }
        app = current;
        for (ExecutorService e : lanes.values()) {
            e.shutdownNow();
        }
        lanes.clear();
        mgmt.shutdownNow();
        mgmt = lane("stub-server");
        calls.clear();
        cids = 0;
        mqttClient = "";
        library.clear();
        state = new FarSide.State();
        Media.reset();
    }

    /** One thread at a time, in order; the thread ends when idle. */
    static ExecutorService lane(String name) {
        ThreadPoolExecutor e = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    /** Answers to requests the app made while handling an answer on this thread, for that answer's lane. */
    private static final ThreadLocal<List<Runnable>> held = new ThreadLocal<>();
    private static final ThreadLocal<ExecutorService> heldLane = new ThreadLocal<>();

    /**
     * Runs the answer a little later on the lane, after the request has returned. As over a real
     * network, it cannot overtake what the app does right after its request: a request made on the
     * main thread is answered once the main looper has finished its current work, one made while
     * handling an answer on the same call's lane once that handling has returned (another call's
     * answers come on that call's own lane meanwhile: the app may wait for them there).
     */
    static void later(ExecutorService lane, Runnable answer) {
        Runnable send = () -> queue(lane, answer);
        List<Runnable> handling = held.get();
        if (handling != null && heldLane.get() == lane) {
            handling.add(send);
        } else if (Looper.getMainLooper().isCurrentThread()) {
            new Handler(Looper.getMainLooper()).post(send);
        } else {
            send.run();
        }
    }

    private static void queue(ExecutorService lane, Runnable answer) {
        try {
            lane.execute(() -> {
                List<Runnable> requested = new ArrayList<>();
                held.set(requested);
                heldLane.set(lane);
                try {
                    Thread.sleep(DELAY_MS);
                    answer.run();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    Logger.logWarning(TAG, "the app failed on an answer", t);
                } finally {
                    held.remove();
                    heldLane.remove();
                    requested.forEach(Runnable::run);
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.logDebug(TAG, "answer dropped after reset");
        }
    }

    private static AiacclibModule lib() {
        return AiacclibModule.getInstance();
    }

    private static void manage(Runnable answer) {
        later(mgmt, answer);
    }

    private static synchronized ExecutorService laneOf(String cid) {
        return lanes.computeIfAbsent(cid, c -> lane("stub-call-" + c));
    }

    private static void signal(String cid, int mid, AiaccLibSignalingPrm prm) {
        later(laneOf(cid), () -> lib().msg_callback_signal_rcv(mid, cid, prm));
    }

    private static void relay(String cid, int mid, AiaccLibRelayPrm prm) {
        later(laneOf(cid), () -> lib().msg_callback_relay_rcv(mid, cid, prm));
    }

    /* ---- state helpers ---- */

    private static Slot slot(String cliId) {
        for (Slot s : state.slots) {
            if (s.cliId.equals(cliId)) {
                return s;
            }
        }
        return null;
    }

    /** The registered client of this property, or null (answered 410). */
    private static Slot client(String cliId, String propId) {
        Slot s = slot(cliId);
        return s != null && s.registered && state.propId.equals(propId) ? s : null;
    }

    private static String dsp(Station st) {
        return st.building + "&&&" + st.name;
    }

    private static byte[] hash(String what, String seed) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((what + seed).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String what, String seed) {
        return Base64.getEncoder().encodeToString(hash(what, seed));
    }

    private static String pem(String type, String seed) {
        return "-----BEGIN " + type + "-----\n" + text(type, seed) + text(type + "2", seed)
                + "\n-----END " + type + "-----\n";
    }

    private static synchronized Call newCall(int kind) {
        Call c = new Call(String.format("CID%05d%04X", ++cids, Media.RANDOM.nextInt(0x10000)), kind);
        calls.put(c.cid, c);
        return c;
    }

    static synchronized Call call(String cid) {
        return cid == null ? null : calls.get(cid);
    }

    /** The newest call of these kinds that has not ended. */
    private static synchronized Call current(boolean ringingOnly) {
        Call found = null;
        for (Call c : calls.values()) {
            if (!c.ended && c.station != null && (ringingOnly ? c.kind == INCOMING && !c.answered : c.kind != VIEW)) {
                found = c;
            }
        }
        return found;
    }

    /* ---- library set-up (synchronous) ---- */

    static synchronized short setup(String what, String value) {
        fresh();
        if ("init".equals(what)) {
            mqttClient = "";
            library.clear();
        } else if ("client".equals(what)) {
            mqttClient = value == null ? "" : value;
        }
        if ("client".equals(what) || "src".equals(what) || "dst".equals(what)) {
            library.add(what + ":" + value);
        }
        return OK;
    }

    /* ---- management requests ---- */

    static synchronized short roomList(String url, String roomCode, String sysVer) {
        fresh();
        AiaccLibRoomSPListGetPrm p = new AiaccLibRoomSPListGetPrm();
        p.setkURL(url);
        p.setkRoomCode(roomCode);
        p.setkSysVer(sysVer);
        int rc = !ServerUrls.roomAppUrl.equals(url) ? 404 : !state.roomCode.equals(roomCode) ? 410 : state.status;
        p.setUsRsltCd(rc);
        if (rc != 404 && rc != 410) {
            p.setkPropId(state.propId);
            p.setkBldNo(state.buildNo);
            p.setPkBldNmS(state.buildName);
            p.setUsBldNmNum(1);
            p.setkHhNo(state.roomNo);
            p.setPkHhNmS(state.roomName);
            p.setUsHhNmNum(1);
            for (Slot s : state.slots) {
                p.setPkSPInfoS(new AiaccLibSpInfoPrm(s.cliId, s.termNo, 1, s.name, s.registered ? 1 : 0));
            }
            p.setUsSPInfoNum(state.slots.size());
            p.setkSrvRootCA(pem("CERTIFICATE", "root"));
            p.setkSrvURL(state.baseUrl);
        }
        manage(() -> lib().msg_callback_get_room_sp_list(p));
        return OK;
    }

    static synchronized short register(String url, String roomCode, String propId, String cliId, int termKind, String sysVer) {
        fresh();
        AiaccLibSPRegisterPrm p = new AiaccLibSPRegisterPrm();
        p.setkURL(url);
        p.setkRoomCode(roomCode);
        p.setkPropId(propId);
        p.setkCliId(cliId);
        p.setusTermKind(termKind);
        p.setkSysVer(sysVer);
        boolean reg = ServerUrls.regAppClientUrl.equals(url);
        boolean unreg = ServerUrls.unregAppClientUrl.equals(url);
        Slot s = slot(cliId);
        int rc;
        if (!reg && !unreg) {
            rc = 404;
        } else if (!state.roomCode.equals(roomCode) || !state.propId.equals(propId)) {
            rc = 410;
        } else if (s == null) {
            rc = 404;
        } else if (unreg) {
            rc = s.registered ? 200 : 409;
            s.registered = false;
        } else if (state.busyAnswers > 0) {
            state.busyAnswers--;
            rc = 423;
        } else if (state.registerResult != 0) {
            rc = state.registerResult;
        } else if (state.status != 200) {
            rc = state.status;
        } else if (s.registered) {
            rc = 412;
        } else {
            rc = 200;
            s.registered = true;
            p.setkSrvRootCA(pem("CERTIFICATE", "root"));
            p.setkSrvURL(state.baseUrl);
            p.setkSrvInfo_kServerUrl(state.mqttUrl);
            p.setkSrvInfo_kClientCert(pem("CERTIFICATE", s.cliId));
            p.setkSrvInfo_kPrivateKey(pem("PRIVATE KEY", s.cliId));
            p.addkCTInfo("ixg/Room/" + state.propId + "/" + state.roomNo);
            p.addkCTInfo("ixg/Client/" + s.cliId);
            p.addkCTInfo("ixg/ClientGroup/" + state.propId + "/" + state.roomNo);
            p.setkMTInfo("ixg/GwGroup/" + state.propId);
            p.setkBldNo(state.buildNo);
            p.addkBldNm(state.buildName);
            p.setkHhNo(state.roomNo);
            p.addkHhNmS(state.roomName);
            p.setkTermNo(s.termNo);
            p.addkTermNmS(s.name);
            for (Station st : state.stations.values()) {
                p.setkAddBook_addTermData(st.termNo, dsp(st), st.kind, st.unlock, st.codec);
            }
            p.setkRegCode(String.format("%016X", new java.math.BigInteger(1, hash("REG", s.cliId)).longValue()));
        }
        p.setusRsltCd(rc);
        manage(() -> lib().msg_callback_sp_register(p));
        return OK;
    }

    static synchronized short rename(String url, String roomCode, String propId, String cliId, String name, String sysVer) {
        fresh();
        AiaccLibTermNamePrm p = new AiaccLibTermNamePrm();
        p.setkURL(url);
        p.setkRoomCode(roomCode);
        p.setkPropId(propId);
        p.setkCliId(cliId);
        p.setkTermNm(name);
        p.setkSysVer(sysVer);
        Slot s = slot(cliId);
        int rc = !ServerUrls.renameAppClientUrl.equals(url) ? 404
                : !state.roomCode.equals(roomCode) || !state.propId.equals(propId) ? 410 : s == null ? 404 : 200;
        if (rc == 200) {
            s.name = name;
        }
        p.setusRsltCd(rc);
        manage(() -> lib().msg_callback_change_term_name(p));
        return OK;
    }

    static synchronized short regiInfo(String cliId, String url, String propId) {
        fresh();
        AiaccLibRegiInfoGetPrm p = new AiaccLibRegiInfoGetPrm();
        p.setkCliId(cliId);
        p.setkURL(url);
        p.setkPropId(propId);
        Slot s = client(cliId, propId);
        int rc = !ServerUrls.registInfoUrl.equals(url) ? 404 : s == null ? 410
                : state.regiInfoResult != 0 ? state.regiInfoResult : 200;
        if (rc == 200) {
            p.setkTermNo(s.termNo);
            p.addkTermNmS(s.name);
            p.setkBldNo(state.buildNo);
            p.addkBldNm(state.buildName);
            p.setkHhNo(state.roomNo);
            p.addkHhNmS(state.roomName);
        }
        p.setnRsltCd(rc);
        manage(() -> lib().msg_callback_get_regi_info_rcv(p));
        return OK;
    }

    static synchronized short aplStatus(String cliId, String url, String propId) {
        fresh();
        AiaccLibAplStatusPrm p = new AiaccLibAplStatusPrm();
        p.setkCliId(cliId);
        p.setkURL(url);
        p.setkPropId(propId);
        boolean known = ServerUrls.checkConsentRoomUrl.equals(url) || ServerUrls.checkConsentTermUrl.equals(url);
        int rc = !known ? 404 : client(cliId, propId) == null ? 410 : state.status;
        p.setnRsltCd(rc);
        p.setnConsent(state.consent);
        p.setnAutoRec(state.autoRec);
        manage(() -> lib().msg_callback_apl_status_rcv(p));
        return OK;
    }

    static synchronized short addressBook(String cliId, String url, String propId) {
        fresh();
        AiaccLibAddBookInfoGetPrm p = new AiaccLibAddBookInfoGetPrm();
        p.setkCliId(cliId);
        p.setkURL(url);
        p.setkPropId(propId);
        int rc = !ServerUrls.addressBookUrl.equals(url) ? 404 : client(cliId, propId) == null ? 410 : 200;
        if (rc == 200) {
            for (Station st : state.stations.values()) {
                p.setkAddrBook_addTermData(st.termNo, dsp(st), st.kind, st.unlock, st.codec);
            }
        }
        p.setnRsltCd(rc);
        manage(() -> lib().msg_callback_get_addbook_info_rcv(p));
        return OK;
    }

    static synchronized short autoRec(String cliId, String url, String propId, int value) {
        fresh();
        AiaccLibRecSettingPrm p = new AiaccLibRecSettingPrm();
        p.setkCliId(cliId);
        p.setkURL(url);
        p.setkPropId(propId);
        boolean get = ServerUrls.autoRecSetUrl.equals(url);
        boolean set = ServerUrls.updateAutoRecSetUrl.equals(url);
        int rc = !get && !set ? 404 : client(cliId, propId) == null ? 410 : 200;
        if (rc == 200 && set) {
            state.autoRec = value;
        }
        p.setnAutoRec(state.autoRec);
        p.setnRsltCd(rc);
        manage(() -> lib().msg_callback_ctrl_autorec_setting_rcv(p));
        return OK;
    }

    private static Recording recording(String id) {
        for (Recording r : state.recordings) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    static synchronized short recordings(String cliId, String url, String propId, int protect, int num, String[] ids) {
        fresh();
        AiaccLibRecListPrm p = new AiaccLibRecListPrm();
        p.setkCliId(cliId);
        p.setkURL(url);
        p.setkPropId(propId);
        p.setnProtect(protect);
        boolean list = ServerUrls.autoRecInfoUrl.equals(url);
        boolean mark = ServerUrls.updateProtectSetUrl.equals(url);
        boolean delete = ServerUrls.deleteAutoRecInfoUrl.equals(url);
        int rc = !list && !mark && !delete ? 404 : client(cliId, propId) == null ? 410 : 200;
        if (rc == 200 && list) {
            for (Recording r : state.recordings) {
                Station st = state.stations.get(r.termNo);
                String d = st != null ? dsp(st) : state.buildName + "&&&" + r.termNo;
                p.addRecData(r.mediaType, r.protect ? 1 : 0, r.duration, r.id, r.time, d);
            }
        } else if (rc == 200) {
            boolean partial = false;
            for (int i = 0; ids != null && i < Math.min(num, ids.length); i++) {
                Recording r = recording(ids[i]);
                if (r == null || delete && r.protect) {
                    partial = true;
                } else if (delete) {
                    state.recordings.remove(r);
                } else {
                    r.protect = protect == 1;
                }
                p.addRecData(ids[i]);
            }
            rc = partial ? 206 : 200;
        }
        p.setnRsltCd(rc);
        manage(() -> lib().msg_callback_ctrl_rec_dt_rcv(p));
        return OK;
    }

    static synchronized short endpoint(String propId, String cliId, String sndHRC, String replyHRC, String token) {
        fresh();
        AiaccLibEndpointPrm p = new AiaccLibEndpointPrm();
        p.setkPropId(propId);
        p.setkCliId(cliId);
        p.setkSndHRC(sndHRC);
        p.setkReplyHRC(replyHRC);
        p.setkTokenInf(token);
        p.setnRsltCd(client(cliId, propId) == null ? 410 : token == null || token.isEmpty() ? 400 : 200);
        manage(() -> lib().msg_callback_add_endpoint_rcv(27111, "", p));
        return OK;
    }

    static synchronized short certPassword(String url, String password, int kind, String sysVer) {
        fresh();
        manage(() -> {
            AiaccLibPwCertPrm p = new AiaccLibPwCertPrm(password);
            p.setkURL(url);
            p.setnTermKind(kind);
            p.setnRsltCd(ServerUrls.requestPasswordUrl.equals(url) ? 200 : 404);
            lib().msg_callback_cert_password(p);
        });
        return OK;
    }

    /* ---- calls ---- */

    private static AiaccLibRelayPrm relayPrm(int rc, Media.Desc d, boolean receive, int port) {
        AiaccLibRelayPrm p = new AiaccLibRelayPrm();
        p.setnRsltCd(rc);
        if (d != null) {
            p.setkMediaConn_kIpAddr("127.0.0.1");
            p.setkMediaConn_nPort(port);
            p.setkMediaConn_AnSoundCodec(new int[]{d.codec, 0});
            p.setkMediaConn_AnSoundPayloadType(new int[]{d.audioPt, -1});
            p.setkMediaConn_AnVideoCodec(new int[]{receive && d.video ? 1 : 0, 0});
            p.setkMediaConn_AnVideoPayloadType(new int[]{receive && d.video ? d.videoPt : -1, -1});
            p.setkMediaConn_nFecPayloadType(100);
            p.setkMediaConn_kFP("sha-256 " + Media.fingerprint());
            p.setkMediaConn_kUfrag(Media.token(8));
            p.setkMediaConn_kPwd(Media.token(24));
            p.setkMediaConn_nSoundSsrc(d.audioSsrc);
            p.setkMediaConn_nVideoSsrc(receive && d.video ? d.videoSsrc : 0);
        }
        return p;
    }

    /** What the far side sends on a receive session: the station's, or the recording's media. */
    private static Media.Desc receiveDesc(Call c) {
        Media.Desc d = new Media.Desc();
        if (c.rec != null) {
            d.audio = c.rec.mediaType != 2;
            d.video = c.rec.mediaType >= 2;
        } else if (c.station != null) {
            d.codec = c.station.codec;
            d.video = c.station.video;
        }
        d.audioPt = G711.ofCodecType(d.codec) == G711.ALAW ? 8 : 0;
        return d;
    }

    /** What the station takes on a send session: its own codec if offered, else the first offer. */
    private static Media.Desc sendDesc(Call c, int[] offer) {
        Media.Desc d = new Media.Desc();
        d.codec = offer != null && offer.length > 0 && offer[0] > 0 ? offer[0] : 1;
        for (int i = 0; c.station != null && offer != null && i < offer.length; i++) {
            if (offer[i] == c.station.codec) {
                d.codec = c.station.codec;
            }
        }
        d.audioPt = G711.ofCodecType(d.codec) == G711.ALAW ? 8 : 0;
        d.video = false;
        return d;
    }

    private static AiaccLibSignalingPrm signalPrm(int rc) {
        AiaccLibSignalingPrm p = new AiaccLibSignalingPrm();
        p.setkPropId(state.propId);
        p.setnRsltCd(rc);
        return p;
    }

    static synchronized short staRelay(String[] out, String propId, String cliId, int[] sndCodecs, String ufrag) {
        fresh();
        if (out == null || out.length == 0) {
            return NG;
        }
        Call c = newCall(MONITOR);
        out[0] = c.cid;
        Media.Desc d = sendDesc(c, sndCodecs);
        int port = Media.bind(ufrag, c.cid, false, d);
        relay(c.cid, 31001, relayPrm(client(cliId, propId) == null ? 410 : 200, d, false, port));
        return OK;
    }

    static synchronized short monitor(String cid, String dstTermNo) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        Station st = state.stations.get(dstTermNo);
        int rc = st == null ? 404 : st.answer;
        if (rc == 0) {
            return OK;
        }
        if (rc == 200) {
            c.station = st;
        } else {
            c.ended = true;
        }
        AiaccLibSignalingPrm p = signalPrm(rc);
        p.setkSrcTermNo(dstTermNo);
        p.setnMTime(state.monitorTime);
        p.setnTTime(state.talkTime);
        signal(cid, 24021, p);
        return OK;
    }

    static synchronized short addReceiver(String cid) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.desc = receiveDesc(c);
        relay(cid, 31011, relayPrm(200, c.desc, true, 0));
        return OK;
    }

    static synchronized short updateReceiver(String cid, String ufrag) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        Media.bind(ufrag, cid, true, c.desc != null ? c.desc : receiveDesc(c));
        relay(cid, 31012, relayPrm(200, null, true, 0));
        return OK;
    }

    static synchronized short addSender(String cid, int[] sndCodecs, String ufrag) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        Media.Desc d = sendDesc(c, sndCodecs);
        int port = Media.bind(ufrag, cid, false, d);
        relay(cid, 31021, relayPrm(200, d, false, port));
        return OK;
    }

    static synchronized short leave(String cid) {
        fresh();
        if (call(cid) == null) {
            return CALLID_NG;
        }
        call(cid).left = true;
        call(cid).sent.add("30031");
        Media.stop(cid);
        relay(cid, 31031, relayPrm(200, null, false, 0));
        return OK;
    }

    /**
     * Replies and notices from the phone that need no answer (24000 receive notice, 24001 ready,
     * 24003 disconnect reply, 24004, 24007, 24008, 24063 reply): the call's state only.
     */
    static synchronized short notice(String cid, int mid, int rc) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.sent.add(mid + ":" + rc);
        if (mid == 24000 && rc != 200 || mid == 24003) {
            c.ended = true;
        } else if (mid == 24008) {
            c.answered = true;
        }
        return OK;
    }

    static synchronized short reply(String cid, int rc) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.sent.add("24002:" + rc);
        if (rc == 200) {
            c.answered = true;
            signal(cid, 25001, signalPrm(200));
        } else {
            c.ended = true;
        }
        return OK;
    }

    static synchronized short disconnect(String cid) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.sent.add("23003");
        c.ended = true;
        Media.stop(cid);
        signal(cid, 24003, signalPrm(200));
        return OK;
    }

    static synchronized short talk(String cid) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.answered = true;
        AiaccLibSignalingPrm p = signalPrm(200);
        p.setnMTime(state.monitorTime);
        p.setnTTime(state.talkTime);
        signal(cid, 24022, p);
        return OK;
    }

    static synchronized short switchReceive(String cid) {
        fresh();
        if (call(cid) == null) {
            return CALLID_NG;
        }
        signal(cid, 24063, signalPrm(200));
        return OK;
    }

    static synchronized short unlock(String cid, int keyNo) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        AiaccLibUnLockedCtlPrm p = new AiaccLibUnLockedCtlPrm(keyNo);
        p.setnRsltCd(c.station != null && keyNo >= 1 && keyNo <= c.station.unlock ? 0 : 1);
        later(laneOf(cid), () -> lib().msg_callback_unlockedctl_rcv(27021, cid, p));
        return OK;
    }

    static synchronized boolean left(String cid) {
        return call(cid) != null && call(cid).left;
    }

    static synchronized short view(String[] out, String propId, String cliId, String recId) {
        fresh();
        if (out == null || out.length == 0) {
            return NG;
        }
        Call c = newCall(VIEW);
        out[0] = c.cid;
        c.rec = recording(recId);
        int rc = client(cliId, propId) == null ? 410 : c.rec == null ? 404 : 200;
        if (rc != 200) {
            c.ended = true;
        }
        signal(c.cid, 24041, signalPrm(rc));
        return OK;
    }

    static synchronized short reset(String cid) {
        fresh();
        Call c = call(cid);
        if (c == null) {
            return CALLID_NG;
        }
        c.ended = true;
        Media.stop(cid);
        return OK;
    }

    /* ---- what the far side starts ---- */

    private static AiaccLibSignalingPrm callPrm(Station st) {
        AiaccLibSignalingPrm p = signalPrm(0);
        p.setkCliId("ST" + st.termNo);
        p.setDspNum(1);
        p.addDsp(dsp(st));
        p.setnCallPri(st.priority);
        p.setnTermKind(st.kind);
        p.setkSrcTermNo(st.termNo);
        p.setnCTime(state.ringTime);
        p.setnTTime(state.talkTime);
        p.setkReplyHRC("ixg/Station/" + state.propId + "/" + st.termNo);
        return p;
    }

    static synchronized String ring(String termNo) {
        fresh();
        Station st = state.stations.get(termNo);
        if (st == null) {
            throw new IllegalArgumentException("no station " + termNo + " in the address book");
        }
        Call c = newCall(INCOMING);
        c.station = st;
        signal(c.cid, 23001, callPrm(st));
        return c.cid;
    }

    static synchronized String cancel() {
        fresh();
        Call c = current(true);
        if (c == null) {
            return null;
        }
        c.ended = true;
        signal(c.cid, 23004, signalPrm(0));
        return c.cid;
    }

    static synchronized String hangup() {
        fresh();
        Call c = current(false);
        if (c == null) {
            return null;
        }
        c.ended = true;
        AiaccLibSignalingPrm p = signalPrm(0);
        p.setnDiscReason(16);
        signal(c.cid, 23003, p);
        return c.cid;
    }

    static synchronized String transfer(String termNo) {
        fresh();
        Call c = current(false);
        if (c == null) {
            return null;
        }
        Station to = termNo != null ? state.stations.get(termNo) : null;
        for (Iterator<Station> it = state.stations.values().iterator(); to == null && it.hasNext(); ) {
            Station st = it.next();
            if (st != c.station && st.kind != 15) {
                to = st;
            }
        }
        if (to == null) {
            return null;
        }
        c.station = to;
        Call moved = newCall(c.kind);
        moved.station = to;
        moved.ended = true;
        later(laneOf(c.cid), () -> lib().msg_callback_signal_rcv(23008, moved.cid, callPrm(moved.station)));
        return moved.cid;
    }

    static synchronized void unregister() {
        fresh();
        Slot s = slot(mqttClient);
        if (s != null) {
            s.registered = false;
        }
        manage(() -> lib().msg_callback_unreg_rcv());
    }

    static synchronized String consent(boolean agree) {
        fresh();
        state.consent = agree ? 1 : 2;
        return state.baseUrl + "/consent/setConsentInfo";
    }
}
