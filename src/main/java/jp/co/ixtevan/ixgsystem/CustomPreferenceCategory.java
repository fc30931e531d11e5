/*
 * A preference category whose title uses the shared typeface and the pref_category_fontsize
 * dimension.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // super.onBindView must run first so the title view has been bound before its font and
        // size are changed.
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getDimension(R.dimen.pref_category_fontsize));
    }
}
