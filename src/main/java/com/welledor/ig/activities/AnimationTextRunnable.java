/*
 * Steps a TextView through entries 0 to 13 of the activity's fndArt, one every 400 ms, and then
 * hides the view. Each view change is posted with runOnUiThread, so run() is meant for a
 * background thread, where the sleeps cannot freeze the screen.
 */
package com.welledor.ig.activities;

import android.view.View;
import android.widget.TextView;

class AnimationTextRunnable implements Runnable {

    final PhotoAnimationActivity activity;
    final TextView view;

    AnimationTextRunnable(PhotoAnimationActivity activity, TextView view){
        this.activity = activity;
        this.view = view;
    }
    @Override
    public void run() {
        // fndArt must hold at least 14 entries. The view is hidden only after the fourteenth
        // sleep, about 5.6 seconds in.
        for (int x=0;x< 14;x++ ) {
            final int finalX = x;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setText(activity.fndArt.get(finalX));
                }
            });
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop carries on with the next entry.
                e.printStackTrace();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}
