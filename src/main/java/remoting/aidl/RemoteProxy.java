package remoting.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Android Interface Definition Language (AIDL) Bindable client (proxy) implementation.
 */
public abstract class RemoteProxy implements IInterface {
    /**
     * Transaction descriptor.
     */
    public final String descriptor;

    /**
     * Instance of {@link IBinder}.
     */
    public final IBinder remote;

    /**
     * Creates a new instance with an object reference and transaction descriptor.
     * @param remote an object reference.
     * @param descriptor a transaction descriptor.
     */
    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Obtains a request parcel to pass parameters when invoking AIDL-defined methods.
     * @return a non-null instance of {@link Parcel}, the request data.
     */
    public final Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        // The stub side checks this token with enforceInterface, so it must be the first thing
        // written, before any parameters.
        request.writeInterfaceToken(descriptor);
        return request;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * Transacts a request to the server. Maintains a flat structure for implementation of AIDL-defined methods.
     * The request parcel is always recycled; the reply parcel is recycled if a runtime exception is thrown.
     * @param code the transaction code.
     * @param request the request data, a non-null instance of {@link Parcel}.
     * @return the reply data, a non-null instance of {@link Parcel}.
     * @throws RemoteException if the transaction fails.
     */
    public final Parcel transact(int code, Parcel request) throws RemoteException {
        // The reply is obtained here, so the caller owns it after a normal return and must recycle
        // it.
        Parcel response = Parcel.obtain();
        try {
            remote.transact(code, request, response, 0);
            // Rethrows an exception the server wrote into the reply header. Result data is read
            // only after this check passes.
            response.readException();
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            // The request is recycled on every path, so callers must not touch it after calling
            // transact.
            request.recycle();
        }
        return response;
    }
}
