/*
 * Parcelable pair of an enabled flag and an optional binder, written in safeparcel format as field
 * 1 and field 2. VideoOptionsParcelCreator reads those same ids back into a new instance.
 */
package app.ads.data;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.tw;
import com.google.android.gms.internal.ads.uw;

public final class VideoOptionsParcel extends safeparcel.ParcelableBase {
   public static final Parcelable.Creator<VideoOptionsParcel> CREATOR = new VideoOptionsParcelCreator();
   public final boolean enabled;
   public final IBinder binder;

   public VideoOptionsParcel(boolean enabled, IBinder binder) {
      this.enabled = enabled;
      this.binder = binder;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public final uw getStub() {
      // A null binder yields null rather than being passed to tw.G5.
      if (this.binder == null) {
         return null;
      } else {
         uw stub = tw.G5(this.binder);
         return stub;
      }
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      // These field ids must match the ids the creator checks, or a value read back falls to its
      // default.
      int start = safeparcel.ParcelWriter.beginObject(out);
      safeparcel.ParcelWriter.writeBoolean(out, 1, this.isEnabled());
      safeparcel.ParcelWriter.writeBinder(out, 2, this.binder, false);
      safeparcel.ParcelWriter.endObject(out, start);
   }
}
