/*
 * Resolves names to files under one app data folder and wraps common file operations, reporting
 * failure through return values or a callback instead of exceptions. getDirectory picks the
 * app-specific external folder and falls back to internal storage. getFile, fileExists, deleteFile
 * and getAvailableSpace all go through it, while getInternalFile always uses internal storage. The
 * single lazily created instance holds no state.
 */
package jp.co.ixtevan.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jp.co.ixtevan.ixgsystem.MyApplication;

/**
 * ファイル操作
 * 録画ファイルとインデックス(json)はアプリ専用の外部ストレージ、そのバックアップは内部ストレージに置く。
 */
public class FileHelper {
    private static final String TAG = FileHelper.class.getSimpleName();

    private static FileHelper instance;

    /** 書き込み失敗の通知 */
    public interface FileWriteCallback {
        void onWriteFailed();
    }

    private FileHelper() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FileHelper getInstance() {
        if (instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }

    /**
     * 録画・データ用フォルダ（外部ストレージが使えない場合は内部ストレージ）
     */
    private File getDirectory() {
        Context context = MyApplication.getInstance();
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The mkdirs result is not checked; a folder that cannot be created shows up later as
        // failed file operations.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 録画・データ用フォルダのファイル
     */
    public File getFile(String name) {
        // 録画一覧はフルパスを渡す
        File file = new File(name);
        // For example, "/data/x/rec.mp4" is used as is, while "index.json" becomes index.json
        // inside the data folder.
        return file.isAbsolute() ? file : new File(getDirectory(), name);
    }

    /**
     * 内部ストレージのファイル（バックアップ用）
     */
    public File getInternalFile(String name) {
        return new File(MyApplication.getInstance().getFilesDir(), name);
    }

    /**
     * ファイルをコピーする。コピー元がない場合と失敗した場合は false。
     */
    public boolean copyFile(File src, File dst) {
        if (!src.isFile()) {
            return false;
        }
        // FileOutputStream overwrites dst from the start, and both streams are closed even when
        // copying fails; a partly written dst can remain.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "copyFile() failed " + src + " -> " + dst, e);
            return false;
        }
    }

    /**
     * ファイルの内容を文字列(UTF-8)で返す。読めない場合は空文字。
     */
    public String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The whole file is read into memory.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logError(TAG, "readText() failed " + file, e);
            // A missing file also lands here, so an empty file and an unreadable one both give "".
            return "";
        }
    }

    /**
     * データを書き込む。append=true の場合は追記する。
     */
    public boolean writeFile(String path, byte[] data, boolean append) {
        // The path goes straight to FileOutputStream and is not resolved through getFile; with
        // append false, the file is truncated first.
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "writeFile() failed " + path, e);
            return false;
        }
    }

    /**
     * データを書き込み、失敗した場合は callback に通知する
     */
    public void writeFileWithCallback(String path, byte[] data, boolean append, FileWriteCallback callback) {
        // The callback runs on the calling thread and only on failure; a null callback is allowed.
        if (!writeFile(path, data, append) && callback != null) {
            callback.onWriteFailed();
        }
    }

    /**
     * 録画・データ用フォルダにファイルがあるか。空のファイル名は false。
     */
    public boolean fileExists(String name) {
        // Directories give false because isFile is checked.
        return name != null && !name.isEmpty() && getFile(name).isFile();
    }

    /**
     * 録画・データ用フォルダのファイルを削除する
     */
    public void deleteFile(String name) {
        // Missing files are skipped silently; only a failed delete of an existing file is logged.
        if (fileExists(name) && !getFile(name).delete()) {
            Logger.logVerbose(TAG, "deleteFile() failed " + name);
        }
    }

    /**
     * 録画・データ用フォルダの空き容量(バイト)
     */
    public long getAvailableSpace() {
        // Resolves the folder first, so this call may create it.
        return getDirectory().getUsableSpace();
    }
}
