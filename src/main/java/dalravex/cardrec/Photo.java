/*
 * Draws a photo icon centred on the current canvas origin, scaled to the size given at
 * construction. The icon is the one RecCardManager holds when it has one; otherwise a drawable
 * resource is decoded on every draw.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

class Photo {
	private final static String TAG = Photo.class.getSimpleName();

	private final static int BG_ALPHA = 96;
	private final static float CORNER_RADIUS = 5;

	private float mWidth;
	private float mHeight;
	private boolean mOn = false;

	public Photo(float viewWidth,float viewHeight){
		mWidth = viewWidth;
		mHeight = viewHeight;
	}
	
	public void draw(Canvas canvas,Context context) {

		canvas.save();
		Bitmap bitmap = null;
		if(RecCardManager.getInstance().isHasPhotoIcon()){
			bitmap = RecCardManager.getInstance().getPhotoIcon();
		}else{
			int image_id = ViewUtil.getResourseIdByName("drawable", "dalravex_view_quadphoto");
			bitmap = BitmapFactory.decodeResource(context.getResources(),image_id);
		}
		
		// Shifting by half the size centres the image: a 100 by 60 size covers (-50,-30) to
		// (50,30); save and restore keep the shift from carrying over to later drawing.
		canvas.translate(-mWidth / 2, -mHeight / 2);
		drawImage(canvas, bitmap, 0, 0, (int) mWidth, (int) mHeight, 0,0);
		canvas.restore();
	}

	public void drawImage(Canvas canvas, Bitmap bitmap, int x, int y, int w, int h,
                          int bx, int by) {
		Rect src = new Rect();// 图片 >>原矩形
		Rect dst = new Rect();// 屏幕 >>目标矩形

		// src is filled in, but drawBitmap is given null as its source, so the whole bitmap is
		// scaled into dst.
		src.left = bx;
		src.top = by;
		src.right = bx + w;
		src.bottom = by + h;

		// 下面这部分是设置要显示的位置
		dst.left = x;
		dst.top = y;
		dst.right = x + w;
		dst.bottom = y + h;

		// 调用该方法就可以画图了，整张图片缩放到dst的位置
		canvas.drawBitmap(bitmap, null, dst, null);
	}
}
