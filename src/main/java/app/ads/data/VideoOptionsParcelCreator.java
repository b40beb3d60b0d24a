/*
 * Rebuilds a VideoOptionsParcel from a safeparcel stream. It reads fields until the object's end
 * position, then constructs the instance from whatever values were found.
 */
package app.ads.data;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class VideoOptionsParcelCreator implements Parcelable.Creator {
   public VideoOptionsParcelCreator() {
   }

   @Override
   public final Object createFromParcel(Parcel in) {
      int end = safeparcel.ParcelReader.readObjectEnd(in);
      boolean enabled = false;

      IBinder binder;
      boolean nextEnabled;
      // Fields may come in any order. Id 1 sets the flag, id 2 sets the binder, and any other id
      // is skipped, so unknown fields are tolerated. A repeated id keeps its last value, and a
      // missing field stays false or null.
      for(binder = null; in.dataPosition() < end; enabled = nextEnabled) {
         int header = safeparcel.ParcelReader.readFieldHeader(in);
         int fieldId = safeparcel.ParcelReader.getFieldId(header);
         IBinder nextBinder;
         if(fieldId != 1) {
            if(fieldId != 2) {
               safeparcel.ParcelReader.skipField(in, header);
               nextBinder = binder;
               nextEnabled = enabled;
            } else {
               nextBinder = safeparcel.ParcelReader.readBinder(in, header);
               nextEnabled = enabled;
            }
         } else {
            nextEnabled = safeparcel.ParcelReader.readBoolean(in, header);
            nextBinder = binder;
         }

         binder = nextBinder;
      }

      safeparcel.ParcelReader.checkAtEnd(in, end);
      return new VideoOptionsParcel(enabled, binder);
   }

   @Override
   public final Object[] newArray(int size) {
      return new VideoOptionsParcel[size];
   }
}
