/*
 * A list preference that opens its choices in an AlertDialogFragment, choosing a DialogMode from
 * its key, and styles its title and summary with the shared typeface. The dismiss listener and the
 * last shown dialog are static and shared by every instance: setDismissListener sets the listener,
 * onClick records the dialog, and dismissDialog closes it. Each instance registers itself with
 * DialogContentBuilder and forwards onDismiss to the static listener.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class CustomListPreference extends ListPreference implements DialogContentBuilder.DismissListener {
    /**
     * Static, so the settings screen sets a single listener that serves every instance.
     */
    private static DismissListener dismissListener;
    private TextView summaryView;
    private static AlertDialogFragment dialogFragment;

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor registers the new instance with DialogContentBuilder.
        DialogContentBuilder.setDismissListener(this);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        DialogContentBuilder.setDismissListener(this);
    }

    public CustomListPreference(Context context) {
        super(context);
        DialogContentBuilder.setDismissListener(this);
    }

    private DialogContentBuilder.DialogMode getPreferenceType() {
        // A key not listed here gets the generic SETTING mode.
        switch (this.getKey()) {
            case "ringtone":
                return DialogContentBuilder.DialogMode.RINGTONE;
            case "slider":
                return DialogContentBuilder.DialogMode.SLIDER;
            case "dateformat":
                return DialogContentBuilder.DialogMode.DATEFORMAT;
            case "record":
                return DialogContentBuilder.DialogMode.AUTORECSETTING;
            case "unlock":
                return DialogContentBuilder.DialogMode.UNLOCK;
            case "incoming_reject":
                return DialogContentBuilder.DialogMode.INCOMINGREJECT;
            default:
                return DialogContentBuilder.DialogMode.SETTING;
        }
    }

    static void dismissDialog() {
        // The dialog is closed only while it is attached. The field is null before any click and
        // after setDismissListener(null).
        if(dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismiss();
        }
    }

    static public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
        // 設定画面を離れるとき(null)、最後に表示したダイアログも手放す
        if (listener == null) {
            dialogFragment = null;
        }
    }

    @Override
    public void onDismiss() {
        // Requires setDismissListener to have been given a non-null listener first, otherwise this
        // throws NullPointerException.
        dismissListener.onDismiss();
    }

    interface DismissListener {
        void onDismiss();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // title
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getDimension(R.dimen.pref_title_fontsize));
        // Lets long titles wrap instead of being cut to one line.
        title.setSingleLine(false);
        // summary
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        summaryView.setTypeface(TypefaceCache.getInstance().getTypeface(getContext()));
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, view.getResources().getDimension(R.dimen.pref_summary_fontsize));
    }

    @Override
    protected void onClick() {
        AlertDialogFragment.DialogArgs dialogArgs = new AlertDialogFragment.DialogArgs();
        dialogArgs.title = this.getTitle().toString();
        dialogArgs.items = this.getEntries();
        dialogArgs.okLabel = this.getContext().getString(R.string.btn_ok);
        dialogArgs.cancelLabel = this.getContext().getString(R.string.btn_cancel);
        dialogArgs.options = this.getPreferenceType();
        dialogArgs.prefKey = this.getKey();
        String dlgTag = "LIST_PREF";
        // The record key is shown under the AUTOREC_SETTING tag; every other key uses LIST_PREF.
        if (this.getPreferenceType().equals(DialogContentBuilder.DialogMode.AUTORECSETTING)) {
            dlgTag = "AUTOREC_SETTING";
        }
        // Kept in the static field so dismissDialog can close it later. It is shown through the
        // application's fragment manager.
        dialogFragment = AlertDialogFragment.newInstance(dialogArgs);
        dialogFragment.show(MyApplication.getFragmentManager(),dlgTag);
    }
}
