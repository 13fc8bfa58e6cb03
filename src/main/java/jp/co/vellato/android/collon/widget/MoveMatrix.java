/*
 * Turns touch events into a transform for an item that can be dragged, scaled and rotated. One
 * finger drags the offset mCurrentX/mCurrentY. Two fingers scale by the change in the distance
 * between them and rotate by the change in the angle of the line joining them. onTouch updates
 * this shared state on each event and returns a fresh Matrix from getMatrix. The nested Line
 * supplies vector, angle and intersection helpers.
 */
package jp.co.vellato.android.collon.widget;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import jp.co.vellato.android.extension.Logger;

public class MoveMatrix {
	enum TouchMode {
		NONE, ONE_POINT, TWO_POINT
	}

	// マスクのサイズ（半分の位置を拡大・回転の中心点とする）
	private static final int MASK_SIZE = 800;

	/**
	 * mScale is multiplied on every two-finger step and is never reset on a new gesture, so it
	 * builds up across gestures; mRotation is in degrees, as postRotate expects.
	 */
	public float mScale = 1.0f;
	public float mRotation;

	protected TouchMode mTouchMode = TouchMode.NONE;

	protected PointF mPointPrevious = new PointF();

	/**
	 * Finger distance from the last two-finger event, used as the divisor of the next scale step.
	 */
	protected float mOldDist = 0;
	/**
	 * After each two-finger move this is set equal to mRotation, so the angle step subtracts the
	 * same amount from both lines.
	 */
	protected float mRotationPrevious;

	/**
	 * Sum of squared step lengths of one-finger moves; it is logged and cleared on ACTION_UP.
	 */
	protected float mPointDist = 0.0f;

	protected Line mLinePrevious;

	public float mCurrentX = 100;
	public float mCurrentY = 200;

	public Matrix getMatrix() {
		Matrix ret = new Matrix();
		// Scale and rotation pivot on the mask center (400, 400), and the translation comes last.
		// So the center always lands at (mCurrentX + 400, mCurrentY + 400), whatever the scale or
		// angle.
		ret.setScale(mScale, mScale, MASK_SIZE / 2, MASK_SIZE / 2);

		ret.postRotate(mRotation, MASK_SIZE / 2, MASK_SIZE / 2);

		ret.postTranslate(mCurrentX, mCurrentY);

		return ret;
	}

