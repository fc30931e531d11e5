/*
 * Hides a layout right away and shows it again 3 s later through ShowLayoutRunnable, on a Handler
 * bound to the running thread.
 */
package jp.co.ixtevan.ixgsystem;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

class HideThenShowRunnable implements Runnable {
    final RelativeLayout layout;

    HideThenShowRunnable(BaseCallActivity activity, RelativeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void run() {
        layout.setVisibility(View.INVISIBLE);
        new Handler().postDelayed(new ShowLayoutRunnable(this), 3000);
    }
}
