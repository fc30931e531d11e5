/*
 * Locks phones to portrait in onCreate unless the subclass allows landscape; tablets keep the
 * system orientation.
 */
package jp.co.ixtevan.util;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.ixtevan.ixgsystem.MyApplication;

/**
 * 画面の向きを管理するActivityの基底クラス
 * スマートフォンは縦画面に固定する。タブレット、および isLandscapeForced() が true を返す画面
 * （通話画面）は回転できる。
 */
public abstract class BaseOrientationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the request is in place before the subclass sets up its
        // content.
        if (!MyApplication.isTablet() && !isLandscapeForced()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 横画面を許可する場合は true を返す
     */
    protected boolean isLandscapeForced() {
        // Subclasses override this to return true.
        return false;
    }
}
