/*
 * Defines a Binder interface through which one process reports telephony events to another and
 * asks whether a handover is in progress. The events are a new ringing connection, a disconnect, a
 * precise call state change, an incoming ring and CDMA call waiting. Stub is the receiving side:
 * onTransact decodes each transaction code into a call on the abstract methods. Proxy is the
 * sending side: each method writes its cookie into a Parcel, transacts on the remote binder and
 * rethrows any exception the far side reported. Both sides must agree on the descriptor, the
 * transaction codes and the parcel layout.
 */
package com.teldavik.rw.internal.telephony.interop.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.teldavik.rw.internal.telephony.interop.cookie.CallWaitingCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.ConnectionCookie;
import com.teldavik.rw.internal.telephony.interop.cookie.PhoneCookie;

/**
 * Each event method takes a cookie that may be null and returns nothing; only isHandoverInProgress
 * carries a result back.
 */
public interface IHandoverMonitor extends IInterface {

    void onNewRingingConnection(ConnectionCookie con) throws RemoteException;
    void onDisconnect(ConnectionCookie con) throws RemoteException;
    void onPreciseCallStateChanged(PhoneCookie phone) throws RemoteException;
    void onIncomingRing(PhoneCookie phone) throws RemoteException;
    void onCdmaCallWaiting(CallWaitingCookie cw) throws RemoteException;
    boolean isHandoverInProgress() throws RemoteException;

    abstract class Stub extends Binder implements IHandoverMonitor {

