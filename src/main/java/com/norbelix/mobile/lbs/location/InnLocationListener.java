/*
 * Callback binder interface running the other way from ILocationService: the client implements
 * Stub and sends it through registerInnLocationListener. The service holds the proxy that
 * ILocationService's onTransact made with asInterface and pushes locations, compass degrees,
 * provider and satellite changes and error codes back into the client's process. Each proxy method
 * writes its arguments under its own transaction code, and the Stub's onTransact reads them in the
 * same order and calls the client's method. Each call blocks the service's thread until the
 * client's method returns.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Transaction codes follow the switch in onTransact, not the order of these declarations: location
 * is 1, compass 2, provider service 3, provider status 4, satellites 5, error 6.
 */
public interface InnLocationListener extends IInterface {
    void onProviderServiceChanged(String provider, boolean enable) throws RemoteException;

    void onProviderStatusChanged(String provider, int status) throws RemoteException;

    void onReceiveLocation(QHLocation location) throws RemoteException;

    void onReceiveCompass(float degree) throws RemoteException;

    void onGpsSatelliteStatusChanged(int satelliteCount) throws RemoteException;

    void onLocationError(int errorCode) throws RemoteException;

    public static abstract class Stub extends Binder implements InnLocationListener {
        /**
         * Checked by enforceInterface on codes 1 to 6 and written as the token by each proxy call,
         * so both sides must agree on it.
         */
        private static final String descriptor = "com.norbelix.mobile.lbs.location.InnLocationListener";

        public Stub() {
            // Lets queryLocalInterface return this object, so when the service runs in the
            // client's process asInterface hands back the listener itself and calls skip
            // marshalling.
            attachInterface(this, descriptor);
        }

        /**
         * A null binder gives null; a local InnLocationListener is returned directly; any other
         * binder is wrapped in InnLocationListenerProxy.
         */
        public static InnLocationListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(descriptor);
            if (iin == null || !(iin instanceof InnLocationListener)) {
                return new InnLocationListenerProxy(obj);
            }
            return (InnLocationListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(descriptor);
                    QHLocation location = null;
                    // 0 means the proxy sent a null location; otherwise the QHLocation follows and
                    // CREATOR rebuilds it from the parcel.
                    if (0 != data.readInt()) {
                        location = QHLocation.CREATOR.createFromParcel(data);
                    }
                    onReceiveLocation(location);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(descriptor);
                    // The float is read exactly as the proxy's writeFloat stored it, with no range
                    // check.
                    onReceiveCompass(data.readFloat());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(descriptor);
                    // Java evaluates arguments left to right, so the provider string is read
                    // before the int flag, matching the proxy's write order; nonzero becomes true.
                    onProviderServiceChanged(data.readString(), 0 != data.readInt());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface(descriptor);
                    // The status int is passed through unchanged to the implementing client.
                    onProviderStatusChanged(data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface(descriptor);
                    onGpsSatelliteStatusChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface(descriptor);
                    onLocationError(data.readInt());
                    reply.writeNoException();
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                default:
                    // Codes outside 1 to 6 fall to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Service-side wrapper for a client's listener binder; each method obtains data and reply
         * parcels, writes the token and arguments, and calls transact with flags 0, so it waits
         * for the client's method to return, then rethrows any reported exception and recycles
         * both parcels in finally.
         */
        static final class InnLocationListenerProxy implements InnLocationListener {
            private IBinder remote;

            InnLocationListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onReceiveLocation(QHLocation location) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    // The 1/0 presence flag lets the Stub tell a null location from a parcelled
                    // one.
                    if (location != null) {
                        _data.writeInt(1);
                        location.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Code 1 is onReceiveLocation's case in the Stub's switch; changing a code
                    // here needs the same change there.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onReceiveCompass(float degree) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeFloat(degree);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onProviderServiceChanged(String provider, boolean enable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeString(provider);
                    // The boolean goes as 1 or 0, and the Stub reads any nonzero value as enabled.
                    _data.writeInt(enable ? 1 : 0);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onProviderStatusChanged(String provider, int status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeString(provider);
                    _data.writeInt(status);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onGpsSatelliteStatusChanged(int satelliteCount) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeInt(satelliteCount);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.norbelix.mobile.lbs.location.InnLocationListener
            public final void onLocationError(int error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.descriptor);
                    _data.writeInt(error);
                    this.remote.transact(6, _data, _reply, 0);
                    // If the client's implementation reported an exception in the reply, it is
                    // rethrown here to the service code that sent the error.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
