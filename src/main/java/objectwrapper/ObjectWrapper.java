/*
 * Binder interface whose Stub.asInterface returns null for a null binder, the same-process
 * implementation found under the descriptor, or else an ObjectWrapperProxy around the binder.
 */
package objectwrapper;

import android.os.IBinder;
import android.os.IInterface;

import remoting.aidl.RemoteStub;

public interface ObjectWrapper extends IInterface {
    public static abstract class Stub extends RemoteStub implements ObjectWrapper {

        public static ObjectWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
                return localInterface instanceof ObjectWrapper ? (ObjectWrapper)localInterface : new ObjectWrapperProxy(binder);
            }
        }

        public Stub() {
            // Hands RemoteStub the same descriptor string that asInterface queries.
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }
    }
}
