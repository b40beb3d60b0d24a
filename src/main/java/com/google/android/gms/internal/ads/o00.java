/*
 * Binder stub for the callback interface whose descriptor is handed to qj. G5 adapts an IBinder to
 * p00: null yields null, a same-process object that implements p00 is returned directly, and any
 * other binder is wrapped in n00. F5 serves incoming calls.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.ArrayList;

public abstract class o00 extends qj implements p00 {
  public o00() {
    super("com.google.android.gms.ads.internal.initialization.IInitializationCallback");
  }

  public static p00 G5(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.initialization.IInitializationCallback");
      return localInterface instanceof p00 ? (p00)localInterface : new n00(binder);
    }
  }

  // Transaction code 1 carries the typed list passed on to S2.
  @Override
  public final boolean F5(int code, Parcel data, Parcel reply, int flags) {
    if (code == 1) {
      ArrayList list = data.createTypedArrayList(i00.CREATOR);
      rj.c(data);
      this.S2(list);
      reply.writeNoException();
      return true;
    } else {
      // Other codes are reported as not handled.
      return false;
    }
  }
}
