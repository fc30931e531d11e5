/*
 * Registration screen that scans a QR code from the camera preview and uses its text as the room
 * code. The camera is held only between onResume and onPause, and the preview starts once both the
 * camera is open and the surface exists, whichever comes second. The first code read stops
 * scanning, saves the room code and sends a room device list request behind a 10-second spinner.
 * The reply comes through the library callback and is moved to the UI thread. It leads to
 * DeviceManagementActivity, a resend after a server address is stored, or an error dialog whose OK
 * button closes the screen or returns to the start of registration.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibRoomSPListGetPrm;
import jp.co.ixtevan.aiacclibjni.DeviceManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

/**
 * QRコード読取り画面.
 * カメラのプレビュー(NV21)から登録用QRコードを読み取り、部屋コードを保存して部屋の機器リストを要求する。
 * 応答が得られたら機器管理画面(DeviceManagementActivity)へ遷移する。
 */
public class QRCodeReaderActivity extends BaseOrientationActivity
        implements AlertDialogFragment.DialogActionListener,
        DeviceManager.RoomSPListCallback,
        Camera.PreviewCallback,
        SurfaceHolder.Callback {

    // ログ出力用
    private final String logTag = QRCodeReaderActivity.class.getSimpleName();

    /**
     * Matched in onRequestPermissionsResult to pick out this screen's camera request.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Null whenever the camera is not held; openCamera and releaseCamera both rely on this.
     */
    private Camera camera = null;
    /**
     * Read when the camera opens and used to wrap each NV21 frame buffer.
     */
    private Camera.Size previewSize = null;
    /**
     * Set only between surfaceCreated and surfaceDestroyed; startPreview waits for it.
     */
    private SurfaceHolder surfaceHolder = null;
    /**
     * One reader is reused for every frame and reset after each decode attempt.
     */
    private QRCodeReader reader = new QRCodeReader();
    /**
     * コードを1つ読み取った後はフレームを無視する.
     */
    private boolean scanning = true;
    /**
     * Kept in a field so that a resend after the server address is stored uses the same code.
     */
    private String roomCode = "";

    // スピナー
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcodereader);

        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(this, R.string.title_registration), true);

        SurfaceView preview = (SurfaceView) findViewById(R.id.qrPreview);
        // The surface callbacks set surfaceHolder and start the preview if the camera is already
        // open.
        preview.getHolder().addCallback(this);

        // カメラ権限が無ければ要求する。結果はonRequestPermissionsResultで受け取る。
        if (!hasCameraPermission()) {
            // While permission is missing, onResume skips the camera; a grant opens it from
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on every pause; onResume opens it again, but only while no code has been read
        // yet.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // カメラが使えないので登録開始画面に戻る
                Logger.logVerbose(logTag, "onRequestPermissionsResult() camera permission denied.");
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * カメラを開き、プレビューフレームの受信を開始する.
     */
    private void openCamera() {
        // No reopen while a camera is held, or after a code was read, so coming back from a dialog
        // does not restart scanning.
        if (camera != null || !scanning) {
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera cannot be opened; both cases end in finish() below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.logWarning(logTag, "openCamera() failed.", e);
        }
        if (camera == null) {
            finish();
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        // 縦画面のプレビュー向き
        camera.setDisplayOrientation(90);
        // The frame callback is set before the preview starts so that no frame is missed.
        camera.setPreviewCallback(this);
        // Does nothing if the surface is not ready yet; surfaceCreated calls it again later.
        startPreview();
    }

    /**
     * プレビュー面が用意できていればプレビューを開始する.
     */
    private void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.logWarning(logTag, "startPreview() failed.", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stop and release so that no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops and the camera is kept; surfaceCreated restarts it on the new
        // holder.
        surfaceHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * NV21のプレビューフレームを輝度面(Y)でQRコードとして読む。
     * コードが無いフレームは読み飛ばし、読めないコードは「コード不一致」とする。
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames still queued after a code was read are ignored.
        if (!scanning || data == null) {
            return;
        }
        // In NV21 the first width*height bytes are the Y plane, which is all that is read here,
        // without cropping or mirroring: a 640x480 preview uses the first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            Result result = reader.decode(bitmap);
            // Cleared before onCodeRead so that any later frame returns early instead of sending a
            // second request.
            scanning = false;
            onCodeRead(result.getText());
        } catch (NotFoundException e) {
            // このフレームにはコードが無い
        } catch (ChecksumException | FormatException e) {
            // A code that is found but cannot be decoded also ends scanning and leads to the
            // mismatch dialog, not to a retry.
            scanning = false;
            Logger.logVerbose(logTag, "onPreviewFrame() unreadable code: " + e);
            showCodeNotMatchDialog();
        } finally {
            // Runs after every attempt, whether it succeeded or failed, so no state carries over
            // to the next frame.
            reader.reset();
        }
    }

    /**
     * 読み取った部屋コードを保存し、部屋の機器リストを要求する.
     */
    private void onCodeRead(String code) {
        // Only the length is logged, not the code itself.
        Logger.logVerbose(logTag, "onCodeRead() length = " + code.length());
        if (camera != null) {
            // Frames stop coming here, but the preview itself runs until onPause releases the
            // camera.
            camera.setPreviewCallback(null);
        }
        roomCode = code;
        // Saved before the request, so the stored code is kept even if the request then fails.
        AppPrefs.getInstance().setValue2("room_code", roomCode);
        requestRoomDevices();
    }

    /**
     * 部屋の機器リストリクエスト送信
     */
    private void requestRoomDevices() {
        // If no reply arrives within 10000 ms, the spinner closes and a communication error with
        // reply code 50 is shown.
        spinner.startSpinner(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(logTag, "spinner timeout.");
                stopSpinner();
                showCommError(71015, 50);
            }
        }, 10000);

        // This screen is set as the receiver before the request is sent so that the reply reaches
        // it.
        DeviceManager.getInstance().roomSPListCallback = QRCodeReaderActivity.this;
        AiaccLibRoomSPListGetPrm prm = new AiaccLibRoomSPListGetPrm();
        prm.setkRoomCode(roomCode);
        DeviceManager.getInstance().requestRoomSPList(prm);
    }

    private void stopSpinner() {
        spinner.dismissSpinner(getSupportFragmentManager());
    }

    /*******************
     * RoomSPListCallback
     ********************/
    @Override
    public void rcvRoomSPListData(final AiaccLibRoomSPListGetPrm roomList) {
        // The callback is not assumed to be on the main thread, so the dialogs and navigation are
        // posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSpinner();
                // 結果の扱いは機器管理画面(DeviceManagementActivity.rcvRoomSPListData)と同じ
                switch (roomList.getUsRsltCd()) {
                    case 200:
                    case 402:
                    case 405:
                    case 429:
                        // An empty property ID means the reply carries a server root CA and URL
                        // instead of devices; these are stored and the request is sent again with
                        // a new spinner.
                        if (roomList.getkPropId().equals("")) {
                            AppPrefs.getInstance().setValue2("root_ca", roomList.getkSrvRootCA());
                            SoundResources.ServerUrls.setBaseUrl(roomList.getkSrvURL());
                            requestRoomDevices();       // もう一度リクエスト送信
                        } else if (roomList.getPkSPInfoS().size() == 0) {
                            showRestartDialog("ROOM_DEVICE_EMPTY", R.string.title_room_device_empty, R.string.msg_room_device_empty);
                        } else {
                            // 機器管理画面へ遷移
                            Intent intent = new Intent(getApplicationContext(), DeviceManagementActivity.class);
                            // Tells the device management screen it was reached from this scan;
                            // the whole reply travels as an extra.
                            intent.putExtra("isFromQR", true);
                            intent.putExtra(AiaccLibRoomSPListGetPrm.class.getSimpleName(), roomList);
                            startActivity(intent);
                            // Finished so that Back does not return to the scanner.
                            finish();
                        }
                        break;
                    case 410:
                        // 部屋コードが一致しない場合
                        showCodeNotMatchDialog();
                        break;
                    default:
                        // Any other result code is shown as a communication error together with
                        // that code.
                        showCommError(71015, roomList.getUsRsltCd());
                        break;
                }
            }
        });
    }

    @Override
    public void errRoomSPListReq(final int repCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSpinner();
                // Request errors use their own error number and the library's reply code.
                showCommError(70015, repCode);
            }
        });
    }

    /**
     * コードが一致しないエラーを表示
     */
    private void showCodeNotMatchDialog() {
        showRestartDialog("CODE_NOT_MATCH", R.string.title_code_not_match, R.string.msg_code_not_match);
    }

    /**
     * OKで登録のはじめに戻るエラーダイアログを表示
     */
    private void showRestartDialog(String dialogTag, int titleId, int messageId) {
        Context context = MyApplication.getInstance().getApplicationContext();
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(context, titleId);
        args.message = LocaleHelper.getLocalizedString(context, messageId);
        args.okLabel = LocaleHelper.getLocalizedString(context, R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;
        // The tag given here comes back in onPositiveClick and selects what OK does.
        AlertDialogFragment.newInstance(args).show(getSupportFragmentManager(), dialogTag);
    }

    /**
     * 通信エラーを表示(機器管理画面と同じ部屋機器リスト要求のエラー番号)
     */
    private void showCommError(int errCode, int repCode) {
        Context context = MyApplication.getInstance().getApplicationContext();
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(context, R.string.title_communication_error);
        args.message = LocaleHelper.getLocalizedString(context, R.string.msg_communication_error);
        // showCommError(71015, 50) adds the line "(Error: 1501-71015(50))".
        args.message += "\n(Error: 1501-" + errCode + "(" + repCode + "))";
        args.okLabel = LocaleHelper.getLocalizedString(context, R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;
        args.showFaq = true;
        AlertDialogFragment.newInstance(args).show(getSupportFragmentManager(), "COMM_ERROR");
    }

    @Override
    public void onPositiveClick(String dialogTag) {
        switch (dialogTag) {
            case "COMM_ERROR":
                // 画面を閉じる
                finish();
                break;
            case "CODE_NOT_MATCH":
            case "ROOM_DEVICE_EMPTY":
                // [登録のはじめから登録する]画面に遷移
                AppPrefs.getInstance().clearAccount();
                MyApplication.setDebugMode(false);
                Intent intent = new Intent(getApplicationContext(), StartRegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * The dialogs here have only an OK button, so nothing is done here.
     */
    @Override
    public void onNegativeClick(String dialogTag) {

    }
}
