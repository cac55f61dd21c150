/*
 * Routes intents to in-process receivers that register with an IntentFilter, either as a class
 * name instantiated on each delivery or as a live LocalBroadcastReceiver object. Registration
 * files each record under every action of its filter in mActions. sendBroadcast and
 * handleExternalBroadcast only post a message to a private HandlerThread, where dispatchIntent
 * matches the intent and queues a BroadcastRecord. A second message drains that queue and hands
 * one BroadcastJob per receiver to the background pool, so the sending call only enqueues.
 * mActions also serves as the lock for the pending queue.
 */
package com.teldavik.rw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class IntentDispatcher {
    private static final String TAG = IntentDispatcher.class.getSimpleName();
    /**
     * Created lazily under mLock; it keeps the application context of whichever caller arrives
     * first.
     */
    private static IntentDispatcher mInstance;
    private static final Object mLock = new Object();

    /**
     * Class-name receivers keyed by that name, each with every filter registered for it; repeated
     * registrations of the same filter are all kept.
     */
    private final HashMap<String, ArrayList<IntentFilter>> mStaticReceivers =
            new HashMap<String, ArrayList<IntentFilter>>();

    /**
     * Object receivers with their filters, kept so unregisterReceiver can find which action lists
     * to clean.
     */
    private final HashMap<LocalBroadcastReceiver, ArrayList<IntentFilter>> mDynamicReceivers =
            new HashMap<LocalBroadcastReceiver, ArrayList<IntentFilter>>();

    /**
     * Maps an action string to every ReceiverRecord whose filter names it, so a record registered
     * with several actions sits in several lists.
     */
    private final HashMap<String, ArrayList<ReceiverRecord>> mActions =
            new HashMap<String, ArrayList<ReceiverRecord>>();

    private final HashMap<LocalBroadcastReceiver, ArrayList<BroadcastReceiver>> mUnregisteredReceivers =
            new HashMap<LocalBroadcastReceiver, ArrayList<BroadcastReceiver>>();

    /**
     * Matched broadcasts waiting for message 1; read and written only while holding mActions.
     */
    private final ArrayList<BroadcastRecord> mPendingBroadcasts =
            new ArrayList<BroadcastRecord>();

    private final ArrayList<Intent> mStickyBroadcasts = new ArrayList<Intent>();

    private Context mContext;

    /**
     * Carried in Message.arg1 as its ordinal; only INTERNAL intents may be routed by explicit
     * component.
     */
    private enum INTENT_TYPE{INTERNAL, EXTERNAL}

    private final Handler mHandler;

    /**
     * Runs each BroadcastJob, so onReceive is never called on the dispatcher's handler thread.
     */
    BackgroundThreadPool exe ;
    private IntentDispatcher(Context context) {
        mContext = context;

        // All matching and queueing runs on this dedicated looper thread, which handles dispatches
        // one at a time in arrival order.
        HandlerThread thread = new HandlerThread("IntentDispatcher");
        thread.start();
        Looper looper = thread.getLooper();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 drains pending broadcasts; message 2 carries an intent in obj to be
                // matched.
                switch (msg.what) {
                    case 1:
                        executePendingBroadcasts();
                        break;
                    case 2:{
                        dispatchIntent(msg);
                        }
                    default:
                        super.handleMessage(msg);

                }
            }
        };
        exe = BackgroundThreadPool.getInstance();
    }

    public static IntentDispatcher getInstance(Context context) {
        synchronized (mLock) {
            if (mInstance == null) {
                // The application context is stored rather than the argument, so the singleton
                // holds on to no Activity or Service.
                mInstance = new IntentDispatcher(context.getApplicationContext());
            }

            return mInstance;
        }
    }

    /**
     * Adds r to the list for each action of the filter, creating a list of capacity one the first
     * time an action is seen. It then returns the first sticky intent whose action equals any of
     * the filter's actions, or null. A filter with no actions adds no entries and gets null.
     */
    public Intent registerReceiverInternal(IntentFilter filter, ReceiverRecord r) {
        synchronized (mActions) {
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                ArrayList<ReceiverRecord> entries = mActions.get(action);
                if (entries == null) {
                    entries = new ArrayList<ReceiverRecord>(1);
                    mActions.put(action, entries);
                }

                entries.add(r);
            }

        }

        synchronized (mStickyBroadcasts) {
            Iterator<Intent> iter = mStickyBroadcasts.iterator();
            // The inner do-while walks the filter's actions; running out of them moves on to the
            // next sticky intent, and a match falls through to the return.
            nextSticky: while (iter.hasNext()) {
                Intent intent = iter.next();
                Iterator<String> filterIter = filter.actionsIterator();
                do {
                    if (!filterIter.hasNext()) {
                        continue nextSticky;
                    }
                } while (!intent.getAction().equals(filterIter.next()));

                return intent;
            }
        }
        return null;
    }
    /**
     * Each delivery to this receiver later loads and instantiates the named class. The map lock is
     * released before registerReceiverInternal takes mActions, so the two locks are never held
     * together.
     */
    public Intent registerReceiver(String receiver, IntentFilter filter) {
        ReceiverRecord entry;
        synchronized (mStaticReceivers) {
            entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = mStaticReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                mStaticReceivers.put(receiver, filters);
            }

            filters.add(filter);
        }
        return registerReceiverInternal(filter, entry);
    }

    /**
     * The given object itself receives every matching delivery until unregisterReceiver is called
     * for it.
     */
    public Intent registerReceiver(LocalBroadcastReceiver receiver, IntentFilter filter) {
        ReceiverRecord entry;
        synchronized (mDynamicReceivers) {
            entry = new ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = mDynamicReceivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<IntentFilter>(1);
                mDynamicReceivers.put(receiver, filters);
            }

            filters.add(filter);
        }
       return registerReceiverInternal(filter, entry);
    }

    /**
     * Applies only to object receivers; an unknown or already removed receiver returns at once
     * with nothing changed.
     */
    public void unregisterReceiver(LocalBroadcastReceiver receiver) {
        ArrayList<IntentFilter> filters;

        synchronized (mDynamicReceivers) {
            filters = mDynamicReceivers.remove(receiver);
            if (filters == null) {
                return;
            }

        }

        // unregister platform broadcast receivers (if tracked)
        ArrayList<BroadcastReceiver> unregisteredReceivers;
        synchronized (mUnregisteredReceivers) {
            unregisteredReceivers = mUnregisteredReceivers.remove(receiver);
        }

        if (unregisteredReceivers != null) {
            for (BroadcastReceiver r : unregisteredReceivers) {
                mContext.unregisterReceiver(r);
            }
        }

        synchronized (mActions) {
            // go through intent filters and remove receiver from matching actions
            for (int i = 0; i < filters.size(); i++) {
                IntentFilter filter = filters.get(i);

                for (int j = 0; j < filter.countActions(); j++) {
                    String action = filter.getAction(j);
                    ArrayList<ReceiverRecord> receivers = mActions.get(action);
                    if (receivers != null) {
                        for (int k = 0; k < receivers.size(); k++) {
                            // Records are compared by identity, so every record of this exact
                            // object under the action is removed, however many filters added it.
                            if (receivers.get(k).receiverInstance == receiver) {
                                // found a match, remove from list
                                receivers.remove(k);
                                // Step back after removing so the element that shifted into slot k
                                // is checked too.
                                k--;
                            }
                        }

                        // Dropping empty lists keeps mActions.get returning null for actions
                        // nobody listens to.
                        if (receivers.size() <= 0) {
                            // no receivers remain, remove action from map
                            mActions.remove(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the intent as message 2 tagged INTERNAL and returns at once; an explicit component on
     * it later bypasses all filters.
     */
    public void sendBroadcast(Intent intent) {
        Message msg = mHandler.obtainMessage(2, intent);
        msg.arg1 = INTENT_TYPE.INTERNAL.ordinal();
        mHandler.sendMessage(msg);
    }

    /**
     * Tagged EXTERNAL, so any component on the intent is ignored and only registered filters
     * decide delivery.
     */
    public void handleExternalBroadcast(Intent intent) {
        Message msg = mHandler.obtainMessage(2, intent);
        msg.arg1 = INTENT_TYPE.EXTERNAL.ordinal();
        mHandler.sendMessage(msg);
    }

    /**
     * Builds the receiver list for one intent, queues it and schedules a drain; returns true when
     * at least one receiver was found.
     */
    private boolean dispatchIntent(Message msg) {
        Intent intent= (Intent) msg.obj;
        int intentType = msg.arg1;
        synchronized (mActions) {
            String action = intent.getAction();
            String type = intent.resolveTypeIfNeeded(mContext.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            ArrayList<ReceiverRecord> receivers = null;
            Set<String> categories = intent.getCategories();

            // An explicit internal intent goes only to the named class, wrapped in a temporary
            // record with an empty filter, whether or not that class registered.
            if (intentType == INTENT_TYPE.INTERNAL.ordinal() && intent.getComponent() != null) {
                String receiverClass = intent.getComponent().getClassName();
                ReceiverRecord r = new ReceiverRecord(new IntentFilter(), receiverClass);

                receivers = new ArrayList<ReceiverRecord>();
                receivers.add(r);
                r.broadcasting = true;
            } else {
                ArrayList<ReceiverRecord> entries = mActions.get(intent.getAction());
                if (entries != null) {
                    for (int i = 0; i < entries.size(); i++) {
                        ReceiverRecord receiver = entries.get(i);
                        // A record already collected during this pass carries the flag and is
                        // skipped.
                        if (receiver.broadcasting) continue;
                        // IntentFilter.match returns a negative value when the action, type,
                        // scheme, data or categories do not match.
                        int match = receiver.filter.match(action, type, scheme, data, categories, TAG);

                        if (match >= 0) {
                            if (receivers == null) {
                                receivers = new ArrayList<ReceiverRecord>();
                            }

                            // Each receiver gets an intent once: an earlier collected record for
                            // an equal receiver is swapped out for this one. For example, class X
                            // registered with two filters that both accept action A gives entries
                            // [r1, r2]; r1 is added, then r2 removes it and is added, and X is
                            // delivered once.
                            if (receiver.getReceiver() != null) {
                                for (Iterator<ReceiverRecord> itr = receivers.iterator();
                                     itr.hasNext(); ) {
                                    ReceiverRecord recv = itr.next();
                                    if (recv.getReceiver().equals(receiver.getReceiver())) {
                                        // Cleared here, as the reset below covers kept records only
                                        recv.broadcasting = false;
                                        itr.remove();
                                    }
                                }

                                receivers.add(receiver);
                                receiver.broadcasting = true;
                            }

                        }
                    }
                }
            }

            if (receivers != null) {
                for (int i = 0; i < receivers.size(); i++) {
                    // Clearing the flag on kept records lets the next dispatch consider them
                    // again.
                    receivers.get(i).broadcasting = false;
                }
                mPendingBroadcasts.add(new BroadcastRecord(intent, receivers));
                // One drain message is enough, since a drain empties every queued record.
                if (!mHandler.hasMessages(1)) {
                    mHandler.sendEmptyMessage(1);
                }
                return true;
            } else {
                RwLog.d(TAG, "No receivers found for intent : " + intent);
            }
         }
        return false;
    }

    /**
     * Repeats snapshot-and-post until the queue is empty, holding mActions only while copying and
     * clearing the list.
     */
    private void executePendingBroadcasts() {
        for(;;) {
            BroadcastRecord[] brs;
            synchronized (mActions) {
                int N = mPendingBroadcasts.size();
                if (N <= 0) {
                    return;
                }

                brs = new BroadcastRecord[N];
                mPendingBroadcasts.toArray(brs);
                mPendingBroadcasts.clear();
            }

            for (int i = 0; i < brs.length; i++) {
                BroadcastRecord br = brs[i];
                for (int j = 0; j < br.receivers.size(); j++) {
                    // A record holding neither a class name nor an object yields null and is
                    // skipped.
                    Object receiver = br.receivers.get(j).getReceiver();
                    if(receiver != null){
                        exe.postRunnable(new BroadcastJob(mContext,receiver,br.intent));
                    }
                }
            }
        }
    }

    private static class BroadcastRecord {
        final Intent intent;
        final ArrayList<ReceiverRecord> receivers;

        BroadcastRecord(Intent _intent, ArrayList<ReceiverRecord> _receivers) {
            intent = _intent;
            receivers = _receivers;
        }
    }

    /**
     * Each constructor sets at most one of receiverClass and receiverInstance; broadcasting marks
     * a record as collected within one dispatch.
     */
    private static class ReceiverRecord {
        final IntentFilter filter;
        final LocalBroadcastReceiver receiverInstance;
        final String receiverClass;
        boolean broadcasting;

        ReceiverRecord(IntentFilter _filter, String _receiver) {
            filter = _filter;
            receiverClass = _receiver;
            receiverInstance = null;
        }

        ReceiverRecord(IntentFilter _filter, LocalBroadcastReceiver _receiver) {
            filter = _filter;
            receiverClass = null;
            receiverInstance = _receiver;
        }

        @Override
        public String toString() {
            return "Receiver{"
                    + (receiverClass == null ? " " : receiverClass)
                    + (receiverInstance == null ? " " : receiverInstance)
                    + " filter=" + filter
                    + "}";
        }

        /**
         * The class name takes precedence; the result is a String or a LocalBroadcastReceiver,
         * which BroadcastJob tells apart by type.
         */
        public Object getReceiver(){
            return receiverClass != null ? receiverClass : receiverInstance;
        }
    }

    /**
     * Carries one delivery onto the pool, working on its own clone of the intent.
     */
    private class BroadcastJob implements Runnable{
        private Context mContext;
        private Intent mIntent;
        private Object mReceiver = null;

        public BroadcastJob(Context context,Object receiver, Intent intent){
            mContext = context;
            mReceiver = receiver;
            mIntent = (Intent)intent.clone();
        }

        @Override
        public void run() {
            if(mReceiver != null) {
                if(mReceiver instanceof String) {
                    try {
                        // A fresh instance is created through the no-argument constructor for
                        // every intent; the listed load and creation errors are printed and the
                        // intent is dropped for that receiver.
                        Class<? extends LocalBroadcastReceiver> clazz = Class.forName((String) mReceiver)
                                .asSubclass(LocalBroadcastReceiver.class);
                        LocalBroadcastReceiver receiver = clazz.newInstance();
                        receiver.onReceive(mContext, mIntent);

                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }else if(mReceiver instanceof LocalBroadcastReceiver){
                    ((LocalBroadcastReceiver) mReceiver).onReceive(mContext,mIntent);
                }else{
                    RwLog.e(TAG, "Invalid receiver component");
                }
            }
        }

        @Override
        public String toString() {
            return new StringBuilder("[BroadcastJob] receiver=")
                    .append(mReceiver != null ? mReceiver.toString() : "null" )
                    .append("; ")
                    .append("action=")
                    .append(mIntent.getAction() != null ? mIntent.getAction() : "null")
                    .toString();
        }
    }
}
