package com.teldavik.rw.updater;

/**
 * Receivers are called under the manager's lock, in the order they were registered.
 */
public interface AppUpgradeCallback {
  /**
   * A watched application has been upgraded.
   *
   * @param pkgName package name of the upgraded application
   * @param oldVsn application version first recorded for this package
   * @param newVsn application version last recorded before this upgrade
   */
  public void onUpgrade(String pkgName, int oldVsn, int newVsn);
}
