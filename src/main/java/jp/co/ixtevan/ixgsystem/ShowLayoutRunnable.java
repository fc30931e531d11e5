/*
 * Delayed second step of HideThenShowRunnable: makes the owner's layout visible again.
 */
package jp.co.ixtevan.ixgsystem;

import android.view.View;

class ShowLayoutRunnable implements Runnable {
    final HideThenShowRunnable owner;

    ShowLayoutRunnable(HideThenShowRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.layout.setVisibility(View.VISIBLE);
    }
}
