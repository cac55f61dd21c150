/*
 * Holds an Intent that is broadcast through IntentDispatcher when the task runs in
 * DataConnectivityTaskManager's persistent queue. Each task carries a random UUID id, an optional
 * permission string and a wifi-only flag. writeToParcel and readFromParcel must keep the same
 * field order, because ParcelableTaskConverter stores tasks as parcels. matches compares what the
 * intent targets and the wifi flag, for deduplication; equals compares only ids, which identifies
 * one exact task.
 */
package com.teldavik.rw.transact;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teldavik.rw.IntentDispatcher;

import java.util.UUID;

public class BroadcastIntentTask implements ParcelableTask {

    private Intent mIntent;
    private String mId;
    private String mRepublicPermission = null;
    public boolean mWifiOnly = false;

    public BroadcastIntentTask(Intent intent, String republicPermission, boolean wifiOnly) {
        // A new UUID per construction lets equals tell apart two tasks built from the same intent;
        // the parcel constructor restores the saved id instead.
        mId = UUID.randomUUID().toString();
        mIntent = intent;
        // A null intent becomes an empty one, so toString and execute can use it without checks;
        // an empty intent has no action or component and fails in execute.
        if(mIntent == null) { mIntent = new Intent(); }
        mRepublicPermission = republicPermission;
        mWifiOnly = wifiOnly;
    }

    private BroadcastIntentTask(Parcel in) {
        readFromParcel(in);
    }

    public BroadcastIntentTask(Intent intent) {
        this(intent, null, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeParcelable(mIntent, flags);
        // writeString gets "" in place of null, and readFromParcel turns empty back into null, so
        // null and "" both come back as null. The field itself is also changed here.
        if(mRepublicPermission == null) {mRepublicPermission = "";}
        dest.writeString(mRepublicPermission);
        dest.writeInt(mWifiOnly ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        mId = in.readString();
        mIntent = in.readParcelable(Intent.class.getClassLoader());
        mRepublicPermission = in.readString();
        if(TextUtils.isEmpty(mRepublicPermission)) { mRepublicPermission = null; }
        mWifiOnly = in.readInt() == 1;
    }

    @Override
    public String toString() {
        String action = this.mIntent.getAction();
        if(action == null) { action = "(no action)"; }
        return getClass().getSimpleName() + "(" + getId() + "){ "
                + action + ", wifiOnly: " + mWifiOnly + " }";
    }

    public static final Parcelable.Creator<BroadcastIntentTask> CREATOR = new Parcelable.Creator<BroadcastIntentTask>() {
        public BroadcastIntentTask createFromParcel(Parcel in ) {
            return new BroadcastIntentTask(in);
        }

        public BroadcastIntentTask[] newArray(int size) {
            return new BroadcastIntentTask[size];
        }
    };

    @Override
    public boolean wifiOnly() {
        return mWifiOnly;
    }

    @Override
    public void execute(Callback callback) {
        // The intent needs a non-empty action or an explicit component to be sent; otherwise
        // onFailure(false) lets the queue drop the task without retrying it.
        if(!TextUtils.isEmpty(mIntent.getAction()) || mIntent.getComponent() != null) {
            IntentDispatcher.getInstance(callback.getContext()).sendBroadcast(mIntent);
            callback.onSuccess();
        } else {
            callback.onFailure(false);
        }
    }

    @Override
    public boolean matches(ParcelableTask other) {
        boolean result = false;
        if(other instanceof BroadcastIntentTask) {
            BroadcastIntentTask otherTask = (BroadcastIntentTask)other;
            if(otherTask.mIntent == null && this.mIntent == null) { result = true; }
            else if(otherTask.mIntent != null) {
                boolean matches = true;
                // Components must both be null or both non-null and equal, then actions likewise,
                // then the wifi flags. Example: two tasks with the refresh action, no component
                // and wifiOnly false match despite different ids; extras and data are not
                // compared.
                ComponentName cn = this.mIntent.getComponent();
                ComponentName ocn = otherTask.mIntent.getComponent();
                if(!((cn == null && ocn == null || ocn == null && cn == null)
                        || (cn != null && ocn != null))){
                    matches = false;
                } else if(cn != null && ocn != null && cn.compareTo(ocn) != 0){
                    matches = false;
                } else {
                    String action = this.mIntent.getAction();
                    String otherAction = otherTask.mIntent.getAction();
                    if(!((action == null && otherAction == null || otherAction == null && action == null)
                            || (action != null && otherAction != null))){
                        matches = false;
                    } else if(action != null && otherAction != null && !action.equals(otherAction)){
                        matches = false;
                    } else {
                        if(otherTask.wifiOnly() != wifiOnly()) { matches = false; }
                    }
                }
                result = matches;
            }
        }

        return result;
    }

    /**
     * Two tasks are equal when their ids are the same.
     */
    @Override
    public boolean equals(ParcelableTask other) {
        if(other == null) { return false; }
        // UUID.fromString throws IllegalArgumentException if either id is not in UUID form.
        return UUID.fromString(other.getId()).equals(UUID.fromString(this.getId()));
    }

    @Override
    public String getId() {
        return mId;
    }

}
