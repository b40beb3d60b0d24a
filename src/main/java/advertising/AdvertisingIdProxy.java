package advertising;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy implementing the {@link AdvertisingIdService} interface.
 */
public final class AdvertisingIdProxy extends BaseInterfaceProxy implements AdvertisingIdService{
    /**
     * Hands over only the binder, since the base class fixes the descriptor itself.
     */
    public AdvertisingIdProxy(IBinder impl) {
        super(impl, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    /**
     * Gets the advertising identifier.
     */
    @Override
    public String getId() throws RemoteException {
        // Transaction codes 1, 6 and 2 must match the service's numbering. The returned reply is
        // recycled here after reading.
        Parcel obtain = transact(1, createRequest());
        String readString = obtain.readString();
        obtain.recycle();
        return readString;
    }

    /**
     * Gets whether the user has opted out of interest-based advertising.
     */
    @Override
    public boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel transact = transact(6, createRequest());
        boolean readBoolean = ParcelUtils.readBoolean(transact);
        transact.recycle();
        return readBoolean;
    }

    /**
     * Sends the opt-out request with the given choice.
     */
    @Override
    public boolean setOptOut(boolean enable) throws RemoteException {
        Parcel createRequest = createRequest();
        ParcelUtils.writeBoolean(createRequest, enable);
        Parcel transact = transact(2, createRequest);
        boolean readBoolean = ParcelUtils.readBoolean(transact);
        transact.recycle();
        return readBoolean;
    }
}
