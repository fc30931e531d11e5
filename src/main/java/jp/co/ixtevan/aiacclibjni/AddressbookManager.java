/*
 * Keeps the address book both in memory and in indexAddress.json, and reads the file lazily
 * whenever the in-memory list is empty. requestSynchronousAddressBookUpdateOrTimeout installs a
 * callback and a 10-second give-up timer, then calls requestAddressBook to send the native request
 * on a new thread. A reply passed to setAddressBook reaches that callback; on result code 200,
 * createAddressBookFile sorts the entries by terminal number, writes them as JSON and swaps the
 * list. The caller waits on the returned semaphore, which the callback or the timer releases. The
 * callback and timer fields are shared, so setCallback must run before any reply or error is
 * delivered.
 */
package jp.co.ixtevan.aiacclibjni;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookPrm;
import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.Logger;

/**
 * アドレス帳を管理するクラス
 *
 * アドレス帳のリクエストを受けて最新のアドレス帳を返す機能や最新のアドレス帳をファイルに書き込むクラス
 */
public class AddressbookManager {
    private final static String TAG = "AddressbookManager";

    /**
     * Replaced whole, never changed in place, so a reader holding the list sees it complete.
     */
    private volatile List<AddressbookItem> addressBookList = new ArrayList<>();

    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    private static AddressbookManager ourInstance = null;

    private AddressbookManager() { }

    private File getAddressBookJsonFile() {
        return FileHelper.getInstance().getFile("indexAddress.json");
    }

    public static AddressbookManager getInstance() {
        if (ourInstance == null)
            ourInstance = new AddressbookManager();

        return ourInstance;
    }

    /**
     * Replaces the list with the parsed file contents; if the file does not exist, the current
     * list stays as it is.
     */
    private synchronized void loadAddressBookFile() {
        File file = getAddressBookJsonFile();
        if(file.exists()) {
            String readData = FileHelper.getInstance().readText(file);
            Logger.logVerbose(TAG,"loadAddressBookFile(), readData.toString()=" + readData);
            Type typeOfObjectsListNew = new TypeToken<List<AddressbookItem>>(){}.getType();
            addressBookList = new Gson().fromJson(readData, typeOfObjectsListNew);
        }
    }

    /**
     * Builds getNum() items, sorts them, writes the file, and only then publishes the new list.
     */
    public synchronized void createAddressBookFile(AiaccLibAddBookPrm addBookPrm) {
        Logger.logVerbose(TAG,"createAddressBookFile()    ---- START");
        int ccuNum = addBookPrm.getNum();

        List<AddressbookItem> list = new ArrayList<>();
        for (int i = 0; i < ccuNum; i++) {
            list.add(AddressbookItem.createAddressbookItem(addBookPrm, i));
        }
        // sort
        Collections.sort(list, new Comparator<AddressbookItem>(){
            @Override
            public int compare(AddressbookItem item1, AddressbookItem item2){
                int ret = 0;

                // Compares numerically when both numbers parse, so "9" comes before "10", whereas
                // string order would put "10" first.
                try {
                    int termNo1 = Integer.valueOf(item1.getTermNo());
                    int termNo2 = Integer.valueOf(item2.getTermNo());
                    ret = termNo1 - termNo2;
                } catch (NumberFormatException e) {
                    // termNo is not decimal format
                    return item1.getTermNo().compareTo(item2.getTermNo());
                }

                return ret;
            }
        });

        // to json
        Gson gson = new Gson();
        String json = gson.toJson(list);
        Logger.logNotice(TAG, "createAddressBookFile() json=" + json);

        // write
        FileHelper.getInstance().writeFile(getAddressBookJsonFile().getPath(), json.getBytes(StandardCharsets.UTF_8),false);
        // Assigned after the write, so the published list matches what is on disk.
        addressBookList = list;

        Logger.logVerbose(TAG,"createAddressBookFile()    ---- END");
    }

    public List<AddressbookItem> getAddressBookList() {
        // Only an empty list triggers a file read, so an empty address book rereads the file on
        // every call.
        if(addressBookList.isEmpty()) {
            loadAddressBookFile();
        }
        return addressBookList;
    }

