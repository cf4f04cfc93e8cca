/*
 * Handles a still camera capture for the capture activity. It decodes the JPEG bytes into an ARGB
 * bitmap, asks the native engine for a card quadrilateral, and falls back to the full image
 * corners when none is found. It then posts messages to the activity's handler. The activity is
 * cleared afterwards, so later captures do nothing until SetActivity is called again.
 */
package dalravex.cardrec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Message;

import dalravex.exocrengine.DALRAVEXEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class PictureCallback implements Camera.PictureCallback {
	private static final String TAG = PictureCallback.class.getSimpleName();

	private CaptureActivity activity = null;

	void SetActivity(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (activity != null) {
			activity.stopPb();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			DebugLog.i("pic-width:" + width + "pic-height:" + height);

			double[] vertex = new double[8];

			DALRAVEXEngine.nativeDetectCardQuadStill(mBitmap, vertex, 1000);

			// All eight values being zero means no quad was found; the fallback uses the image
			// corners, e.g. an 800 by 600 image gives (0,0), (800,0), (0,600), (800,600).
			if ((vertex[0] == 0) && (vertex[1] == 0) && (vertex[2] == 0)
					&& (vertex[3] == 0) && (vertex[4] == 0) && (vertex[5] == 0)
					&& (vertex[6] == 0) && (vertex[7] == 0))

			{
				vertex[0] = 0;
				vertex[1] = 0;
				vertex[2] = width;
				vertex[3] = 0;
				vertex[4] = 0;
				vertex[5] = height;
				vertex[6] = width;
				vertex[7] = height;
			}

			if (data != null) {
				Message msg = Message
						.obtain(this.activity.getHandler(), ViewUtil.getResourseIdByName("id", "dalravex_msg_decode_succeeded"), mBitmap);

				msg.sendToTarget();

			}

			Message msg = Message.obtain(this.activity.getHandler(), ViewUtil.getResourseIdByName("id","dalravex_msg_decode_failed"));
			msg.sendToTarget();

			this.activity = null;

		}

	}

	/**
	 * Writes one luminance byte per pixel in row order, so the buffer needs width*height bytes.
	 * The weights sum to 1, so mid grey 128 maps to 128, which the byte cast stores as -128.
	 */
	private static void convert2Gray(Bitmap bmp, byte[] sensorOutputBuffer,
			int width, int height) {
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		int sensorOutputIndex = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pix = pixels[sensorOutputIndex];
				// 按 0.3R + 0.59G + 0.11B 计算灰度
				double red = ((pix & 0x00FF0000) >> 16) * 0.3;
				double green = ((pix & 0x0000FF00) >> 8) * 0.59;
				double blue = ((pix & 0x000000FF)) * 0.11;

				byte gray = (byte) (red + green + blue);
				sensorOutputBuffer[sensorOutputIndex] = gray;
				sensorOutputIndex++;
			}
		}
	}

	/**
	 * Writes the raw bytes to a DCIM file named after the current time; failures only print a
	 * stack trace, and the path is returned either way.
	 */
	private static String saveImage(byte[] imagedata) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		String path = Environment.getExternalStorageDirectory()
				+ File.separator + Environment.DIRECTORY_DCIM + File.separator
				+ date + ".jpg";
		try {
			File file = new File(path);

			FileOutputStream op = new FileOutputStream(file);

			op.write(imagedata);
			op.flush();
			op.close();
		}

		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}
}
