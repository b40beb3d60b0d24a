/*
 * Carries an enabled flag and two binder handles across a Parcel in the safeparcel field format.
 * The constructor wraps the first binder as a MediaContentInterface. writeToParcel writes the flag
 * as field 1, the wrapped interface's binder as field 2 and the raw second binder as field 3, all
 * inside one begun and ended object.
 */
package app.ads.data;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.tw;
import com.google.android.gms.internal.ads.uw;

import mediacontent.MediaContentInterface;
import mediacontent.MediaContentStub;

public final class MediaContentParcel extends safeparcel.ParcelableBase {
   public static final Parcelable.Creator<MediaContentParcel> CREATOR = new MediaContentParcelCreator();
   public final boolean enabled;
   public final MediaContentInterface mediaContentStub;
   public final IBinder mediaContentBinder;

   public MediaContentParcel(boolean enabled, IBinder mediaContentBinderOrig, IBinder mediaContentBinder) {
      this.enabled = enabled;
      // A null first binder leaves the stub null, and writeToParcel then writes a null binder in
      // field 2.
      this.mediaContentStub = mediaContentBinderOrig != null ? MediaContentStub.asInterface(mediaContentBinderOrig) : null;
      this.mediaContentBinder = mediaContentBinder;
   }

   public final MediaContentInterface getMediaContentStub() {
      return this.mediaContentStub;
   }

   public final uw getVideoController() {
      // Returns null when no second binder was given, instead of passing null on.
      return this.mediaContentBinder == null ? null : tw.G5(this.mediaContentBinder);
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   @Override
   public final void writeToParcel(Parcel out, int flags) {
      int start = safeparcel.ParcelWriter.beginObject(out);
      safeparcel.ParcelWriter.writeBoolean(out, 1, this.isEnabled());
      safeparcel.ParcelWriter.writeBinder(out, 2, this.mediaContentStub == null ? null : this.mediaContentStub.asBinder(), false);
      safeparcel.ParcelWriter.writeBinder(out, 3, this.mediaContentBinder, false);
      safeparcel.ParcelWriter.endObject(out, start);
   }
}
