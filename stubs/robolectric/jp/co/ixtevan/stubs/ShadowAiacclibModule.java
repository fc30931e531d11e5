/*
 * Stand-in for the native libraries aiacc/aiaccjni behind AiacclibModule: each native request
 * goes to the cloud-server and door-station stand-in (Server), which returns at once and answers
 * later through the module's own msg_callback_* methods. Set-up calls (init, set_*) only record
 * what the library was given.
 */
package jp.co.ixtevan.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ixtevan.aiacclibjni.AiacclibModule;

@Implements(AiacclibModule.class)
public class ShadowAiacclibModule {

    @Implementation
    protected short chg_rcv_req(String bufNumber, String ControlId, String PassiveId, String SessionId, String ClientHierarchyId, String PropId) {
        return Server.setup("chg_rcv", SessionId);
    }

    @Implementation
    protected short chg_connection_status(int flg) {
        return Server.setup("connection", String.valueOf(flg));
    }

    @Implementation
    protected short reset_status(String bufNumber) {
        return Server.reset(bufNumber);
    }

    @Implementation
    protected short init() {
        return Server.setup("init", null);
    }

    @Implementation
    protected short set_rootCA_prm(String root) {
        return Server.setup("rootCA", root);
    }

    @Implementation
    protected short set_sysType_prm(int sysType) {
        return Server.setup("sysType", String.valueOf(sysType));
    }

    @Implementation
    protected short set_regcode_prm(String reg) {
        return Server.setup("regcode", reg);
    }

    @Implementation
    protected short set_mqtt_prm(String ip, String cert, String key, String domain, String id) {
        return Server.setup("client", id);
    }

    @Implementation
    protected short set_src_hierarchy(String client_id, String topicPath) {
        return Server.setup("src", topicPath);
    }

    @Implementation
    protected short set_dst_hierarchy(String client_id, String topicPath) {
        return Server.setup("dst", topicPath);
    }

    @Implementation
    protected short unset_src_hierarchy(String client_id, String topicPath) {
        return Server.setup("unsrc", topicPath);
    }

    @Implementation
    protected short set_msg_callback(int callbackType) {
        return Server.setup("callbackType", String.valueOf(callbackType));
    }

    @Implementation
    protected short set_callback() {
        return Server.setup("callback", null);
    }

    @Implementation
    protected short add_snd_user_req(String bufnumber, String aiaccId, String gwId, String sessionId, String sndHRC, String replyHRC, String ipaddr, int port, int[] snd_codecs, int[] img_codecs, int[] snd_payload, int[] img_payload, int fecPayload, String fp, String ufrag, String pwd, int sndSSRC, int imgSSRC) {
        return Server.addSender(bufnumber, snd_codecs, ufrag);
    }

    @Implementation
    protected short add_rcv_user_req(String bufnumber, String aiaccId, String gwId, String sessionId, String sndHRC, String replyHRC) {
        return Server.addReceiver(bufnumber);
    }

    @Implementation
    protected short update_rcv_user_req(String bufnumber, String aiaccId, String gwId, String sessionId,
                                        String sndHRC, String replyHRC, int[] snd_codecs,
                                        int[] img_codecs, int[] snd_payload, int[] img_payload,
                                        int fecPayload, String fp, String ufrag, String pwd,
                                        int sndSSRC, int imgSSRC) {
        return Server.updateReceiver(bufnumber, ufrag);
    }

    @Implementation
    protected short leave_user_req(String bufnumber, String aiaccId, String gwId, int relayFlag, String sndHRC, String replyHRC) {
        return Server.leave(bufnumber);
    }

    @Implementation
    protected short sta_relay_req(String[] bufnumber, String aiaccId, String gwId, String sndHRC, String replyHRC, String ipaddr, int port, int[] snd_codecs, int[] img_codecs, int[] snd_payload, int[] img_payload, int fecPayload, String fp, String ufrag, String pwd, int sndSSRC, int imgSSRC, int callPri) {
        return Server.staRelay(bufnumber, aiaccId, gwId, snd_codecs, ufrag);
    }

