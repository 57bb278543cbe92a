/*
 * Binder interface through which a client talks to the location service: it registers an
 * InnLocationListener under an ident string, asks for a location, unregisters, and passes user
 * settings. The service implements Stub, whose onTransact unpacks each incoming parcel and calls
 * the matching abstract method. Clients call asInterface and get either that same object, when
 * both share a process, or a proxy that writes the arguments into a parcel and sends them under
 * transaction codes 1 to 4. Proxy writes and Stub reads must keep the same order and codes.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationService extends IInterface {
    void registerInnLocationListener(QHLocationClientOption option, String ident, InnLocationListener listener) throws RemoteException;

    void unregisterInnLocationListener(String ident) throws RemoteException;

    int requestLocation(String ident) throws RemoteException;

    void setUserInfo(String userId, String accessKey, String url, boolean debug) throws RemoteException;

    public static abstract class Stub extends Binder implements ILocationService {
        /**
         * Sent as the interface token by each proxy call and checked by enforceInterface in
         * onTransact, so both ends must use this exact string.
         */
        private static final String descriptor = "com.norbelix.mobile.lbs.location.ILocationService";

        public Stub() {
            // Attaching makes queryLocalInterface on this binder return this object, which lets
            // asInterface skip parcels when caller and service share a process.
            attachInterface(this, descriptor);
        }

        /**
         * A null binder gives null; a binder whose local interface is an ILocationService is
         * returned as is; any other binder, such as one from another process, is wrapped in a
         * proxy.
         */
        public static ILocationService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(descriptor);
            if (iin == null || !(iin instanceof ILocationService)) {
                return new ILocationServiceProxy(obj);
            }
            return (ILocationService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case reads fields in exactly the order the proxy method with the same code
            // writes them; a mismatch would misread the parcel.
            switch (code) {
                case 1:
                    data.enforceInterface(descriptor);
                    QHLocationClientOption option = null;
                    // A leading int says whether an option follows: the proxy writes 0 for null,
                    // or 1 followed by the parcelled option, so 0 here leaves option null.
                    if (0 != data.readInt()) {
                        option = QHLocationClientOption.CREATOR.createFromParcel(data);
                    }
                    String ident = data.readString();
                    // The listener arrives as a binder; asInterface turns a remote one into an
                    // InnLocationListenerProxy, so the service's calls on it travel back to the
                    // client's process, and a null binder gives a null listener.
                    InnLocationListener listener = InnLocationListener.Stub.asInterface(data.readStrongBinder());
                    registerInnLocationListener(option, ident, listener);
                    // The proxy's readException expects this marker before any result, which is
                    // why case 3 writes it before the int.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    unregisterInnLocationListener(data.readString());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(descriptor);
                    int result = requestLocation(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case 4:
                    data.enforceInterface(descriptor);
                    String userId = data.readString();
                    String accessKey = data.readString();
                    String url = data.readString();
                    // Booleans travel as ints: the proxy writes 1 for true and 0 for false.
                    setUserInfo(userId, accessKey, url, 0 != data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers an interface-descriptor query with the descriptor alone, without
                // enforceInterface or the no-exception marker.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation holding the service's binder; each method obtains two
         * parcels, writes the token and arguments, sends a blocking transaction (flags 0),
         * rethrows any exception the service reported, and recycles both parcels in finally, even
         * when transact throws.
         */
        static final class ILocationServiceProxy implements ILocationService {
            private IBinder remote;

            ILocationServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.norbelix.mobile.lbs.location.ILocationService
            public final void registerInnLocationListener(QHLocationClientOption option, String ident, InnLocationListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    // Mirrors the null flag that onTransact case 1 reads before creating the
                    // option.
                    if (option != null) {
                        _data.writeInt(1);
                        option.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    _data.writeString(ident);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.ILocationService
            public final void unregisterInnLocationListener(String ident) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeString(ident);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.ILocationService
            public final int requestLocation(String ident) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeString(ident);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException, matching the order onTransact
                    // case 3 writes the reply.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.ILocationService
            public final void setUserInfo(String userId, String accessKey, String url, boolean debug) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeString(userId);
                    _data.writeString(accessKey);
                    _data.writeString(url);
                    _data.writeInt(debug ? 1 : 0);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
