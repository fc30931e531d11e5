/*
 * Keeps two lists of PlaylistItem, recordings and call history, stored as JSON files through
 * FileHelper and Gson. Each write is copied to a backup file, and that backup is restored when the
 * main file is missing. Readers reload from the file before filtering by call kind, and they
 * return new lists. Writers keep history at 20 entries and recordings at 100, newest first; for
 * recordings this works by evicting the oldest unprotected entry and deleting its media through
 * RecordingController. A lock object guards history loading, history saving and every file write.
 */
package jp.co.ixtevan.ixgsystem;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import call.incoming.IncomingCall;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import jp.co.ixtevan.util.FileHelper;
import jp.co.ixtevan.util.Logger;

public class RecordingRepository {

    private static final String TAG = RecordingRepository.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call.
     */
    private static RecordingRepository instance;
    /**
     * Cached recordings, newest first. loadRecList replaces the whole list, so a list obtained
     * earlier no longer tracks the cache.
     */
    private LinkedList<PlaylistItem> recordList = new LinkedList<>();

    private LinkedList<PlaylistItem> historyList = new LinkedList<>();
    private final Object lock = new Object();

    /**
     * The backup has the same file name as the main file but is taken from getInternalFile, while
     * the main files come from getFile.
     */
    private File backupFileFor(String fileName) {
        return FileHelper.getInstance().getInternalFile(fileName);
    }

    private File historyFile() {
        return FileHelper.getInstance().getFile("indexHistory.json");
    }

    private File recordIndexFile() {
        return FileHelper.getInstance().getFile("index.json");
    }

    public static RecordingRepository getInstance() {
        if (null == instance) instance = new RecordingRepository();
        return instance;
    }

    private boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only mounted storage also counts, because loading only has to read.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private boolean restoreBackupFile(File indexFile) {
        Logger.logVerbose(TAG, "loadBackupJosnFile() indexFile.getName() = " + indexFile.getName());

        File backup = backupFileFor(indexFile.getName());
        // Copies the backup over the missing main file. Success is whatever copyFile reports.
        return FileHelper.getInstance().copyFile(backup, indexFile);
    }

    /**
     * historyList is set to null, under the lock, when storage is neither mounted nor mounted
     * read-only; callers must handle that. If the file is missing and the backup copy
     * succeeds, the method calls itself to parse the restored file. With no backup either, the
     * list becomes empty.
     */
    private void loadHistoryList() {
        Logger.logVerbose(TAG, "loadHistoryListFile()");

        if (isStorageMounted()) {
            File historyFile = historyFile();
            if (!historyFile.exists()) {
                Logger.logVerbose(TAG, "loadHistoryListFile() file not exists - " + historyFile.getPath());
                if (restoreBackupFile(historyFile())) {
                    // On the recursive call the restored file exists, so it takes the parse
                    // branch.
                    loadHistoryList();
                } else {//バックアップも無かった
                    synchronized (lock) {
                        this.historyList = new LinkedList<>();
                    }
                }
            } else {
                synchronized (lock) {
                    String historyListFileText = FileHelper.getInstance().readText(historyFile);
                    Type listType = new TypeToken<LinkedList<PlaylistItem>>() {
                    }.getType();
                    this.historyList = new Gson().fromJson(historyListFileText, listType);
                }
            }
        } else {
            Logger.logVerbose(TAG, "loadHistoryListFile() isExternalStrorageReadable() is false");
            synchronized (lock) {
                historyList = null;
            }
        }
    }

    /**
     * Loads only when the cache is null. If storage is unavailable the list stays null, and a new
     * empty list is written instead, so the written content is an empty JSON array.
     */
    public void clearHistory() {
        if (null == historyList)
            loadHistoryList();

        if (null == historyList) {
            this.historyList = new LinkedList<>();
        } else {
            historyList.clear();
        }
        writeJsonFile(historyFile(), historyList);
    }

    LinkedList<PlaylistItem> getHistoryList() {
        LinkedList<PlaylistItem> ret = new LinkedList<>();
        // Reloads from disk on every call and returns a new list holding the same item objects.
        // The result is null when storage is not mounted.
        loadHistoryList();
        if (null == historyList) return null;

        for (int i = 0; i < historyList.size(); i++) {
            ret.add(historyList.get(i));
        }
        return ret;
    }

