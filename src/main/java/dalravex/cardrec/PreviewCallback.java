package dalravex.cardrec;

import android.hardware.Camera;

import dalravex.exocrengine.DALRAVEXEngine;

/**
 * Runs quad detection on each preview frame and hands the outcome to the scan page.
 */
final class PreviewCallback implements Camera.PreviewCallback {

	private final CaptureActivity activity;

	PreviewCallback(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		double[] vertex = new double[8];
		// focus, reflective, area, point and angle errors, as the engine reports them
		int[] errors = new int[5];
		int found = DALRAVEXEngine.nativeDetectCardQuadRawdat(data, size.width, size.height, vertex, errors);
		DebugLog.i("preview " + size.width + "x" + size.height + " card " + found);
		activity.onQuad(found == 1, vertex, errors);
	}
}
