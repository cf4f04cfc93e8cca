/*
 * Recognises a card in a still image. photoRec(Intent) shows a progress dialog and decodes the
 * chosen image on a worker thread with downsampling. It runs native recognition through _photoRec,
 * then posts one empty message to MyHandler, which dismisses the dialog and reports success or
 * failure through RecCardManager. The worker passes its outcome to the handler through the
 * bSucceed, mCardInfo and srcBitmap fields. The static photoRec(Bitmap, cardType) runs the same
 * recognition on the caller's thread and returns the parsed CardInfo, or null when nothing is
 * recognised.
 */
package dalravex.cardrec;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import dalravex.exocrengine.CardInfo;
import dalravex.exocrengine.DALRAVEXEngine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

class QuadPhoto {
	private ProgressDialog pd;
	/**
	 * Starts false, so on a fresh instance a run that throws before recognition is reported as a
	 * failure.
	 */
	private boolean bSucceed;

	/**
	 * Holds QuadPhoto weakly so a queued message does not keep it alive; once it has been
	 * collected, the message is ignored.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<QuadPhoto> weakReference;

		public MyHandler(QuadPhoto quadPhoto) {
			weakReference = new WeakReference<QuadPhoto>(quadPhoto);
		}

		/**
		 * Acts on every message after normal dispatch, whatever its what value; photoRec(Intent)
		 * sends one message per run.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			QuadPhoto quadPhoto = weakReference.get();
			if (quadPhoto == null) {
				return;
			}

			// The dialog is dismissed only while the activity is still live, so a finishing
			// activity's dialog is left alone.
			if (quadPhoto.mActivity != null
					&& !quadPhoto.mActivity.isFinishing()) {
				if (quadPhoto.pd.isShowing()) {
					quadPhoto.pd.dismiss();
				}
			}
			
			// On success the result goes to RecCardManager and mCardInfo is cleared. In custom
			// mode the activity stays open and only the custom callback is told; otherwise the
			// activity finishes.
			if(quadPhoto.bSucceed){
				RecCardManager.getInstance().setStatus(
						Status.SCAN_SUCCESS);
				RecCardManager.getInstance().setResult(quadPhoto.mCardInfo);
				quadPhoto.mCardInfo = null;
				
				if(RecCardManager.getInstance().isCustom()){
					RecCardManager.getInstance().customNativeOnDetected(true);
				}else{
					RecCardManager.getInstance().nativeOnDetected();
					quadPhoto.mActivity.finish();
				}
				
			}else{
				// On failure in non-custom mode the decoded source is stored as the failed image;
				// it is null if decoding returned null.
				if(RecCardManager.getInstance().isCustom()){
					RecCardManager.getInstance().customNativeOnDetected(false);
				}else{
					RecCardManager.getInstance().setStatus(
							Status.SCAN_FAILED);
					RecCardManager.getInstance().setFailedBitmap(
							quadPhoto.srcBitmap);

					RecCardManager.getInstance().nativeOnDetected();
					quadPhoto.mActivity.finish();
				}
				
			}
		}
	}

	private MyHandler mHandler;

	private CaptureActivity mActivity;

	/**
	 * Leaves mActivity and mHandler null, so only the static photoRec works with such an instance.
	 */
	public QuadPhoto() {

	}

	public QuadPhoto(CaptureActivity activity) {
		mActivity = activity;
		mHandler = new MyHandler(this);
	}

	/**
	 * Decoded image written by the worker; MyHandler stores it as the failed image when
	 * recognition fails.
	 */
	private Bitmap srcBitmap = null;
	/**
	 * Recognition result written by the worker and cleared once MyHandler has passed it on.
	 */
	private CardInfo mCardInfo;