    @Implementation
    protected short call_cancel_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR) {
        return Server.notice(bufnumber, 24004, rslt);
    }

    @Implementation
    protected short call_rcv_nfy(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR) {
        return Server.notice(bufnumber, 24000, rslt);
    }

    @Implementation
    protected short call_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR, String rcvHR) {
        return Server.reply(bufnumber, rslt);
    }

    @Implementation
    protected short ready_nfy(String bufnumber, String aiaccId, String gwId, int reqKind, String sncHR) {
        return Server.notice(bufnumber, 24001, 0);
    }

    @Implementation
    protected short disconnect_req(String bufnumber, String aiaccId, String gwId, int reqKind, String sncHR, String rcvHR) {
        return Server.disconnect(bufnumber);
    }

    @Implementation
    protected short disconnect_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR) {
        return Server.notice(bufnumber, 24003, rslt);
    }

    @Implementation
    protected short recall_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR) {
        return Server.notice(bufnumber, 24007, rslt);
    }

    @Implementation
    protected short transfer_sw_rep(String bufnumber, String aiaccId, String gwId, int termKind, int rslt, String sncHR, String rcvHR) {
        return Server.notice(bufnumber, 24008, rslt);
    }

    @Implementation
    protected short chg_connection_req(String bufnumber, String aiaccId, String gwId, String sncHR, String rcvHR) {
        return Server.talk(bufnumber);
    }

    @Implementation
    protected short sta_switch_rcv_rep(String bufnumber, String aiaccId, String gwId, int rslt, String sncHR) {
        return Server.notice(bufnumber, 24063, rslt);
    }

    @Implementation
    protected short sta_switch_rcv_req(String bufnumber, String aiaccId, String gwId, String sncHR, String rcvHR) {
        return Server.switchReceive(bufnumber);
    }

    @Implementation
    protected short add_endpoint_req(String bufnumber, String aiaccID, String moduleID, String sessionID, String tokenID) {
        return Server.endpoint(bufnumber, aiaccID, moduleID, sessionID, tokenID);
    }

    @Implementation
    protected short get_regi_info_req(String bufnumber, String aiaccID, String gwId) {
        return Server.regiInfo(bufnumber, aiaccID, gwId);
    }

    @Implementation
    protected short apl_status_req(String bufnumber, String aiaccID, String gwId) {
        return Server.aplStatus(bufnumber, aiaccID, gwId);
    }

    /** The app has no listener for this answer, so the server stays silent. */
    @Implementation
    protected short get_tgspgr_info_req(String bufnumber, String aiaccID, String gwId) {
        return Server.setup("tgspgr", aiaccID);
    }

    @Implementation
    protected short get_addbook_info_req(String bufnumber, String aiaccID, String gwId) {
        return Server.addressBook(bufnumber, aiaccID, gwId);
    }

    @Implementation
    protected short change_term_name_req(String bufnumber, String rootID, String domain, String aiaccID, String name, String gateway) {
        return Server.rename(bufnumber, rootID, domain, aiaccID, name, gateway);
    }

    @Implementation
    protected short cert_password_req(String bufnumber, String header, int type, String version) {
        return Server.certPassword(bufnumber, header, type, version);
    }

    @Implementation
    protected short unlock_req(String bufnumber, String aiaccID, String gwId, String sncHR, String rcvHR, int slot) {
        return Server.unlock(bufnumber, slot);
    }

    @Implementation
    protected short ctrl_autorec_setting_req(String bufnumber, String aiaccID, String gwId, int autorec) {
        return Server.autoRec(bufnumber, aiaccID, gwId, autorec);
    }

    @Implementation
    protected short ctrl_rec_dt_req(String bufnumber, String aiaccID, String gwId, int del_response, int num, String[] del_idx) {
        return Server.recordings(bufnumber, aiaccID, gwId, del_response, num, del_idx);
    }

    @Implementation
    protected short viewing_rec_dt_req(String[] bufnumber, String aiaccID, String gwId, String sncHR, String rcvHR, String rec_id) {
        return Server.view(bufnumber, aiaccID, gwId, rec_id);
    }

    @Implementation
    protected short monitor_req(String bufnumber, String aiaccID, String gwId, int dev_type, int media_qty, String src, String dest, int monitor_time, int mute_time, String sncHR, String rcvHR) {
        return Server.monitor(bufnumber, dest);
    }

    @Implementation
    protected short sp_register_req(String bufnumber, String header, String id, String gwId, int type, String version) {
        return Server.register(bufnumber, header, id, gwId, type, version);
    }

    @Implementation
    protected short get_room_sp_list_req(String bufnumber, String header, String id) {
        return Server.roomList(bufnumber, header, id);
    }
}
