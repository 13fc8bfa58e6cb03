/*
 * A small image handle that places itself with layout() and reports its drags to a callback.
 * mCurrentX/mCurrentY hold its top-left corner and mWidth/mHeight its image size. Every
 * invalidate() re-lays the view in that box, so setters and touches only change the position and
 * then call invalidate(). Touch down reports the center to startScalingView, moves report it to
 * moveScalingView, and release calls fixAngle. Line duplicates the geometry helper nested in
 * MoveMatrix.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.vellato.android.extension.Logger;

public class ScalingView extends ImageView implements View.OnTouchListener {
	/**
	 * Image size, 0 until an image is set; it serves as the layout size and turns center points
	 * into top-left corners.
	 */
	public int mWidth;
	public int mHeight;
	public float mCurrentX;
	public float mCurrentY;
	/**
	 * Set in the constructor; onTouch calls it on down, move and up, so it must not be null.
	 */
	protected scalingViewCallback mCallback = null;

	public interface scalingViewCallback {
		public void moveScalingView(float aCX, float aCY);
		public void startScalingView(float aCX, float aCY);
		public void fixAngle();
	}
	
	public ScalingView(Context context, scalingViewCallback callback) {
		super(context);

		mCallback = callback;
		mCurrentX = 100;
		mCurrentY = 200;

		// 拡縮用ボタンの大きさを設定しておく
		mWidth = 0;
		mHeight = 0;

		// MATRIXする場合の設定
		this.setScaleType(ScaleType.MATRIX);
		this.setOnTouchListener(this);
		this.setSelected(true);
		this.setLongClickable(false);
	}

	@Override
	public void setImageResource(int drawable) {
		super.setImageResource(drawable);
		// The resource is decoded only to read outWidth and outHeight for the layout size.
		BitmapFactory.Options ops = new BitmapFactory.Options();
		BitmapFactory.decodeResource(getResources(), drawable, ops);
		mWidth = ops.outWidth;
		mHeight = ops.outHeight;
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Expects a non-null drawable, since its intrinsic size is read here.
		mWidth = drawable.getIntrinsicWidth();
		mHeight = drawable.getIntrinsicHeight();
		Logger.d("Width:" + mWidth + ", Height:" + mHeight);
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Places the view at its stored position with the image's size; for example, (100, 200)
		// and a 40×40 image give the box from (100, 200) to (140, 240).
		layout((int) mCurrentX, (int) mCurrentY, (int) mCurrentX + mWidth, (int) mCurrentY + mHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}

	public void setPoint(float currentX, float currentY) {
		// Centers the view on the given point using integer halves of the size, so an odd size is
		// off by half a pixel.
		mCurrentX = currentX - mWidth / 2;
		mCurrentY = currentY - mHeight / 2;
		invalidate();
	}

	public void setScalingViewPosition(DecoItemView aDecoItemView) {
		int centerX = (int) (aDecoItemView.mCurrentX + aDecoItemView.mWidth / 2.0);
		int centerY = (int) (aDecoItemView.mCurrentY + aDecoItemView.mHeight / 2.0);

		// Rotation is in degrees. The half-size vector (w/2, h/2) is rotated and scaled, then
		// added to the item's center, so the handle sits on the corner that is bottom-right when
		// unrotated. Example: an item at (0, 0), 100×50, scale 1 and rotation 0 gives center (50,
		// 25) and corner (100, 50); at 90° the corner moves to (25, 75).
		float rotateAngle = aDecoItemView.mRotation * (float) Math.PI / 180.0f;
		float x = (float) (centerX + (aDecoItemView.mWidth * Math.cos(rotateAngle) / 2.0) * aDecoItemView.mScale
				- (aDecoItemView.mHeight * Math.sin(rotateAngle) / 2.0) * aDecoItemView.mScale);
		float y = (float) (centerY + (aDecoItemView.mWidth * Math.sin(rotateAngle) / 2.0) * aDecoItemView.mScale
				+ (aDecoItemView.mHeight * Math.cos(rotateAngle) / 2.0) * aDecoItemView.mScale);
		mCurrentX = x - mWidth / 2;
		mCurrentY = y - mHeight / 2;
		invalidate();
	}

	protected PointF mPointPrevious = new PointF();
	
	@Override
	public boolean onTouch(View aView, MotionEvent aMotionEvent) {
		switch (aMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Syncs the stored position with where layout actually placed the view before the drag
			// starts.
			mCurrentX = aView.getLeft();
			mCurrentY = aView.getTop();
			// one point
			mPointPrevious.set(aMotionEvent.getRawX(), aMotionEvent.getRawY());
			mCallback.startScalingView(mCurrentX + mWidth / 2, mCurrentY + mHeight / 2);
			break;
		case MotionEvent.ACTION_UP:
			mCallback.fixAngle();
			break;
		case MotionEvent.ACTION_MOVE:
			// ポインタの移動量を求めておく
			PointF pointCurrent = new PointF(aMotionEvent.getRawX(), aMotionEvent.getRawY());
			float difX = pointCurrent.x - mPointPrevious.x;
			float difY = pointCurrent.y - mPointPrevious.y;
			mCurrentX += difX;
			mCurrentY += difY;
			invalidate();
			mPointPrevious.set(pointCurrent.x, pointCurrent.y);

			// Only a step that moved on both axes reaches the callback; a purely horizontal or
			// vertical step moves the view but is not reported.
			if (difX * difY != 0) {
				// 中心の座標を指定する
				mCallback.moveScalingView(mCurrentX + mWidth / 2, mCurrentY + mHeight / 2);
			}
			break;
		}
		// Returning true consumes every event, so this view keeps receiving the rest of each
		// gesture.
		return true;
	}
	
	static class Line{
		enum LineType {
			STRAIGHT,
			HALF,
			SEGMENT
		}

		public PointF p1, p2;
		public LineType type;
		
		public Line(PointF s, PointF e) {
			this(s, e, null);
		}
		
		public Line(PointF s, PointF e, LineType type) {
			p1 = s;
			p2 = e;
			this.type = (type==null) ? LineType.STRAIGHT:type;
		}
		
		public PointF getIntersectionPoint(Line c) {
			PointF vA = this.getVector();
			PointF vB = c.getVector();
			
			// Check parallel
			if (cross(vA,vB)==0.0f) {
				return null;
			}
			
			// fA and fB give where the lines cross along each line's vector, with 0 at p1 and 1 at
			// p2.
			float fA = cross(vB, subtract(c.p1, p1)) / cross(vB, vA);
			float fB = cross(vA, subtract(p1, c.p1)) / cross(vA, vB);

			if ((this.validateIntersect(fA) && c.validateIntersect(fB))) {
				vA.x *= fA;
				vA.y *= fA;
				return new PointF(p1.x + vA.x, p1.y + vA.y);
			} else {
				return null;
			}
		}
		
		public float getAngle(Line c) {
			PointF vA = this.getVector();
			PointF vB = c.getVector();
			
			Logger.d("vector1 x:" + vA.x + " y:" + vA.y);
			Logger.d("vector2 x:" + vB.x + " y:" + vB.y);
			return (float)Math.atan2(vA.x * vB.y - vA.y * vB.x, vA.x * vB.x + vA.y * vB.y);
		}
		
		public float getAngle() {
			PointF vA = this.getVector();
			Logger.d("vector1 x:" + vA.x + " y:" + vA.y);
			// Degrees, measured with atan2(x, y) from the +y direction.
			return (float)(Math.atan2(vA.x, vA.y) * (180f / Math.PI));
		}
		
		public PointF getVector() {
			return new PointF(p2.x-p1.x, p2.y-p1.y);
		}
		
		public PointF subtract(PointF a, PointF b) {
			return new PointF(a.x-b.x, a.y-b.y);
		}
	
		private boolean validateIntersect(float f) {
			if (LineType.HALF.equals(this.type)) {
				return 0.0f <= f;
			} else if (LineType.SEGMENT.equals(this.type)) {
				return (0.0f<= f && f<=1.0f);
			}

			return true;
		}
		
		private float cross(PointF pt1, PointF pt2) {
			return (pt1.x * pt2.y) - (pt1.y * pt2.x);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (LineType.STRAIGHT.equals(this.type)){
				sb.append("---> ");
			} 
			sb.append("(").append(p1.x).append(", ").append(p1.y).append(") ---> (").append(p2.x).append(", ").append(p2.y).append(")");
			if (LineType.STRAIGHT.equals(this.type) || LineType.HALF.equals(this.type)) {
				sb.append( " --->");
			}
			return sb.toString();
		}
		
	}
}
