/*
 * Holds a driving licence's fields, copied out of a CardInfo by decode, and carries them across a
 * Parcel. decode reads four string fields by key and takes the CardInfo's display image, not its
 * card region, as stdCardIm. Keys absent from the result text stay null. writeToParcel and CREATOR
 * must read and write the fields in the same order.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A driving licence.
 */
public class EXDRCardResult implements Parcelable {

    public String name;
    public String cardnum;
    public String drivetype;
    public String validdate;
    public Bitmap stdCardIm;

    public static EXDRCardResult decode(CardInfo info) {
        // A null CardInfo gives null instead of throwing, so callers must check the return value.
        if (info == null) return null;
        EXDRCardResult result = new EXDRCardResult();
        result.name = info.getField("name");
        result.cardnum = info.getField("cardnum");
        result.drivetype = info.getField("drivetype");
        result.validdate = info.getField("validdate");
        result.stdCardIm = info.image;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data has no field names, so this order must match createFromParcel exactly.
        dest.writeString(name);
        dest.writeString(cardnum);
        dest.writeString(drivetype);
        dest.writeString(validdate);
        dest.writeParcelable(stdCardIm, flags);
    }

    public static final Creator<EXDRCardResult> CREATOR = new Creator<EXDRCardResult>() {
        @Override
        public EXDRCardResult createFromParcel(Parcel in) {
            EXDRCardResult result = new EXDRCardResult();
            result.name = in.readString();
            result.cardnum = in.readString();
            result.drivetype = in.readString();
            result.validdate = in.readString();
            result.stdCardIm = in.readParcelable(Bitmap.class.getClassLoader());
            return result;
        }

        @Override
        public EXDRCardResult[] newArray(int size) {
            return new EXDRCardResult[size];
        }
    };
}
