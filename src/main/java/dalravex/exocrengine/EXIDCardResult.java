/*
 * Holds an ID card's side and fields, copied out of a CardInfo by decode, and carries them across
 * a Parcel. The side number is parsed from the "type" field; the other fields are copied as
 * strings, and absent ones stay null. As with the other result types, stdCardIm is the CardInfo's
 * display image. writeToParcel and CREATOR must use the same field order.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ID card: type 1 is the portrait side (name, cardnum, address), type 2 the emblem side
 * (validdate).
 */
public class EXIDCardResult implements Parcelable {

    public int type;
    public String name;
    public String cardnum;
    public String address;
    public String validdate;
    public Bitmap stdCardIm;

    public static EXIDCardResult decode(CardInfo info) {
        // A null CardInfo gives null instead of throwing.
        if (info == null) return null;
        EXIDCardResult result = new EXIDCardResult();
        try {
            // A missing "type" key falls back to "0" and so gives 0. Text that is not a number,
            // such as "front", throws and is caught below, so 0 always means the side is unknown.
            result.type = Integer.parseInt(info.fields.getString("type", "0"));
        } catch (NumberFormatException e) {
            result.type = 0;
        }
        result.name = info.getField("name");
        result.cardnum = info.getField("cardnum");
        result.address = info.getField("address");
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
        // The int comes first, then the strings and the bitmap; createFromParcel must read them
        // back in exactly this sequence.
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(cardnum);
        dest.writeString(address);
        dest.writeString(validdate);
        dest.writeParcelable(stdCardIm, flags);
    }

    public static final Creator<EXIDCardResult> CREATOR = new Creator<EXIDCardResult>() {
        @Override
        public EXIDCardResult createFromParcel(Parcel in) {
            EXIDCardResult result = new EXIDCardResult();
            result.type = in.readInt();
            result.name = in.readString();
            result.cardnum = in.readString();
            result.address = in.readString();
            result.validdate = in.readString();
            result.stdCardIm = in.readParcelable(Bitmap.class.getClassLoader());
            return result;
        }

        @Override
        public EXIDCardResult[] newArray(int size) {
            return new EXIDCardResult[size];
        }
    };
}
