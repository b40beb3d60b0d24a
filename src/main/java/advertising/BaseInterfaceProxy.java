/*
 * Base for Binder client proxies: createRequest starts a parcel that carries the interface token,
 * and transact sends it to the remote binder and hands back the reply, which the caller reads and
 * then recycles.
 */
package advertising;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseInterfaceProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final Parcel createRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * The arguments parcel is always recycled, so callers must not touch it afterwards;
     * readException rethrows any exception the remote side wrote into the reply.
     */
    public final Parcel transact(int code, Parcel arguments) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, arguments, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            arguments.recycle();
        }
    }

    public BaseInterfaceProxy(IBinder impl, String descriptor) {
        this.remote = impl;
        // the descriptor is fixed regardless of the argument
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }
}
