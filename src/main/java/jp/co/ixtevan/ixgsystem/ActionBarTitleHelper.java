package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

/**
 * アクションバーのタイトル制御クラス
 */
public class ActionBarTitleHelper {
    /**
     * 親のアクティビティを保持
     */
    private Context  context;
    /**
     * タイトルバーTextView
     */
    private TextView titleView;

    /**
     * Custome_ACtionBarの設定
     *
     * @param _context
     *            親のContext
     * @param actionBar
     *            アクションバー
     * @param msg
     *            アクションバータイトル文字列
     * @param showHomeAsUp
     *            追加の表示設定を行う場合はtrue
     */
    void setupActionBar(final Context _context,
                        ActionBar actionBar,
                        String msg,
                        boolean showHomeAsUp) {
        // タイトルバーの設定
        this.context = _context;
        // カスタムViewの実装
        actionBar.setDisplayShowCustomEnabled(true);
        // setupActionBar must run before setTitleText, because titleView and context are assigned
        // only here and setTitleText dereferences both.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM);
        // The extra setting is applied only when showHomeAsUp is true. A false value leaves the bar
        // as it was.
        if (showHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // カスタムViewの生成
        View customView = LayoutInflater.from(context).inflate(
                R.layout.customactionbar, null);

        // タイトルの設定
        titleView = customView.findViewById(R.id.actionbar_title);
        // Formalタイトルの設定
        setTitleText(msg);

        // カスタムViewの設定
        actionBar.setCustomView(customView);
    }

    /**
     * アクションバータイトルの設定
     *
     * @param title
     *            アクションバータイトル文字列
     */
    void setTitleText(String title) {
        // フォントタイプを設定
        titleView.setTypeface(TypefaceCache.getInstance().getTypeface(context));
        // タイトルバータイトルを設定
        titleView.setText(title);
    }

}
