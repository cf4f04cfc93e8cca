/*
 * Holds a vehicle licence's plate number, owner and VIN, copied out of a CardInfo by decode, and
 * carries them across a Parcel. decode copies the three string fields by key, leaving absent ones
 * null, and takes the CardInfo's display image as stdCardIm. writeToParcel and CREATOR must keep
 * the same field order.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vehicle licence.
 */
public class EXVECardResult implements Parcelable {

    public String plateno;
    public String owner;
    public String vin;
    public Bitmap stdCardIm;

    public static EXVECardResult decode(CardInfo info) {
        // A null CardInfo gives null instead of throwing.
        if (info == null) return null;
        EXVECardResult result = new EXVECardResult();
        result.plateno = info.getField("plateno");
        result.owner = info.getField("owner");
        result.vin = info.getField("vin");
        result.stdCardIm = info.image;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel, because the Parcel holds only values and no
        // names.
        dest.writeString(plateno);
        dest.writeString(owner);
        dest.writeString(vin);
        dest.writeParcelable(stdCardIm, flags);
    }

    public static final Creator<EXVECardResult> CREATOR = new Creator<EXVECardResult>() {
        @Override
        public EXVECardResult createFromParcel(Parcel in) {
            EXVECardResult result = new EXVECardResult();
            result.plateno = in.readString();
            result.owner = in.readString();
            result.vin = in.readString();
            result.stdCardIm = in.readParcelable(Bitmap.class.getClassLoader());
            return result;
        }

        @Override
        public EXVECardResult[] newArray(int size) {
            return new EXVECardResult[size];
        }
    };
}
