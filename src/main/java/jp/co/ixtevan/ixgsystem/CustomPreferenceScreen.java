/*
 * A plain preference row that uses the shared typeface for its title and summary and ignores
 * further taps for 500 ms after each click.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceScreen extends Preference {
    private TextView summaryView;

    public CustomPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceScreen(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // title
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getDimension(R.dimen.pref_title_fontsize));
        title.setSingleLine(false);
        // summary
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getDimension(R.dimen.pref_summary_fontsize));
    }

    /**
     * Name: onClick
     * Description: スクリーンをタップしたら500ミリ秒クリック不可に
     *
     */
    @Override
    protected void onClick() {
        // disable
        setSelectable(false);
        // Selection is turned off before super.onClick, so a second tap arriving while the click
        // is handled is ignored.
        super.onClick();
        final CustomPreferenceScreen screen = this;
        // Selection is restored 500 ms later through a Handler on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                screen.setSelectable(true);
            }
        }, 500L);
    }
}
