package remoting.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Android Interface Definition Language (AIDL) Bindable server (stub) implementation.
 */
public abstract class RemoteStub extends Binder implements IInterface {
    /**
     * Creates a new instance with a transaction descriptor.
     * @param descriptor the transaction descriptor
     */
    public RemoteStub(String descriptor) {
        // Registers this object under the descriptor. getInterfaceDescriptor then returns it, and
        // queryLocalInterface returns this instance to callers in the same process.
        attachInterface(this, descriptor);
    }

    /**
     * Returns this stub object reference.
     * @return this instance, the remote component.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Dispatches the transaction indicated by <code>code</code>.
     * Maintains a flat structure for implementation of AIDL-defined methods.
     * @param code the transaction code
     * @param request the request data
     * @param response the response data
     * @param flags the transaction flags
     * @return <code>true</code> on successful transaction processing,
     * <code>false</code> if the request could not be processed.
     */
    public boolean dispatchTransaction(int code, Parcel request, Parcel response, int flags) {
        // Default for unknown codes. Subclasses override it to handle their own codes and return
        // true.
        return false;
    }

    /**
     * Processes incoming requests.
     * @param code the request code
     * @param request the request data
     * @param response the response data
     * @param flags the request flags
     * @return <code>true</code> on successful transaction processing,
     * <code>false</code> if the request could not be processed.
     * @throws RemoteException on failed transaction processing.
     */
    @Override
    public final boolean onTransact(int code, Parcel request, Parcel response, int flags) throws RemoteException {
        boolean result;
        // Codes above 0x00ffffff, the last user transaction code, belong to the system. Binder
        // handles them without an interface token check.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            result = super.onTransact(code, request, response, flags);
        } else {
            // Rejects a request whose token differs from this descriptor. It also consumes the
            // token, so dispatchTransaction reads parameters from the first one.
            request.enforceInterface(this.getInterfaceDescriptor());
            result = false;
        }
        // dispatchTransaction runs only when the system handler did not take the code. This
        // includes system-range codes that Binder does not know.
        return result || dispatchTransaction(code, request, response, flags);
    }
}
