/*
 * Issues device requests to the native module, each on its own new thread, and hands the results
 * back through per-feature callbacks. The requests cover the room SP list, SP registration and
 * terminal name change. When a send fails, the worker thread calls the matching err method with
 * the return code. When it succeeds, the reply arrives later through the rcv methods. The room
 * list and registration callbacks are shared fields that stay set until replaced. The name change
 * instead takes its callback per call and pairs it with its reply through a blocking queue.
 */
package jp.co.ixtevan.aiacclibjni;

import app.sync.SettingsSync;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.co.ixtevan.aiacclibdef.AiaccLibRoomSPListGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTermNamePrm;
import jp.co.ixtevan.util.Logger;

public class DeviceManager {
    private static final String TAG = DeviceManager.class.getSimpleName();
    private static DeviceManager ourInstance;

    /**
     * Starts empty, so the worker in requestChangeTermName blocks until rcvChangeTermName puts a
     * result. Each result is taken by one worker.
     */
    private BlockingQueue<AiaccLibTermNamePrm> termNameResults = new LinkedBlockingQueue<>();

    public interface RoomSPListCallback {
        void rcvRoomSPListData(AiaccLibRoomSPListGetPrm spListDataPrm);
        void errRoomSPListReq(int retCode);
    }

    /**
     * Public and may be set to null by its owner at any time, so each reader copies it to a local
     * before the null check.
     */
    public RoomSPListCallback roomSPListCallback;

    public interface ChangeTermNameCallback {
        void rcvChangeTermName(AiaccLibTermNamePrm aiaccLibTermNamePrm);
        void errChangeTermNameReq(int retCode);
    }


    public interface SPRegisterCallback {
        void rcvSPRegisterData(AiaccLibSPRegisterPrm spRegisterPrm);
        void errSPRegisterReq(int retCode);
    }

    /**
     * Set through setCallback. Its users do not check for null, so it must be set before
     * requestSpRegister can fail or rcvSpRegisterData is called.
     */
    public SPRegisterCallback spRegisterCallback;

    /**
     * Constructor
     */
    private DeviceManager() {}

    public static DeviceManager getInstance(){
        if (ourInstance == null) {
            ourInstance = new DeviceManager();
        }
        return ourInstance;
    }

    /**
     * A successful send produces no call here; the data later arrives through rcvRoomSPListData.
     */
    public void requestRoomSPList(final AiaccLibRoomSPListGetPrm roomSPListGetPrm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiacclibModule libModule = AiacclibModule.getInstance();
                short ret = libModule.wrap_get_room_sp_list_req(roomSPListGetPrm);
                if(ret != 0){
                    Logger.logVerbose(TAG, "requestSpRegister() wrap_get_room_sp_list_req() ret = "+ret);
                    // The local copy keeps a concurrent reset to null between the check and the
                    // call from throwing.
                    RoomSPListCallback callback = roomSPListCallback;
                    if (callback != null) {
                        callback.errRoomSPListReq(ret);
                    }
                }
            }
        }).start();
    }

    public void requestSpRegister(final AiaccLibSPRegisterPrm spRegisterPrm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiacclibModule libModule = AiacclibModule.getInstance();
                short ret = libModule.wrap_sp_register_req(spRegisterPrm);
                if(ret != 0){
                    Logger.logVerbose(TAG, "requestSpRegister() wrap_sp_register_req() ret = "+ret);
                    // Called on the worker thread, not the caller's thread.
                    spRegisterCallback.errSPRegisterReq(ret);
                }
            }
        }).start();
    }

    /**
     * Both callbacks run on the worker thread. On a successful send, the thread waits for
     * rcvChangeTermName and passes on the value it put. A value put with no waiter lets the next
     * successful request return at once with that earlier value.
     */
    public void requestChangeTermName(final AiaccLibTermNamePrm termNamePrm, final ChangeTermNameCallback changeTermNameCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiacclibModule libModule = AiacclibModule.getInstance();
                short ret = libModule.wrap_change_term_name_req(termNamePrm);
                if(ret != 0){
                    Logger.logVerbose(TAG, "requestChangeTermName() wrap_change_term_name_req() ret = "+ret);

                    changeTermNameCallback.errChangeTermNameReq(ret);
                } else {
                    try {
                        // take blocks with no timeout. If the thread is interrupted while waiting,
                        // the error is reported and neither callback method is called.
                        changeTermNameCallback.rcvChangeTermName(termNameResults.take());
                    } catch (InterruptedException e) {
                        SettingsSync.reportError(e);
                    }
                }
            }
        }).start();
    }

    public void rcvRoomSPListData(AiaccLibRoomSPListGetPrm roomSPListDataPrm) {
        // 画面が閉じて外した後の応答は捨てる
        RoomSPListCallback callback = roomSPListCallback;
        if (callback != null) {
            callback.rcvRoomSPListData(roomSPListDataPrm);
        }
    }

    // Hands the result to one thread waiting in requestChangeTermName().
    public void rcvChangeTermName(AiaccLibTermNamePrm aiaccLibTermNamePrm) {
        // The queue is unbounded, so add never blocks or fails for lack of space.
        termNameResults.add(aiaccLibTermNamePrm);
    }

    public void rcvSpRegisterData(AiaccLibSPRegisterPrm spRegisterPrm) {
        spRegisterCallback.rcvSPRegisterData(spRegisterPrm);
    }

    /**
     * Sets only the SP registration callback; roomSPListCallback is assigned directly.
     */
    public void setCallback(SPRegisterCallback spRegisterCallback) {
        this.spRegisterCallback = spRegisterCallback;
    }
}