    /**
     * Linear search that returns the first entry whose terminal number matches, or null if none
     * does.
     */
    public AddressbookItem getAddressbookItem(String termNo) {
        Logger.logVerbose(TAG,"getAddressbookItem() termNo = " + termNo);
        AddressbookItem ret = null;

        if(addressBookList.isEmpty()) {
            loadAddressBookFile();
        }
        List<AddressbookItem> list = addressBookList;

        for(int i = 0; i < list.size(); i++) {
            if(termNo.equals(list.get(i).getTermNo())) {
                ret = list.get(i);
                break;
            }
        }
        return ret;
    }

    /**
     * Returns 0 for a null terminal number or for one that is not in the list.
     */
    public int getUnlockFromTermNo(String termNo) {
        if (termNo == null) {
            return 0;
        }

        AddressbookItem addressbookItem = getAddressbookItem(termNo);
        return addressbookItem != null ? addressbookItem.getUnlock() : 0;
    }

    /**
     * On a nonzero return the error callback runs on this new thread; on zero nothing is reported
     * here, and didSetAddressBook runs only when setAddressBook is called.
     */
    public void requestAddressBook() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AiaccLibAddBookInfoGetPrm pmt = new AiaccLibAddBookInfoGetPrm();

                pmt.log(TAG);

                AiacclibModule aiacclibModule = AiacclibModule.getInstance();

                short rt = aiacclibModule.wrap_get_addbook_info_req(pmt);
                if (rt != 0) {
                    Logger.logVerbose(TAG, "requestAddressBook() get_addbook_info_req() false ret = " + rt);
                    mCallback.errGetAddressBook(rt);
                }
            }
        }).start();
    }

    /**
     * The most recent give-up timer; both callbacks cancel whichever timer this field holds at
     * that moment.
     */
    Timer timer;

    /**
     * Replaces any earlier callback and timer, starts the request, and returns a semaphore with no
     * permits for the caller to acquire.
     */
    public Semaphore requestSynchronousAddressBookUpdateOrTimeout() {
        Logger.logVerbose(TAG, "Updating address book in background");

        final Semaphore semaphore = new Semaphore(0);
        AddressbookManager.this.setCallback(new AddressbookManager.Callback() {

            @Override
            public void didSetAddressBook(AiaccLibAddBookInfoGetPrm pmt) {
                Logger.logVerbose(TAG, "didSetAddressBook() result = " + pmt.getnRsltCd());
                // Cancelling first keeps the timeout from firing after the reply has been handled.
                timer.cancel();
                // 200: OK
                if (pmt.getnRsltCd() == 200) {
                    // Any other result code leaves both the file and the list unchanged, but the
                    // waiter is still released.
                    AddressbookManager.this.createAddressBookFile(pmt.getkAddrBook());
                }
                semaphore.release();
            }

            @Override
            public void errGetAddressBook(int result) {
                Logger.logVerbose(TAG, "errGetAddressBook() result = " + result);
                timer.cancel();
                semaphore.release();
            }
        });

        // timer to release semaphore if it hasn't done already
        final Timer giveUpTimer = new Timer();
        // Stored before scheduling so the callbacks can cancel this timer.
        timer = giveUpTimer;
        int secondsUntilGiveup = 10; // 10sec
        // Delay is 10 * 1000 = 10000 ms. The timer ends its own thread when it fires.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                giveUpTimer.cancel();
                // Wakes the waiter even when no reply ever arrives.
                semaphore.release();
                Logger.logVerbose(TAG, "Address book update has timed out");
            }
        }, secondsUntilGiveup * 1000);

        // call request
        requestAddressBook();

        // The request is already running, so the reply can release the semaphore before the caller
        // starts waiting; the permit is kept until then.
        return semaphore;
    }

    public void setAddressBook(AiaccLibAddBookInfoGetPrm pmt) {
        pmt.log(TAG);
        // Hands the reply to whichever callback was set last.
        mCallback.didSetAddressBook(pmt);
    }

    /**
     * Single listener, replaced by each setCallback call.
     */
    private Callback mCallback;

    public interface Callback {
        void didSetAddressBook(final AiaccLibAddBookInfoGetPrm pmt);

        void errGetAddressBook(int result);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

}
