package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recognised card: the engine's result text parsed into fields, with its images. The text holds
 * one field a line as "key:value"; "cardtype" is the card's EXCARD_TYPE_* number, the other keys
 * are the fields of that card (see README).
 */
public class CardInfo implements Parcelable {

    /** The fields of the result text, by key */
    public Bundle fields = new Bundle();
    /** The image the result is shown with: the whole photo or the card's region */
    public Bitmap image;
    /** The card's region */
    public Bitmap cardImage;

    public CardInfo() {
    }

    public void parseRecoResult(String result, Bitmap image, Bitmap cardImage) {
        this.image = image;
        this.cardImage = cardImage;
        if (result == null) return;
        for (String line : result.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                fields.putString(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
    }

    public String getField(String key) {
        return fields.getString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(fields);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(cardImage, flags);
    }

    public static final Creator<CardInfo> CREATOR = new Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            CardInfo info = new CardInfo();
            info.fields = in.readBundle(CardInfo.class.getClassLoader());
            info.image = in.readParcelable(Bitmap.class.getClassLoader());
            info.cardImage = in.readParcelable(Bitmap.class.getClassLoader());
            return info;
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
