package dalravex.bankcard;

import android.graphics.Bitmap;

/**
 * A bank card: its number (null when none was read), the bank's details and its images.
 */
public class EXBankCardInfo {

    public String strNumbers;
    public String strBankName;
    public String strCardName;
    public String strCardType;
    /** The card's region */
    public Bitmap bitmap;
    /** The whole image it was read from */
    public Bitmap fullImage;
}