        /**
         * Proxy writes this as the interface token, Stub checks it with enforceInterface, and it
         * is also the answer to INTERFACE_TRANSACTION. Changing it on only one side makes every
         * call fail.
         */
        private static final String DESCRIPTOR = "com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor";
        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION. A caller and a receiver built
         * with a different numbering would dispatch to the wrong method.
         */
        static final int TRANSACTION_onNewRingingConnection = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onDisconnect = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onPreciseCallStateChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onIncomingRing = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onCdmaCallWaiting = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isHandoverInProgress = IBinder.FIRST_CALL_TRANSACTION + 5;

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.teldavik.rw.internal.telephony.interop.proxy.IHandoverMonitor interface,
         * generating a proxy if needed.
         */
        public static IHandoverMonitor asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy around nothing.
            if (obj == null) {
                return null;
            }
            // In the same process this returns the stub itself, so calls run directly without
            // parceling. Otherwise a Proxy wraps the binder and every call goes through transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IHandoverMonitor) {
                return (IHandoverMonitor) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's query for the interface name; it is answered without checking an
                // interface token.
                case INTERFACE_TRANSACTION: {
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                case TRANSACTION_onNewRingingConnection: {
                        // enforceInterface consumes the token the Proxy wrote first and rejects
                        // the call if it is not DESCRIPTOR. After it, the next int is the null
                        // flag.
                        data.enforceInterface(DESCRIPTOR);
                        ConnectionCookie con;
                        // A 0 flag means the caller passed null; any other value means the
                        // cookie's single int follows. For example, data holding token, 1, 42
                        // yields a cookie whose getCookie() is 42, while token, 0 yields null.
                        if (0 != data.readInt()) {
                            con = ConnectionCookie.CREATOR.createFromParcel(data);
                        } else {
                            con = null;
                        }
                        this.onNewRingingConnection(con);
                        // Writes the success header that Proxy's readException consumes before it
                        // reads any result.
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_onDisconnect: {
                        data.enforceInterface(DESCRIPTOR);
                        ConnectionCookie con;
                        if (0 != data.readInt()) {
                            con = ConnectionCookie.CREATOR.createFromParcel(data);
                        } else {
                            con = null;
                        }
                        this.onDisconnect(con);
                        reply.writeNoException();
                        return true;
                    }
                // Uses the same null-flag layout, but decodes with PhoneCookie's CREATOR. The
                // parcel carries no type, so the sender must have written a PhoneCookie for this
                // code.
                case TRANSACTION_onPreciseCallStateChanged: {
                        data.enforceInterface(DESCRIPTOR);
                        PhoneCookie phone;
                        if (0 != data.readInt()) {
                            phone = PhoneCookie.CREATOR.createFromParcel(data);
                        } else {
                            phone = null;
                        }
                        this.onPreciseCallStateChanged(phone);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_onIncomingRing: {
                        data.enforceInterface(DESCRIPTOR);
                        PhoneCookie phone;
                        if (0 != data.readInt()) {
                            phone = PhoneCookie.CREATOR.createFromParcel(data);
                        } else {
                            phone = null;
                        }
                        this.onIncomingRing(phone);
                        reply.writeNoException();
                        return true;
                    }
                // The call waiting cookie is decoded the same way, through CallWaitingCookie's
                // CREATOR.
                case TRANSACTION_onCdmaCallWaiting: {
                        data.enforceInterface(DESCRIPTOR);
                        CallWaitingCookie cw;
                        if (0 != data.readInt()) {
                            cw = CallWaitingCookie.CREATOR.createFromParcel(data);
                        } else {
                            cw = null;
                        }
                        this.onCdmaCallWaiting(cw);
                        reply.writeNoException();
                        return true;
                    }
                case TRANSACTION_isHandoverInProgress: {
                        data.enforceInterface(DESCRIPTOR);
                        // The result follows the no-exception header as an int, 1 for true and 0
                        // for false, which is the order in which Proxy.isHandoverInProgress reads
                        // them.
                        boolean result = this.isHandoverInProgress();
                        reply.writeNoException();
                        reply.writeInt(result ? 1 : 0);
                        return true;
                    }
                default: {
                    // Any other code, including framework codes, is left to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side implementation used when the binder lives in another process. Its only state
         * is the remote binder.
         */
        private static class Proxy implements IHandoverMonitor {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not this, so passing the proxy onward hands out the
                // original binder.
                return mRemote;
            }

            /**
             * Not part of IHandoverMonitor; it reports the same descriptor that every request
             * carries as its token.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onNewRingingConnection(ConnectionCookie con) throws RemoteException {
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws, so they must not be used after this method returns.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Mirrors the Stub's read: a 1 followed by the cookie's int, or a 0 alone for
                    // null.
                    if (con != null) {
                        data.writeInt(1);
                        con.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call that waits until the receiver's onTransact
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_onNewRingingConnection, data, reply, 0);
                    // Rethrows any exception the receiver recorded in the reply in place of the
                    // no-exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisconnect(ConnectionCookie con) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (con != null) {
                        data.writeInt(1);
                        con.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same layout as onNewRingingConnection; only the transaction code differs, so
                    // the Stub routes it to onDisconnect.
                    mRemote.transact(Stub.TRANSACTION_onDisconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPreciseCallStateChanged(PhoneCookie phone) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A PhoneCookie writes the same single int, so the flag-then-int layout
                    // matches the Stub's PhoneCookie decoding.
                    if (phone != null) {
                        data.writeInt(1);
                        phone.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onPreciseCallStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onIncomingRing(PhoneCookie phone) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (phone != null) {
                        data.writeInt(1);
                        phone.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Shares the PhoneCookie layout with onPreciseCallStateChanged; the code alone
                    // tells the Stub which method to call.
                    mRemote.transact(Stub.TRANSACTION_onIncomingRing, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCdmaCallWaiting(CallWaitingCookie cw) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (cw != null) {
                        data.writeInt(1);
                        cw.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The Stub decodes this code with CallWaitingCookie's CREATOR, so the cookie
                    // written above must be a CallWaitingCookie.
                    mRemote.transact(Stub.TRANSACTION_onCdmaCallWaiting, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isHandoverInProgress() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    // No payload follows the token, which matches the Stub reading nothing after
                    // enforceInterface for this code.
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isHandoverInProgress, data, reply, 0);
                    reply.readException();
                    // Read only after readException succeeds; any nonzero int counts as true.
                    result = 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // Returned after finally so the reply is recycled only once the flag has been read
                // from it.
                return result;
            }
        }
    }
}