	public Matrix onTouch(MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			Logger.d("ACTION_DOWN");
			// Raw screen coordinates keep the drag deltas independent of where the touched view
			// sits.
			mPointPrevious.set(event.getRawX(), event.getRawY());
			mTouchMode = TouchMode.ONE_POINT;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			Logger.d("ACTION_POINTER_DOWN");
			mPointPrevious.set(event.getRawX(), event.getRawY());
			mOldDist = spacing(event);
			// Fingers closer than 10 px do not start two-finger mode, which also keeps the first
			// scale ratio's divisor away from zero.
			if (mOldDist > 10f) {
				mTouchMode = TouchMode.TWO_POINT;
				// Both points get the same offset, so it cancels in the line's vector and only the
				// finger positions decide its angle.
				mLinePrevious = new Line(new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),
						new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));
				Logger.d("create previousLine " + "p1.x:" + mLinePrevious.p1.x + "y:" + mLinePrevious.p1.y);
			}
			break;

		case MotionEvent.ACTION_UP:
			Logger.d("distance : " + mPointDist);
			mPointDist = 0.0f;
		// ACTION_UP falls through so a release also returns to NONE. Lifting one of two fingers
		// likewise ends the gesture, and moves are ignored until another finger goes down.
		case MotionEvent.ACTION_POINTER_UP:
			mTouchMode = TouchMode.NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == TouchMode.ONE_POINT) {
				// 1点ポインタ移動
				Logger.d("ACTION_MOVE - ONE_POINT");
				PointF pointCurrent = new PointF(event.getRawX(), event.getRawY());
				float difX = pointCurrent.x - mPointPrevious.x;
				float difY = pointCurrent.y - mPointPrevious.y;
				mCurrentX += difX;
				mCurrentY += difY;
				getMatrix();
				
				mPointDist += difX * difX + difY * difY;

				mPointPrevious.set(pointCurrent.x, pointCurrent.y);
			} else if (mTouchMode == TouchMode.TWO_POINT) {
				// 2点ポインタ移動、回転
				Logger.d("ACTION_MOVE - TWO_POINT");
				Logger.d("point0 x:" + event.getX(0) + " y:" + event.getY(0));
				Logger.d("point1 x:" + event.getX(1) + " y:" + event.getY(1));
				// 拡大率
				float newDist = spacing(event);
				// Each move multiplies the scale by the step ratio, so over a gesture the scale
				// follows current over initial finger distance: 100 px to 150 px gives 1.5x.
				float ratio = newDist / mOldDist;
				mOldDist = newDist;
				// 拡大率セット
				mScale *= ratio;

				Line line = new Line(new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),
						new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));

				Logger.d("line p1 x:" + line.p1.x + " y:" + line.p1.y);
				Logger.d("line p2 x:" + line.p2.x + " y:" + line.p2.y);

				// 角度 1
				float aAngle1 = line.getAngle();
				Logger.d("angle1:" + aAngle1);
				aAngle1 -= mRotation;
				Logger.d("angle1補正:" + aAngle1 + " mRotation:" + mRotation);
				// 角度 2
				float aAngle2 = mLinePrevious.getAngle();
				Logger.d("angle2:" + aAngle2);
				aAngle2 -= mRotationPrevious;
				// 角度 2 - 1
				float angle = aAngle2 - aAngle1;
				Logger.d("diff(2-1):" + angle);

				// 設定角度を加える
				mRotation += angle;
				mRotationPrevious = mRotation;
				getMatrix();

				mLinePrevious = line;
			}
			break;
		}

		return getMatrix();
	}

	/**
	 * Needs at least two pointers in the event; returns the Euclidean distance between pointers 0
	 * and 1.
	 */
	protected float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * A line through p1 and p2 whose type bounds it: STRAIGHT is unbounded, HALF is a ray from p1,
	 * and SEGMENT runs from p1 to p2.
	 */
	static class Line {
		enum LineType {
			STRAIGHT, HALF, SEGMENT
		}

		public PointF p1, p2;
		public LineType type;

		public Line(PointF s, PointF e) {
			this(s, e, null);
		}

		public Line(PointF s, PointF e, LineType type) {
			this.p1 = s;
			this.p2 = e;
			this.type = (type == null) ? LineType.STRAIGHT : type;
		}

		/**
		 * Solves p1 + fA·vA = c.p1 + fB·vB with cross products. It returns null for parallel
		 * lines, or when either parameter is outside its line's range. Example: (0,0)-(2,0)
		 * against (1,-1)-(1,1) gives fA = fB = 0.5 and the point (1, 0).
		 */
		public PointF getIntersectionPoint(Line c) {
			PointF vA = this.getVector();
			PointF vB = c.getVector();
			if (cross(vA, vB) == 0.0f) {
				return null;
			}
			float fA = cross(vB, subtract(c.p1, p1)) / cross(vB, vA);
			float fB = cross(vA, subtract(p1, c.p1)) / cross(vA, vB);
			if (this.validateIntersect(fA) && c.validateIntersect(fB)) {
				vA.x *= fA;
				vA.y *= fA;
				return new PointF(p1.x + vA.x, p1.y + vA.y);
			} else {
				return null;
			}
		}

		/**
		 * Signed angle in radians from this line's direction to c's, taken as atan2 of the cross
		 * and dot products; unlike getAngle(), this is not in degrees.
		 */
		public float getAngle(Line c) {
			PointF vA = this.getVector();
			PointF vB = c.getVector();
			Logger.d("vector1 x:" + vA.x + " y:" + vA.y);
			Logger.d("vector2 x:" + vB.x + " y:" + vB.y);
			return (float) Math.atan2(vA.x * vB.y - vA.y * vB.x, vA.x * vB.x + vA.y * vB.y);
		}

		public float getAngle() {
			PointF vA = this.getVector();
			Logger.d("vector1 x:" + vA.x + " y:" + vA.y);
			// The arguments are (x, y), so 0° points along +y and the vector (1, 0) gives 90°.
			return (float) (Math.atan2(vA.x, vA.y) * (180d / Math.PI));
		}
		
		public PointF getVector() {
			return new PointF(p2.x - p1.x, p2.y - p1.y);
		}

		public PointF subtract(PointF a, PointF b) {
			return new PointF(a.x - b.x, a.y - b.y);
		}

		/**
		 * STRAIGHT accepts any parameter, HALF needs f ≥ 0, and SEGMENT needs 0 ≤ f ≤ 1.
		 */
		private boolean validateIntersect(float f) {
			if (LineType.HALF.equals(this.type)) {
				return 0.0f <= f;
			} else if (LineType.SEGMENT.equals(this.type)) {
				return (0.0f <= f && f <= 1.0f);
			}
			return true;
		}

		private float cross(PointF pt1, PointF pt2) {
			return (pt1.x * pt2.y) - (pt1.y * pt2.x);
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (LineType.STRAIGHT.equals(this.type)) {
				sb.append("---> ");
			}
			sb.append("(").append(p1.x).append(", ").append(p1.y).append(") ---> (").append(p2.x).append(", ").append(p2.y).append(")");
			if (LineType.STRAIGHT.equals(this.type) || LineType.HALF.equals(this.type)) {
				sb.append(" --->");
			}
			return sb.toString();
		}

	}
}
