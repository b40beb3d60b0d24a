package advertising;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of the Google Play Services advertising identifier service.
 */
public interface AdvertisingIdService extends IInterface {
    /**
     * Returns the advertising identifier.
     */
    String getId() throws RemoteException;

    /**
     * Returns the user's opt-out value.
     */
    boolean isLimitAdTrackingEnabled() throws RemoteException;

    /**
     * Sends the user's opt-out value.
     */
    boolean setOptOut(boolean enable) throws RemoteException;
}