    LinkedList<PlaylistItem> getMonitorRecords() {
        LinkedList<PlaylistItem> ret = new LinkedList<>();
        // Refreshes the cache, then copies the MONITOR entries in order. getIncomingRecords and
        // getTalkingRecords follow the same pattern for INCOMING and TALKING.
        loadRecList();
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).getCallKind().equals(PlaylistItem.CallType.MONITOR)) {
                ret.add(recordList.get(i));
            }
        }
        return ret;
    }

    LinkedList<PlaylistItem> getIncomingRecords() {
        LinkedList<PlaylistItem> ret = new LinkedList<>();
        loadRecList();
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).getCallKind().equals(PlaylistItem.CallType.INCOMING)) {
                ret.add(recordList.get(i));
            }
        }
        return ret;
    }

    LinkedList<PlaylistItem> loadRecList() {
        Logger.logVerbose(TAG, "loadRecListFile()");

        // Reset first, so when storage is unavailable, or when both the file and the backup are
        // missing, the result is an empty list.
        recordList = new LinkedList<>();

        if (isStorageMounted()) {
            File recFile = recordIndexFile();

            if (!recFile.exists()) {
                Logger.logVerbose(TAG, "loadRecListFile() file not exists - " + recFile.getPath());
                if (restoreBackupFile(recordIndexFile())) {//バックアップフォルダに存在した
                    // The restored file is parsed by the recursive call, and its result is stored
                    // back as the cache.
                    recordList = loadRecList();
                }
            } else {
                String JsonRecFileText = FileHelper.getInstance().readText(recFile);
                Type listType = new TypeToken<LinkedList<PlaylistItem>>() {
                }.getType();
                recordList = new Gson().fromJson(JsonRecFileText, listType);
            }
        } else {
            Logger.logVerbose(TAG, "loadRecListFile() isExternalStrorageReadable() is false");
        }
        return recordList;
    }

    LinkedList<PlaylistItem> getTalkingRecords() {
        LinkedList<PlaylistItem> ret = new LinkedList<>();
        loadRecList();
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).getCallKind().equals(PlaylistItem.CallType.TALKING)) {
                ret.add(recordList.get(i));
            }
        }
        return ret;
    }

    LinkedList<PlaylistItem> getUnansweredHistory() {
        LinkedList<PlaylistItem> ret = new LinkedList<>();
        loadHistoryList();
        // Returns null rather than an empty list when storage is not mounted. Objects.equals also
        // accepts a null call kind.
        if (null == historyList) return null;

        for (int i = 0; i < historyList.size(); i++) {
            if (Objects.equals(historyList.get(i).getCallKind(), PlaylistItem.CallType.HIST_UNANSWERED))
                ret.add(historyList.get(i));
        }
        return ret;
    }

    public void saveIncomingHistory(IncomingCall obj) {
        String dsp = obj.getRemoteNumber();
        String cid = obj.getCid();
        Logger.logVerbose(TAG, "saveIncomingHistory() dsp = " + dsp + ", cid = " + cid);

        // Reloads only when the cache is null or empty.
        if (null == historyList || historyList.isEmpty())
            loadHistoryList();

        synchronized (lock) {
            if (null == historyList) {
                this.historyList = new LinkedList<>();
            }

            // Drops entries from the tail until fewer than 20 remain, then puts the new entry at
            // the front. Example: 20 entries become 19, then 20 again with the new one first.
            while (historyList.size() >= 20) {
                Logger.logVerbose(TAG, "saveIncomingHistory() mHistListItems.size() = " + historyList.size());
                historyList.remove(historyList.size() - 1);
            }

            //履歴の先頭に挿入する.
            historyList.add(0, new PlaylistItem(dsp, cid));
            writeJsonFile(historyFile(), historyList);
        }
    }

    void addRecord(PlaylistItem item) {
        // Loads only when the cache is empty.
        if (recordList.isEmpty()) {
            loadRecList();
        }

        // At 100 entries or more, it deletes the media of the last unprotected entry, which is the
        // oldest because new ones go to the front, and removes that entry. This repeats until
        // fewer than 100 remain or no unprotected entry is left. The new item is then added at the
        // front regardless. Example: 100 entries that are all protected become 101.
        while (recordList.size() >= 100) {
            Logger.logVerbose(TAG, "addRecordJsonFileFromListItem() mRecListItems.size() = " + recordList.size());
            boolean erased = false;
            for (int i = recordList.size() - 1; i >= 0; i--) {
                PlaylistItem removeItem = recordList.get(i);
                if (!removeItem.isProtected()) {
                    RecordingController.getInstance().deleteRecordingFile(removeItem);
                    recordList.remove(removeItem);
                    erased = true;
                    break;//削除した
                }
            }
            if (!erased) break;
        }
        Logger.logVerbose(TAG, "addRecordJsonFileFromListItem(): " + item.getVideoFileName() + " " + item.getAudioFileName());
        recordList.add(0, item);
        writeJsonFile(recordIndexFile(), recordList);
    }

    /**
     * Serializes and writes under the lock, then copies the written file to its backup, so the
     * backup follows every write.
     */
    private void writeJsonFile(File jsonFile, LinkedList<PlaylistItem> list) {
        synchronized (lock) {
            String file_content = new Gson().toJson(list);
            Logger.logNotice(RecordingRepository.TAG, "writeJSONFile() json=" + file_content);
            FileHelper.getInstance().writeFile(jsonFile.getPath(), file_content.getBytes(StandardCharsets.UTF_8), false);
            writeBackupFile(jsonFile);
        }
    }

    private void writeBackupFile(File source) {
        Logger.logVerbose(TAG, "saveBackupJsonFile() indexFile.getName() = " + source.getName());

        File backup = backupFileFor(source.getName());
        FileHelper.getInstance().copyFile(source, backup);
    }

    /**
     * Answers the question behind addRecord's eviction loop. It gives true below 100 entries, or
     * at 100 or more when some unprotected entry can be evicted, and false when all are protected.
     */
    boolean hasRoom() {
        if (recordList.isEmpty()) loadRecList();

        if (recordList.size() >= 100) {
            //プロテクトされていないレコードが存在するか否かに応じて呼び出し元に返す.
            for (int i = recordList.size() - 1; i >= 0; i--) {
                PlaylistItem removeItem = recordList.get(i);
                if (!removeItem.isProtected()) {
                    return true;//削除できる
                }
            }
            return false;//削除できない
        }
        return true;//インデックスが100未満-録画出来る.
    }

    /**
     * Checks the media files of each cached entry without reloading the list. A missing file has
     * its name blanked, and an entry with both names blank is removed. The index file is written
     * only if something changed.
     */
    void synchronizeRecList() {
        ListIterator<PlaylistItem> iter = recordList.listIterator();
        boolean modified = false;
        //有効性を調べる
        while (iter.hasNext()) {
            PlaylistItem rItem = iter.next();
            if (!FileHelper.getInstance().fileExists(rItem.getVideoFileName())) {
                rItem.setVideoFileName("");
                iter.set(rItem);
                modified = true;
            }

            if (!FileHelper.getInstance().fileExists(rItem.getAudioFileName())) {
                rItem.setAudioFileName("");
                iter.set(rItem);
                modified = true;
            }

            if (rItem.getAudioFileName().isEmpty() && rItem.getVideoFileName().isEmpty()) {
                iter.remove();
                modified = true;
            }
        }

        //変化していればjsonを更新する.
        if (modified) {
            Logger.logVerbose(TAG, "synchronizeRecListAVFile() update JSONfile.");
            setRecList(recordList);//変化があったら録画リストを更新する
        }
    }

    /**
     * Marks the first history entry whose device address equals targetCid as HIST_INCOMING and
     * writes the file. Nothing happens when history is not loaded (null) or no entry matches.
     */
    public void updateHistoryRecKind(String targetCid) {
        Logger.logVerbose(TAG, "updateHistoryRecKind()");
        setKindByCid(PlaylistItem.CallType.HIST_INCOMING.getCode(), targetCid);
    }

    private void setKindByCid(int callKind, String targetCid) {
        if (null != historyList) {
            for (int i = 0; i < historyList.size(); i++) {
                String historyCid = historyList.get(i).getDeviceAddress();
                if (targetCid.equals(historyCid)) {
                    historyList.get(i).setCallType(callKind);

                    writeJsonFile(historyFile(), historyList);
                    return;
                }
            }
        }
    }

    /**
     * The cast requires a LinkedList. The given list becomes the cache itself, not a copy, and is
     * written to the index file and its backup.
     */
    void setRecList(List<PlaylistItem> list) {
        recordList = (LinkedList<PlaylistItem>) list;
        writeJsonFile(recordIndexFile(), recordList);
    }
}