	/**
	 * The dialog is shown before the worker starts, so MyHandler always finds pd set when it
	 * checks isShowing.
	 */
	public void photoRec(final Intent data) {
		pd = ProgressDialog.show(
				mActivity,
				null,
				"\u6b63\u5728\u8bc6\u522b\uff0c\u8bf7\u7a0d\u5019",
				false, true);
		new Thread() {
			@Override
			public void run() {
				Uri uri = data.getData();
				ContentResolver cr = mActivity.getContentResolver();
				try {

					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the dimensions. That stream is then used up, so a
					// second one is opened for the real decode.
					options.inJustDecodeBounds = true;
					InputStream in = cr.openInputStream(uri);
					BitmapFactory.decodeStream(in, null,
							options);
					in.close();
					// maxLen holds the shorter side; above 2000 the sample size becomes its whole
					// thousands, e.g. a 4000 by 3000 image gives 3, while a 3000 by 2000 one stays
					// at 1.
					int maxLen = Math
							.min(options.outHeight, options.outWidth);
					int scale = 1;
					if (maxLen > 2000) {
						scale = (int) ((float) maxLen / 1000);
					}
					options.inJustDecodeBounds = false;
					options.inSampleSize = scale;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					in = cr.openInputStream(uri);
					srcBitmap = BitmapFactory.decodeStream(
							in, null, options);
					in.close();
					// A null decode is not recognised: the message below reports it as failed.
					if (srcBitmap != null) {
						_photoRec(srcBitmap);
					}
				} catch (Exception e) {
					Log.e("ydbs", "photoRec" + e.getMessage());
				}
				// Sent outside the try, so the handler runs even after an exception, and the
				// failure path then reports it.
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Creates only the last directory of savePath; write errors print a stack trace, and the File
	 * is returned whether or not it was written.
	 */
	private File saveFile(Bitmap mBitmap, String savePath, String filename) {
		File file = new File(savePath);
		if (!file.exists()) {
			file.mkdir();
		}
		File filePic = new File(savePath, filename);
		try {

			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(filePic));
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return filePic;
	}

	/**
	 * Sets mCardInfo and bSucceed for MyHandler; a non-null region from the engine is the only
	 * success test.
	 */
	private void _photoRec(Bitmap srcBitmap) {
		byte[] buffer = new byte[8000];
		int nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD;
		// Card types this switch does not list keep the ID card default. A null type throws from
		// the switch, and photoRec's catch turns that into a failure report.
		switch (RecCardManager.getInstance().getmCardType()) {
			case DALRAVEXCardTypeIDCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD;
				break;
			case DALRAVEXCardTypeDRCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_DRCARD;
				break;
			case DALRAVEXCardTypeVECARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_VECARD;
				break;
			case DALRAVEXCardTypeIDCARD_TMP:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_TMP;
				break;
			case DALRAVEXCardTypeHKIDCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_HKIDCARD;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ00:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_GAJMLWNDTXZ00;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ13:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_GAJMLWNDTXZ13;
				break;
			case DALRAVEXCardTypeTWJMLWNDTXZ15:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_TWJMLWNDTXZ15;
				break;
			case DALRAVEXCardTypePASSPORT:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_PASSPORT;
				break;
			case DALRAVEXCardTypeVECARD_2RDPAGE:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_VECARD_2RDPAGE;
				break;
			case DALRAVEXCardTypeQYYYZZ3IN1:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_QYYYZZ3IN1;
				break;
			case DALRAVEXCardTypeBEIJINGTONG:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_BEIJINGTONG;
				break;
			case DALRAVEXCardTypeIDCARDFOREGIN:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_FOREIGN;
				break;
			case DALRAVEXCardTypeGANGAOTAI:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_GANYAOTAI;
				break;
			case DALRAVEXCardTypeIDCARDAOMEN:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_AOMEN;
				break;
		}

		// The extract mode passed to the engine depends on isRecPhotoHard and is sent together
		// with the configured margin.
		if (RecCardManager.getInstance().isRecPhotoHard()) {
			DALRAVEXEngine.nativeSetExtractImageMode2(12, RecCardManager
					.getInstance().getMargin());
		} else {
			DALRAVEXEngine.nativeSetExtractImageMode2(15, RecCardManager
					.getInstance().getMargin());
		}

		double[] vertex = new double[8];

		// The detected quad is used only by the general recogniser in the last branch; the IDCARD,
		// DRCARD and VECARD branches call their own still-image recognisers, which take no vertex.
		DALRAVEXEngine.nativeDetectCardQuadStill(srcBitmap, vertex, 1);

		Bitmap region = null;
		int[] resultInfo = new int[16];
		long t1 = System.currentTimeMillis();

		if (nCardType == DALRAVEXEngine.EXCARD_TYPE_IDCARD) {

			region = DALRAVEXEngine.nativeRecoIDCardV3StillImage(srcBitmap, 0, 1,
					buffer, buffer.length, resultInfo);

		} else if (nCardType == DALRAVEXEngine.EXCARD_TYPE_DRCARD) {

			region = DALRAVEXEngine.nativeRecoDRCardV3StillImage(srcBitmap, 0, 1,
					buffer, buffer.length, resultInfo);

		} else if (nCardType == DALRAVEXEngine.EXCARD_TYPE_VECARD) {

			region = DALRAVEXEngine.nativeRecoVECardV3StillImage(srcBitmap, 0, 1,
					buffer, buffer.length, resultInfo);

		} else {

			region = DALRAVEXEngine.nativeRecoCardQuadStill(srcBitmap, vertex,
					buffer, buffer.length, 1, nCardType, resultInfo);
		}

		long t2 = System.currentTimeMillis();

		if (region != null) {
			int i = 0;
			// Finds the text length up to the first zero byte, or all 8000 bytes if there is none;
			// e.g. "ABC" followed by 0 gives 3. The bytes are then decoded as GBK, and result
			// stays null if that charset is unavailable.
			while (i < buffer.length) {
				if (buffer[i] == 0) {
					break;
				}
				i++;
			}
			String result = null;
			try {
				result = new String(buffer, 0, i, "gbk");
				Log.i("ydbs_photoRec", result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			CardInfo cardInfo = new CardInfo();
			// With isPhotoRecUseOriginalImg set, the full source image is passed alongside the
			// cropped region; otherwise the region is passed for both.
			if (RecCardManager.getInstance().isPhotoRecUseOriginalImg()) {
				cardInfo.parseRecoResult(result, srcBitmap, region);
			} else {
				cardInfo.parseRecoResult(result, region, region);
			}
			mCardInfo = cardInfo;
			bSucceed = true;
		}
		else{
			bSucceed = false;
		}

	}
	/**
	 * Uses the same type mapping, extract mode, detection and parsing as _photoRec, but runs
	 * synchronously with no dialog or handler, and returns null when the engine gives no region.
	 */
	public static CardInfo photoRec(Bitmap bitmap , RecCardManager.cardType cardType){
		
		byte[] buffer = new byte[8000];
		int nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD;
		switch (cardType) {
			case DALRAVEXCardTypeIDCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD;
				break;
			case DALRAVEXCardTypeDRCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_DRCARD;
				break;
			case DALRAVEXCardTypeVECARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_VECARD;
				break;
			case DALRAVEXCardTypeIDCARD_TMP:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_TMP;
				break;
			case DALRAVEXCardTypeHKIDCARD:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_HKIDCARD;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ00:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_GAJMLWNDTXZ00;
				break;
			case DALRAVEXCardTypeGAJMLWNDTXZ13:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_GAJMLWNDTXZ13;
				break;
			case DALRAVEXCardTypeTWJMLWNDTXZ15:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_TWJMLWNDTXZ15;
				break;
			case DALRAVEXCardTypePASSPORT:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_PASSPORT;
				break;
			case DALRAVEXCardTypeVECARD_2RDPAGE:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_VECARD_2RDPAGE;
				break;
			case DALRAVEXCardTypeQYYYZZ3IN1:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_QYYYZZ3IN1;
				break;
			case DALRAVEXCardTypeBEIJINGTONG:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_BEIJINGTONG;
				break;
			case DALRAVEXCardTypeIDCARDFOREGIN:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_FOREIGN;
				break;
			case DALRAVEXCardTypeGANGAOTAI:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_GANYAOTAI;
				break;
			case DALRAVEXCardTypeIDCARDAOMEN:
				nCardType = DALRAVEXEngine.EXCARD_TYPE_IDCARD_AOMEN;
				break;
		}

		if (RecCardManager.getInstance().isRecPhotoHard()) {
			DALRAVEXEngine.nativeSetExtractImageMode2(12, RecCardManager
					.getInstance().getMargin());
		} else {
			DALRAVEXEngine.nativeSetExtractImageMode2(15, RecCardManager
					.getInstance().getMargin());
		}

		double[] vertex = new double[8];
		DALRAVEXEngine.nativeDetectCardQuadStill(bitmap, vertex, 1);

		Bitmap region = null;
		int[] resultInfo = new int[16];

		if (nCardType == DALRAVEXEngine.EXCARD_TYPE_IDCARD) {
			region = DALRAVEXEngine.nativeRecoIDCardV3StillImage(bitmap, 0, 1,
					buffer, buffer.length, resultInfo);
		} else if (nCardType == DALRAVEXEngine.EXCARD_TYPE_DRCARD) {
			region = DALRAVEXEngine.nativeRecoDRCardV3StillImage(bitmap, 0, 1,
					buffer, buffer.length, resultInfo);
		} else if (nCardType == DALRAVEXEngine.EXCARD_TYPE_VECARD) {
			region = DALRAVEXEngine.nativeRecoVECardV3StillImage(bitmap, 0, 1,
					buffer, buffer.length, resultInfo);
		} else {
			region = DALRAVEXEngine.nativeRecoCardQuadStill(bitmap, vertex,
					buffer, buffer.length, 1, nCardType, resultInfo);
		}

		// Logs the first resultInfo value whatever the outcome.
		Log.i("ydbs", "_photoRec:" + resultInfo[0]);

		if (region != null) {
			int i = 0;
			while (i < buffer.length) {
				if (buffer[i] == 0) {
					break;
				}
				i++;
			}
			String result = null;
			try {
				result = new String(buffer, 0, i, "gbk");
				Log.i("ydbs_photoRec", result);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			CardInfo cardInfo = new CardInfo();
			if (RecCardManager.getInstance().isPhotoRecUseOriginalImg()) {
				cardInfo.parseRecoResult(result, bitmap, region);
			} else {
				cardInfo.parseRecoResult(result, region, region);
			}

			return cardInfo;
		}

		return null;
	
	}

	/**
	 * Null until photoRec(Intent) has shown the dialog.
	 */
	public ProgressDialog getDialog() {
		return pd;
	}

}
