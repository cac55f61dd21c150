/*
 * Takes the package name from the scheme-specific part of the intent's data URI and hands it to
 * the shared upgrade manager, which reports only watched packages.
 */
package com.teldavik.rw.updater;

import android.content.Context;
import android.content.Intent;

import com.teldavik.rw.LocalBroadcastReceiver;
import com.teldavik.rw.RepublicCore;

public class AppUpgradeReceiver implements LocalBroadcastReceiver {
  private static final String TAG = AppUpgradeReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    String pkg = intent.getData().getSchemeSpecificPart();

    // Dispatch the message
    RepublicCore.getAppUpgradeManager().onUpgrade(context, pkg);
  }
}
