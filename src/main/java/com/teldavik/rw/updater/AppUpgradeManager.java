package com.teldavik.rw.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.teldavik.rw.RwLog;
import com.teldavik.rw.util.VersionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks each watched package as <first recorded vsn, last recorded vsn> and persists them to
 * SharedPreferences as "<pkg>:<start>:<last>" strings.
 */
public class AppUpgradeManager {
  private static final String TAG = AppUpgradeManager.class.getSimpleName();
  private static final String SAVED_STATE_KEY = TAG + ":" + "saved_state";
  /**
   * The greedy first group lets a package name contain colons, since only the last two numeric
   * fields are split off. Negative numbers do not match, so such an entry is skipped.
   */
  private static final Pattern STORED_VSN_PATTERN = Pattern.compile("^(.+):(\\d+):(\\d+)$");

  private static List<AppUpgradeCallback> sCallbacks;
  private static SharedPreferences sPrefs;
  // watched package names and their start vsn and latest vsn
  private static Map<String, Pair<Integer, Integer>> sWatchedPackages;

  /**
   * All state is static, so constructing another instance discards the packages and callbacks
   * tracked by any earlier one.
   */
  public AppUpgradeManager(SharedPreferences prefs) {
    sPrefs = prefs;
    sWatchedPackages = new HashMap<>();
    sCallbacks = new ArrayList<>();
  }

  public synchronized void init(
      Context context, Set<String> watch, List<AppUpgradeCallback> callbacks) {
    // load state (if any)
    loadSavedState(watch);

    // add new entries and update the callback listeners
    for (String s : watch) {
      Pair<Integer, Integer> vsns;
      if (sWatchedPackages.containsKey(s)) {
        // we have a saved vsn
        vsns = sWatchedPackages.get(s);
      } else {
        // Initialize the saved vsn to the final vsn so this package
        // does not get counted as an upgrade
        int currentVsn = VersionUtils.getVersionCode(context, s);
        vsns = new Pair<>(currentVsn, currentVsn);
      }
      sWatchedPackages.put(s, vsns);
    }

    for (AppUpgradeCallback ac : callbacks) {
      if (!sCallbacks.contains(ac)) {
        // a new one added
        sCallbacks.add(ac);
      }
    }
  }

  synchronized void onUpgrade(Context context, String packageName) {
    // This checks the callbacks, so init() with an empty callback list still leaves this method
    // throwing.
    if (sCallbacks.isEmpty()) {
      throw new IllegalStateException("must call init() before onUpgrade()");
    }

    // get what we have saved
    if (sWatchedPackages.containsKey(packageName)) {
      Pair<Integer, Integer> vsns = sWatchedPackages.get(packageName); // <start,last vsn>
      int start = vsns.first;
      int from = vsns.second;

      // Callbacks run before the stored vsn moves on. If one throws, nothing is updated or
      // persisted, and the next broadcast reports the same pair.
      for (AppUpgradeCallback c : sCallbacks) {
        c.onUpgrade(packageName, start, from);
      }

      // Now update the mapping so this upgrade doesn't trigger again
      int appVsn = VersionUtils.getVersionCode(context, packageName);
      sWatchedPackages.put(packageName, new Pair<>(start, appVsn));

      // Persists the state of all tracking watch packages
      persistState();
    } else {
      RwLog.d(TAG, "onUpgrade(" + packageName + "), unknown package");
    }
  }

  /**
   * Loads previously saved state.
   *
   * @param watch pkgs that should be watched; only these pkgs have their state updated
   */
  private void loadSavedState(Set<String> watch) {
    Set<String> savedState = sPrefs.getStringSet(SAVED_STATE_KEY, Collections.EMPTY_SET);
    for (String s : savedState) {
      try {
        Matcher m = STORED_VSN_PATTERN.matcher(s);
        if (m.matches()) {
          // entries are in the form of <pkg>:<start>:<last> where
          // <start> and <last> are integers
          String pkg = m.group(1);
          // Digits beyond int range throw NumberFormatException, which is logged and skips only
          // this entry.
          int start = Integer.parseInt(m.group(2));
          int last = Integer.parseInt(m.group(3));
          // Saved entries for packages no longer watched are not loaded, so the next
          // persistState() drops them from storage.
          if (watch.contains(pkg)) {
            sWatchedPackages.put(pkg, new Pair<>(start, last));
          }
        }
      } catch (Exception e) {
        RwLog.e(TAG, "Error loading saved state for line: " + s, e);
      }
    }
  }

  private void persistState() {
    Set<String> pkgs = new HashSet<>(sWatchedPackages.size());
    for (String s : sWatchedPackages.keySet()) {
      Pair<Integer, Integer> vsns = sWatchedPackages.get(s);
      pkgs.add(s + ":" + vsns.first + ":" + vsns.second);
    }
    // apply() writes asynchronously, but the in-memory map is already current.
    sPrefs.edit().putStringSet(SAVED_STATE_KEY, pkgs).apply();
  }
}
