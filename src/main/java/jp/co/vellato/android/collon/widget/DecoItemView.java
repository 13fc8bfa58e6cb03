/*
 * An image or text item that the user drags with one finger, pinches to scale and twists to rotate
 * inside its parent. The position, size, scale and rotation fields are the item's state: touch
 * handling and the helper methods change them, and the overridden invalidate turns them into
 * layout, scale and rotation on each call. A callback reports selection, drag start and end, the
 * menu request on finger-up and angle snapping. When setMove(true) marks another item as moving,
 * this item ignores gestures and only deselects itself on finger-up. The nested Line class
 * supplies the angle of a two-point line used for rotation.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.co.vellato.android.collon.R;
import jp.co.vellato.android.collon.model.DecoTextImage;
import jp.co.vellato.android.extension.Logger;

public class DecoItemView extends ImageView implements android.view.View.OnTouchListener {

    /**
     * Tolerance in degrees for snapping the rotation to a multiple of 45 in fixAngle.
     */
    private static final int ALLOW_DIGREE = 5;

    /**
     * Left edge of the unscaled layout box in parent coordinates; mCurrentY is its top.
     */
    public float mCurrentX;

    public float mCurrentY;

    public float mScale = 1;

    /**
     * Content size in pixels, taken from the image or drawable; the layout box is this size before
     * scaling.
     */
    public int mWidth;

    public int mHeight;

    public float mRotation;

    public int mReverse = 1;

    protected boolean mMoved_other = false;

    /**
     * Becomes TEXT when setDecoText installs a rendered text image.
     */
    private EditMode mEditMode = EditMode.NONE;

    protected TouchMode mTouchMode = TouchMode.NONE;

    /**
     * Last one-finger position in raw screen coordinates; (0,0) means the next move only re-seeds
     * it.
     */
    protected PointF mPointPrevious = new PointF();

    /**
     * Finger spacing, or the centre-to-point distance for moveScalingView, at the last step; each
     * step's scale ratio divides by it.
     */
    protected float mOldDist = 0;

    /**
     * Zoom accumulated over the current pinch, reset to 1 when a pinch starts.
     */
    protected float mZoomRatio = 1;

    protected float mRotationPrevious;

    protected Line mLinePrevious;

    private DecoTextImage mTextImage;

    protected float mPointDist = 0;

    /**
     * mCallback is assigned before setSelected(true) because setSelected calls it at once.
     */
    public DecoItemView(Context context, customViewCallback listener) {
        super(context);
        this.mContext = context;
        this.mCallback = listener;
        mCurrentX = 100;
        mCurrentY = 200;
        mWidth = 0;
        mHeight = 0;

        this.setScaleType(ImageView.ScaleType.MATRIX);
        this.setOnTouchListener(this);
        this.setSelected(true);
        this.setLongClickable(false);
    }

    public void setMove(boolean moving) {
        mMoved_other = moving;
    }

    public void setEditMode(EditMode mode) {
        this.mEditMode = mode;
    }

    public EditMode getEditMode() {
        return mEditMode;
    }

    public void setDecoText(DecoTextImage image) {
        mTextImage = image;

        // Renders the text image to a bitmap; setImageDrawable then picks up its intrinsic size.
        this.setImageDrawable(new BitmapDrawable(this.getResources(), mTextImage.textUpdate(mContext)));
        this.setEditMode(EditMode.TEXT);
    }

    public DecoTextImage getDecoText() {
        return mTextImage;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Bounds-only decoding reads the image's pixel size without allocating a bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.getResources(), resId, options);
        mWidth = options.outWidth;
        mHeight = options.outHeight;

        this.invalidate();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mWidth = drawable.getIntrinsicWidth();
        mHeight = drawable.getIntrinsicHeight();
        Logger.d("Width:" + mWidth + ", Height:" + mHeight);

        this.invalidate();
    }

    /**
     * Every invalidate reapplies scale, rotation and position from the fields, so changing a field
     * and calling invalidate is how the item moves. Scale and rotation act around the view's
     * default centre pivot, so the unscaled box at mCurrentX, mCurrentY stays centred on the same
     * point.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        this.setScaleX(mScale);
        this.setScaleY(mScale);
        this.setRotation(mRotation);
        this.layout((int) mCurrentX, (int) mCurrentY, (int) mCurrentX + mWidth, (int) mCurrentY + mHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A selected item gets a translucent dark-blue tint, and the callback learns of each
        // change.
        if (selected) {
            this.setBackgroundColor(0x44000044);
            mCallback.selected(this, true);
        } else {
            this.setBackgroundColor(0x00000000);
            this.invalidate();

            mCallback.selected(this, false);
        }
    }

    /**
     * Scales the item so its longer side fills the matching side of the parent and centres the
     * unscaled box; scaling around the centre keeps it centred. Example: a 400x800 image in a
     * 1080x1920 parent gives scale 1920/800 = 2.4 and position (340, 560). Square images take the
     * width branch. Rotation resets to 0.
     */
    public void fitImage() {
        float width = ((View) this.getParent()).getWidth();
        float height = ((View) this.getParent()).getHeight();
        if (mWidth < mHeight) {
            mScale = (height / mHeight);
            mCurrentX = (width / 2f - mWidth / 2f);
            mCurrentY = (height / 2f - mHeight / 2f);
        } else {
            mScale = (width / mWidth);
            mCurrentX = (width / 2f - mWidth / 2f);
            mCurrentY = (height / 2f - mHeight / 2f);
        }
        mRotation = 0;
        mRotationPrevious = mRotation;
        this.invalidate();
    }

    /**
     * Seeds moveScalingView with the line from the item's centre to (x, y) and that line's length.
     * The point must be in parent coordinates, like mCurrentX.
     */
    public void setPreviousPoint(float x, float y) {
        mPointPrevious.set(x, y);
        float centerx = mCurrentX + mWidth / 2f;
        float centery = mCurrentY + mHeight / 2f;
        mLinePrevious = new Line(new PointF(centerx, centery), new PointF(x, y));
        mOldDist = this.spacing(centerx, centery, x, y);
    }

    /**
     * Scales by the change in distance from the item's centre to the point and rotates by the
     * change in that line's angle. Example: a distance going from 50 to 75 multiplies mScale by
     * 1.5. When no previous line exists it is seeded from this same point, so the first call gives
     * ratio 1 and no turn.
     */
    public void moveScalingView(float x, float y) {
        if (mLinePrevious == null) {
            this.setPreviousPoint(x, y);
        }
        float centerx = mCurrentX + mWidth / 2f;
        float centery = mCurrentY + mHeight / 2f;
        float newDist = this.spacing(centerx, centery, x, y);
        float scalingRatio = newDist / mOldDist;
        mScale *= scalingRatio;
        mOldDist = newDist;

        Line current = new Line(new PointF(centerx, centery), new PointF(x, y));
        float currentDeg = current.getAngle();
        float previousDeg = mLinePrevious.getAngle();
        // Line.getAngle grows counterclockwise on screen while setRotation turns clockwise, hence
        // previous minus current. Example: a line pointing down (0°) swung to point left (-90°)
        // adds +90.
        float diffDegree = previousDeg - currentDeg;
        mRotationPrevious = mRotation;
        mRotation += diffDegree;

        this.invalidate();

        mLinePrevious = current;
    }

    // Snaps the rotation to a multiple of 45 degrees when it is within ALLOW_DIGREE of one
    public void fixAngle() {
        // Casting to int drops the fraction first. Example: 43.7 gives 43 % 45 = 43 > 40, rounded
        // up to 45; 3.2 gives 3 < 5, down to 0; -43 gives |-43| > 40 and, being negative, goes to
        // -45. Values between the bands are left as they are.
        if (Math.abs((int) mRotation % 45) < ALLOW_DIGREE) {
            mRotation = (int) mRotation / 45 * 45;
        } else if (Math.abs((int) mRotation % 45) > 45 - ALLOW_DIGREE) {
            if (mRotation > 0) {
                mRotation = ((int) mRotation / 45 + 1) * 45;
            } else {
                mRotation = ((int) mRotation / 45 - 1) * 45;
            }
        }
        this.invalidate();
        mCallback.setScalingView(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While another item is moving, only the second switch runs, and it reacts only to
        // finger-up.
        if (!mMoved_other) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    if (!this.isSelected()) {
                        this.setSelected(true);
                    }
                    mCallback.setMoved(this, true);
                    Logger.d("ACTION_DOWN");
                    // Resyncs the stored position with the actual layout before a drag starts from
                    // it.
                    mCurrentX = v.getLeft();
                    mCurrentY = v.getTop();
                    // Raw screen coordinates are used because view-local ones shift as the view
                    // itself moves under the finger.
                    mPointPrevious.set(event.getRawX(), event.getRawY());
                    mTouchMode = TouchMode.ONE_POINT;

                    final Animation shakeAnimation = AnimationUtils.loadAnimation(
                            getContext(),
                            R.anim.select_view);
                    v.startAnimation(shakeAnimation);

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.d("ACTION_POINTER_DOWN");
                    mPointPrevious.set(event.getRawX(), event.getRawY());
                    mOldDist = this.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    // A second finger within 10 px of the first does not start a pinch; the mode
                    // stays ONE_POINT.
                    if (mOldDist > 10f) {
                        mTouchMode = TouchMode.TWO_POINT;
                        // Each gesture starts from ratio 1 and from the angle the view has now.
                        mZoomRatio = 1;
                        mRotationPrevious = mRotation;
                        // The line's ends add the view's offset to the view-local finger points;
                        // the two-finger branch of ACTION_MOVE builds its line the same way.
                        mLinePrevious = new Line(new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),
                                new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));
                        Logger.d("create previousLine p1.x:" + mLinePrevious.p1.x + "y:" + mLinePrevious.p1.y);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mTouchMode = TouchMode.ONE_POINT;
                    // Zeroing marks the point as stale, so the next one-finger move re-seeds from
                    // the remaining finger instead of jumping by the gap between the fingers.
                    mPointPrevious.set(0, 0);
                    break;

                case MotionEvent.ACTION_UP:
                    Logger.d("distance : " + mPointDist);
                    mCallback.showMenu(this);
                    mPointDist = 0;
                    mTouchMode = TouchMode.NONE;
                    mCallback.setMoved(this, false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mTouchMode == TouchMode.ONE_POINT) {
                        if (mPointPrevious.x + mPointPrevious.y == 0) {
                            mPointPrevious.set(event.getRawX(), event.getRawY());
                            break;
                        }
                        Logger.d("ACTION_MOVE - ONE_POINT");
                        PointF newPoint = new PointF(event.getRawX(), event.getRawY());
                        float moveX = newPoint.x - mPointPrevious.x;
                        float moveY = newPoint.y - mPointPrevious.y;

                        mCurrentX += moveX;
                        mCurrentY += moveY;


                        this.invalidate();

                        // Accumulates squared step lengths over the drag; it is logged on
                        // finger-up and reset there.
                        mPointDist += (moveX * moveX) + (moveY * moveY);

                        mPointPrevious.set(newPoint.x, newPoint.y);
                        break;
                    } else if (mTouchMode == TouchMode.TWO_POINT) {
                        Logger.d("ACTION_MOVE - TWO_POINT");
                        Logger.d("point0 x:" + event.getX(0) + " y:" + event.getY(0));
                        Logger.d("point1 x:" + event.getX(1) + " y:" + event.getY(1));
                        // The points come in this view's own coordinates, which shrink as it
                        // grows, so the step ratio times the last step's zoom is the fingers' own.
                        float newDist = this.spacing(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        float scalingRatio = newDist / mOldDist;
                        float newRatio = scalingRatio * mZoomRatio;
                        mOldDist = newDist;
                        mZoomRatio = newRatio;
                        // Example: a spacing going from 100 to 110 gives ratio 1.1; with
                        // mZoomRatio at 1 it becomes 1.1 and mScale is multiplied by 1.1.
                        mScale *= mZoomRatio;

                        Line current = new Line(
                                new PointF(mCurrentX + event.getX(0), mCurrentY + event.getY(0)),
                                new PointF(mCurrentX + event.getX(1), mCurrentY + event.getY(1)));
                        Logger.d("line p1 x:" + current.p1.x + " y:" + current.p1.y);
                        Logger.d("line p2 x:" + current.p2.x + " y:" + current.p2.y);
                        float currentDeg = current.getAngle();
                        Logger.d("angle1:" + currentDeg);
                        currentDeg -= mRotation;
                        Logger.d("angle1補正:" + currentDeg + " mRotation:" + mRotation);

                        float previousDeg = mLinePrevious.getAngle();
                        Logger.d("angle2:" + previousDeg);
                        // Each angle is corrected by the rotation in force when it was measured,
                        // mRotationPrevious for the stored line and mRotation for the new one,
                        // before their difference is added.
                        float diffDegree = previousDeg - mRotationPrevious - currentDeg;
                        Logger.d("diff(2-1):" + diffDegree);
                        mRotationPrevious = mRotation;
                        mRotation += diffDegree;

                        this.invalidate();

                        mLinePrevious = current;
                        break;
                    }
                    // A move with no active touch mode is not consumed.
                    return false;
                default:
                    break;
            }
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mTouchMode = TouchMode.NONE;
                    this.setLongClickable(true);
                    this.setSelected(false);
                    mPointDist = 0;
                    mCallback.setMoved(this, false);
                    break;
                default:
                    // Events other than finger-up are passed on while another item is moving.
                    return false;
            }
        }
        return true;
    }

    /**
     * Euclidean distance between the two points.
     */
    protected float spacing(float fromX, float fromY, float toX, float toY) {
        float x = fromX - toX;
        float y = fromY - toY;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Two-point line used here for its angle; its type sets how far it extends when intersecting.
     */
    static class Line {
        public LineType type;

        public PointF p1 = null;

        public PointF p2 = null;

        enum LineType {
            STRAIGHT, HALF, SEGMENT;
        }

        public Line(PointF p1, PointF p2) {
            this(p1, p2, null);
        }

        public Line(PointF p1, PointF p2, LineType type) {
            this.p1 = p1;
            this.p2 = p2;
            this.type = (type == null) ? LineType.STRAIGHT : type;
        }

        /**
         * Solves p1 + t1·ab = compare.p1 + t2·cd with cross products; parallel lines (zero cross)
         * give null. Each line accepts its own parameter: STRAIGHT any t, HALF t ≥ 0, SEGMENT 0 ≤
         * t ≤ 1.
         */
        public PointF getIntersectionPoint(Line compare) {
            PointF abVector = this.getVector();
            PointF cdVector = compare.getVector();
            float crossAbCd = this.cross(abVector, cdVector);
            if (crossAbCd == 0.0) {
                return null;
            }
            PointF caVector = subtract(compare.p1, this.p1);
            float t1 = this.cross(cdVector, caVector) / this.cross(cdVector, abVector);
            PointF acVector = subtract(this.p1, compare.p1);
            float t2 = this.cross(abVector, acVector) / crossAbCd;
            if (this.validateIntersect(t1) && compare.validateIntersect(t2)) {
                abVector.x *= t1;
                abVector.y *= t1;
                return new PointF(p1.x + abVector.x, p1.y + abVector.y);
            }
            return null;
        }

        /**
         * Signed angle in radians from this line's direction to the other's, from atan2 of their
         * cross and dot products.
         */
        public float getAngle(Line line) {
            PointF vector1 = this.getVector();
            PointF vector2 = line.getVector();
            Logger.d("vector1 x:" + vector1.x + " y:" + vector1.y);
            Logger.d("vector2 x:" + vector2.x + " y:" + vector2.y);
            float rad = (float) Math.atan2(
                    vector1.x * vector2.y - vector1.y * vector2.x, vector1.x * vector2.x + vector1.y * vector2.y);
            return rad;
        }

        /**
         * Degrees measured from the +y axis, since x and y are swapped in atan2. Example: (0,1)
         * gives 0 and (1,0) gives 90.
         */
        public float getAngle() {
            PointF vector1 = this.getVector();
            Logger.d("vector1 x:" + vector1.x + " y:" + vector1.y);
            float degree = (float) Math.toDegrees(Math.atan2(vector1.x, vector1.y));
            return degree;
        }

        public PointF getVector() {
            return new PointF(p2.x - p1.x, p2.y - p1.y);
        }

        public PointF subtract(PointF v1, PointF v2) {
            return new PointF(v1.x - v2.x, v1.y - v2.y);
        }

        private boolean validateIntersect(float t) {
            boolean valid = false;
            if (LineType.HALF.equals(type)) {
                valid = (0 <= t);
            } else if (LineType.SEGMENT.equals(type)) {
                valid = (0 <= t && t <= 1);
            } else {
                valid = true;
            }
            return valid;
        }

        private float cross(PointF v1, PointF v2) {
            return v1.x * v2.y - v1.y * v2.x;
        }

        /**
         * Arrows mark the ends that extend: both ends for STRAIGHT, only the p2 end for HALF.
         */
        @Override
        public String toString() {
            String ret = "";
            if (LineType.STRAIGHT.equals(type)) {
                ret += "---> ";
            }
            ret += "(" + p1.x + ", " + p1.y + ") ---> (" + p2.x + ", " + p2.y + ")";
            if (LineType.STRAIGHT.equals(type) || LineType.HALF.equals(type)) {
                ret += " --->";
            }
            return ret;
        }

    }

    /**
     * The item calls selected on every setSelected, setMoved at drag start and end, showMenu on
     * finger-up and setScalingView after fixAngle.
     */
    public interface customViewCallback {

        public void selected(View view, boolean select);

        public void setScalingView(DecoItemView view);

        public void refresh();

        public void showMenu(DecoItemView view);

        public void setMoved(View view, boolean moving);
    }

    enum TouchMode {
        NONE, ONE_POINT, TWO_POINT
    }

    public enum EditMode {
        NONE, EDIT, TEXT
    }

    private Context mContext;
    protected customViewCallback mCallback = null;
}
