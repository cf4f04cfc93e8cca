/*
 * Draws a crop guide on a canvas: a closed quadrilateral through four corners, a ring at each
 * corner, and two lines across each pair of opposite edges at their thirds. The corners come from
 * an eight-value vertex array read relative to a crop rectangle. draw dereferences that rectangle,
 * so setCropViewRectF must be called before the first draw; the vertex array starts as eight zeros
 * until setVertex replaces it.
 */
package dalravex.cardrec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class FloatDrawable extends BitmapDrawable {

	private Paint mLinePaint;

	/**
	 * Four corner pairs in the order top-left, top-right, bottom-left, bottom-right; draw takes
	 * the first value of each pair as a downward offset from the crop top and the second as a
	 * leftward offset from the crop right.
	 */
	private double vertex[];
	private RectF cropViewRectf;

	private Drawable mCropPointDrawable;

	private Context mContext;

	public FloatDrawable(Context context) {
		
		mLinePaint = new Paint();
		mLinePaint.setARGB(200, 50, 50, 50);
		mLinePaint.setStrokeWidth(3);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setAntiAlias(true);
		// setColor replaces the whole colour set by setARGB above, alpha included, so strokes are
		// drawn opaque white.
		mLinePaint.setColor(Color.WHITE);
		
		vertex = new double[8];
		mContext = context;
		init();
	}

	public double[] getVertex() {
		return vertex;
	}

	/**
	 * Keeps the caller's array itself, so later writes to it show up on the next draw.
	 */
	public void setVertex(double[] vertex) {
		this.vertex = vertex;
	}

	private Point leftPoint1,leftPoint2;
	private Point topPoint1,topPoint2;
	private Point rightPoint1,rightPoint2;
	private Point bottomPoint1,bottomPoint2;

	@Override
	public void draw(Canvas canvas) {


		double[] quad = getVertex();

		// Example: right 1000, top 100, quad[0] 50 and quad[1] 200 give top-left (800, 150); the
		// int casts truncate fractions.
		Point topLeft = new Point((int) (cropViewRectf.right - quad[1]),
				(int) (cropViewRectf.top + quad[0]));
		Point topRight = new Point((int) (cropViewRectf.right - quad[3]),
				(int) (cropViewRectf.top + quad[2]));
		Point bottomLeft = new Point((int) (cropViewRectf.right - quad[5]),
				(int) (cropViewRectf.top + quad[4]));
		Point bottomRight = new Point((int) (cropViewRectf.right - quad[7]),
				(int) (cropViewRectf.top + quad[6]));

		// Visiting the corners in the order TL, TR, BR, BL keeps the outline from crossing itself,
		// and the last lineTo closes it back at top-left.
		Path path = new Path();
		path.moveTo(topLeft.x, topLeft.y);
		path.lineTo(topRight.x, topRight.y);
		path.lineTo(bottomRight.x, bottomRight.y);
		path.lineTo(bottomLeft.x, bottomLeft.y);
		path.lineTo(topLeft.x, topLeft.y);// 闭合
		path.setLastPoint(topLeft.x, topLeft.y);
		canvas.drawPath(path, mLinePaint);
		
		// 四个顶点
		canvas.drawCircle(topLeft.x, topLeft.y, 30, mLinePaint);
		canvas.drawCircle(topRight.x, topRight.y, 30, mLinePaint);
		canvas.drawCircle(bottomLeft.x, bottomLeft.y, 30, mLinePaint);
		canvas.drawCircle(bottomRight.x, bottomRight.y, 30, mLinePaint);
		
		// 画三等分网格线：2条横线，2条竖线
		
		leftPoint1 = new Point(topLeft.x + (bottomLeft.x - topLeft.x) / 3,topLeft.y + (bottomLeft.y - topLeft.y) / 3);
		// Third points use integer division measured from the first corner; a left edge running
		// from y 0 to y 100 gives y values 33 and 66.
		leftPoint2 = new Point(topLeft.x + 2 * (bottomLeft.x - topLeft.x) / 3,topLeft.y + 2 * (bottomLeft.y - topLeft.y) / 3);
		
		topPoint1 = new Point(topLeft.x + (topRight.x - topLeft.x) / 3,topLeft.y + (topRight.y - topLeft.y) / 3);
		topPoint2 = new Point(topLeft.x + 2 * (topRight.x - topLeft.x) / 3,topLeft.y + 2 * (topRight.y - topLeft.y) / 3);
		
		rightPoint1 = new Point(topRight.x + (bottomRight.x - topRight.x) / 3,topRight.y + (bottomRight.y - topRight.y) / 3);
		rightPoint2 = new Point(topRight.x + 2* (bottomRight.x - topRight.x) / 3,topRight.y + 2* (bottomRight.y - topRight.y) / 3);
		
		
		bottomPoint1 = new Point(bottomLeft.x + (bottomRight.x - bottomLeft.x) / 3,bottomLeft.y + (bottomRight.y - bottomLeft.y) / 3);
		bottomPoint2 = new Point(bottomLeft.x + 2 * (bottomRight.x - bottomLeft.x) / 3,bottomLeft.y + 2 * (bottomRight.y - bottomLeft.y) / 3);
		
		// Horizontal grid lines join matching third points on the left and right edges, and
		// vertical ones join those on the top and bottom edges, so the grid follows a skewed quad.
		canvas.drawLine(leftPoint1.x,leftPoint1.y,rightPoint1.x,rightPoint1.y, mLinePaint);
		canvas.drawLine(leftPoint2.x,leftPoint2.y,rightPoint2.x,rightPoint2.y, mLinePaint);
		
		canvas.drawLine(topPoint1.x,topPoint1.y,bottomPoint1.x,bottomPoint1.y, mLinePaint);
		canvas.drawLine(topPoint2.x,topPoint2.y,bottomPoint2.x,bottomPoint2.y, mLinePaint);
		
	}
	
	

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
	}

	public void setCropViewRectF(RectF cropViewRectf) {
		this.cropViewRectf = cropViewRectf;
	}
	private void init() {
		
	}
}
