/*
 * Passes the local broadcasts of FFMPEGTask on to UI observers. registerReceiver must be called
 * before the task starts and unregisterReceiver when done; otherwise values are missed or the
 * receiver stays registered. Each intent overwrites the single LiveData value, so an observer sees
 * only the latest percentage.
 */
package com.welledor.ig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives FFMPEGTask's progress broadcasts and hands each value on through a LiveData: 1 to 100
 * is a percentage, 999 means the command has finished.
 */
public class FFMPEGProgressBroadcast {

    private final Context context;
    private final MutableLiveData<Integer> percentLiveData = new MutableLiveData<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so setValue is allowed here. An
            // intent without the extra gives 0.
            percentLiveData.setValue(intent.getIntExtra(FFMPEGTask.EXTRA_PERCENT, 0));
        }
    };

    public FFMPEGProgressBroadcast(Context context) {
        this.context = context;
    }

    public void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(FFMPEGTask.ACTION_PROGRESS));
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public LiveData<Integer> getPercentLiveData() {
        return percentLiveData;
    }
}
