package jp.co.vellato.android.extension.graphics;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 各アニメーションの作成を担当するアニメーション製造クラス。
 * 
 */
public final class AnimUtil {
	/** 補間方式を設定しない */
	public static final int INTERPOLATOR_DEFAULT = -1;
	/** 線形補間 */
	public static final int INTERPOLATOR_LINEAR = 0;
	/** 加速アニメーション */
	public static final int INTERPOLATOR_ACCELERATE = 1;
	/** 減速アニメーション */
	public static final int INTERPOLATOR_DECELERATE = 2;
	/** 加速＋減速アニメーション */
	public static final int INTERPOLATOR_ACCELERATE_DECELERATE = 3;
	/** 後退アニメーション */
	public static final int INTERPOLATOR_ANTICIPATE = 4;
	/** 行き過ぎたアニメーション(終点を突き抜け戻ってくる) */
	public static final int INTERPOLATOR_OVERSHOOT = 5;
	/** 後退＋行き過ぎアニメーション */
	public static final int INTERPOLATOR_ANTICIPATE_OVERSHOOT = 6;
	/** 終点で跳ねる */
	public static final int INTERPOLATOR_BOUNCE = 7;

	/** ボタン */
	public static final int PRESET_BUTTON = 0;
	/** 点滅 */
	public static final int PRESET_BLINK = 1;
	/** 隠す */
	public static final int PRESET_FLIPHIDE = 2;
	/** 現す */
	public static final int PRESET_FLIPSHOW = 3;

	/**
	 * プリセットのアニメーションを作成する。
	 * 
	 * @param preset
	 *            AnimUtil の PRESET数値
	 * @param listener
	 *            アニメーションのコールバック
	 * @return Animation 未知のプリセットの場合null
	 */
	public static Animation createPresetAnimation(int preset,
			AnimationListener listener) {

		// 戻り値となるアニメーション変数
		Animation animation = null;

		// Unknown preset values fall through and return null, so callers must check before
		// starting it.
		switch (preset) {
		// ボタン
		case PRESET_BUTTON:
			// Grows to 1.2x about the centre over 100 ms, then repeats once in reverse back to
			// 1.0x, 200 ms in all; nothing is held after the end.
			animation = createScaleAnimation(0, 100, 1,
					Animation.REVERSE, 1.0f, 1.2f, 1.0f, 1.2f, 0.5f, 0.5f,
					INTERPOLATOR_DEFAULT, false, false, false, listener);
			break;

		// 点滅処理
		case PRESET_BLINK:
			// Fades from invisible to opaque every 500 ms and restarts forever; it stops only when
			// the animation is cancelled or cleared from the view.
			animation = createAlphaAnimation(0, 500, Animation.INFINITE,
					Animation.RESTART, 0.0f, 1.0f, INTERPOLATOR_DEFAULT,
					false, false, false, listener);
			break;

		// Flip　隠す
		case PRESET_FLIPHIDE:
			// Squeezes the width to zero and the height to 80% about the centre; fillAfter keeps
			// the view collapsed once it ends.
			animation = createScaleAnimation(0, 500, 0,
					Animation.RESTART, 1.0f, 0.0f, 1.0f, 0.8f, 0.5f,
					0.5f, INTERPOLATOR_DEFAULT, true, true, true, listener);
			break;

		// Flip 現す
		case PRESET_FLIPSHOW:
			// Mirror of the hide preset: width 0 to 1 and height 0.8 to 1, held at full size
			// afterwards.
			animation = createScaleAnimation(0, 500, 0,
					Animation.RESTART, 0.0f, 1.0f, 0.8f, 1.0f, 0.5f,
					0.5f, INTERPOLATOR_DEFAULT, true, true, true, listener);
			break;

		// その他（無指定）
		default:
			break;

		}
		return animation;
	}

	/**
	 * 拡大縮小アニメーションを作成する。
	 * 
	 * @param durationMillis
	 *            持続時間
	 * @param fromScale
	 *            x軸・y軸の縮尺 開始値
	 * @param toScale
	 *            x軸・y軸の縮尺 終了値
	 * @return
	 */
	public static ScaleAnimation createScaleAnimation(int durationMillis,
			float fromScale, float toScale) {
		// Same factor on both axes, pivot at the centre, no delay, no repeat, default
		// interpolator, and the end state is kept.
		return createScaleAnimation(0, durationMillis, 0,
				Animation.RESTART, fromScale, toScale, fromScale, toScale,
				0.5f, 0.5f, INTERPOLATOR_DEFAULT, true, true, true, null);
	}

	/**
	 * 拡大縮小アニメーションを作成する。
	 * 
	 * @param durationMillis
	 *            持続時間
	 * @param fromScale
	 *            x軸・y軸の縮尺 開始値
	 * @param toScale
	 *            x軸・y軸の縮尺 終了値
	 * @param interpolatorType
	 *            AnimUtil.INTERPOLATOR_***
	 * @return
	 */
	public static ScaleAnimation createScaleAnimation(int durationMillis,
			float fromScale, float toScale, int interpolatorType) {
		// As above, but with the chosen interpolator.
		return createScaleAnimation(0, durationMillis, 0,
				Animation.RESTART, fromScale, toScale, fromScale, toScale,
				0.5f, 0.5f, interpolatorType, true, true, true, null);
	}

	/**
	 * 拡大縮小アニメーションを作成する。
	 * 
	 * @param durationMillis
	 *            持続時間
	 * @param fromScale
	 *            x軸・y軸の縮尺 開始値
	 * @param toScale
	 *            x軸・y軸の縮尺 終了値
	 * @param pivotX
	 *             起点X
	 * @param pivotY
	 *             起点Y
	 * @param interpolatorType
	 *            AnimUtil.INTERPOLATOR_***
	 * @return
	 */
	public static ScaleAnimation createScaleAnimation(int durationMillis,
			float fromScale, float toScale, float pivotX,
			float pivotY,int interpolatorType) {
		// Pivot values are fractions of the view's own size: 0.5, 0.5 is the centre, 0, 0 the
		// top-left corner.
		return createScaleAnimation(0, durationMillis, 0,
				Animation.RESTART, fromScale, toScale, fromScale, toScale,
				pivotX, pivotY, interpolatorType, true, true, true, null);
	}

	/**
	 * 拡大縮小アニメーションの作成
	 * 
	 * @param startOffsetMillis
	 *            開始時間
	 * @param durationMillis
	 *            アニメーション時間
	 * @param repeatCount
	 *            繰り返し
	 * @param repeatModer
	 *            繰り返しモード
	 * @param fromScaleX
	 *            x軸の縮尺 開始値
	 * @param toScaleX
	 *            x軸の縮尺 終了値
	 * @param fromScaleY
	 *            y軸の縮尺 開始値
	 * @param toScaleY
	 *            y軸の縮尺 終了値
	 * @param pivotX
	 *            起点X
	 * @param pivotY
	 *            起点Y
	 * @param interpolatorType
	 *            補完方式
	 * @param fillAfter
	 *            アニメーション後の状態
	 * @param fillBefore
	 *            アニメーション前の状態
	 * @param fillEnabled
	 *            fillAfterfillBefore使用
	 * @param listener
	 *            リスナ
	 * @return　ScaleAnimation
	 */
	private static ScaleAnimation createScaleAnimation(long startOffsetMillis,
			long durationMillis, int repeatCount, int repeatModer,
			float fromScaleX, float toScaleX, float fromScaleY,
			float toScaleY, float pivotX, float pivotY, int interpolatorType,
			boolean fillAfter, boolean fillBefore, boolean fillEnabled,
			AnimationListener listener) {

		// Scale factors are multipliers: 1.0 is the original size, 0.0 collapses that axis.
		ScaleAnimation scaleAnim = new ScaleAnimation(fromScaleX, toScaleX,
				fromScaleY, toScaleY, Animation.RELATIVE_TO_SELF, pivotX,
				Animation.RELATIVE_TO_SELF, pivotY);
		scaleAnim.setDuration(durationMillis);
		scaleAnim.setRepeatCount(repeatCount);
		scaleAnim.setRepeatMode(repeatModer);
		if (listener != null)
			scaleAnim.setAnimationListener(listener);
		// INTERPOLATOR_DEFAULT or any value outside 0 to 7 matches no case and leaves the
		// animation's own interpolator in place.
		setInterPolator(scaleAnim, interpolatorType);
		scaleAnim.setFillAfter(fillAfter);
		// fillBefore only takes effect while fillEnabled is true; fillAfter applies either way.
		scaleAnim.setFillEnabled(fillEnabled);
		scaleAnim.setFillBefore(fillBefore);
		scaleAnim.setStartOffset(startOffsetMillis);
		return scaleAnim;
	}

	/**
	 * 移動アニメーション
	 * 
	 * @param durationMillis
	 *            アニメーションの持続時間
	 * @param fromLeft
	 *            開始時の左座標
	 * @param toLeft
	 *            終了時の左座標
	 * @param fromTop
	 *            開始時上部座標
	 * @param toTop
	 *            終了時の上座標
	 * @param interpolatorType
	 *            補完方式
	 * @return TranslateAnimation
	 */

	public static TranslateAnimation createTranslateAnimation(
			int durationMillis, float fromLeft, float toLeft, float fromTop,
			float toTop, int interpolatorType) {

		// No delay, no repeat, no listener, and the view is drawn at the end position after it
		// finishes.
		return createTranslateAnimation(0, durationMillis, 0,
				Animation.RESTART, fromLeft, toLeft, fromTop, toTop,
				interpolatorType, true, true, true, null);

	}

	/**
	 * 移動アニメーション
	 * 
	 * @param startOffsetMillis
	 *            アニメーション開始までの遅延時間
	 * @param durationMillis
	 *            アニメーションの持続時間
	 * @param repeatCount
	 *            リピート回数
	 * @param repeatModer
	 *            リピートモード
	 * @param fromLeft
	 *            開始時の左座標
	 * @param toLeft
	 *            終了時の左座標
	 * @param fromTop
	 *            開始時上部座標
	 * @param toTop
	 *            終了時の上座標
	 * @param interpolatorType
	 *            補完方式
	 * @param fillAfter
	 *            アニメーション終了後も同じ場所にいるかどうか
	 * @param fillBefore
	 *            アニメーション前の状態
	 * @param fillEnabled
	 *            fillfillbefore
	 * @param listener
	 *            リスナ反映
	 * @return TranslateAnimation
	 */
	private static TranslateAnimation createTranslateAnimation(
			long startOffsetMillis, long durationMillis, int repeatCount,
			int repeatModer, float fromLeft, float toLeft, float fromTop,
			float toTop, int interpolatorType, boolean fillAfter,
			boolean fillBefore, boolean fillEnabled, AnimationListener listener) {
		// All four values are relative to the view itself: 0 is its laid-out position, 1.0 one
		// full width or height away, negative values move left or up.
		TranslateAnimation trAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, fromLeft,
				Animation.RELATIVE_TO_SELF, toLeft,
				Animation.RELATIVE_TO_SELF, fromTop,
				Animation.RELATIVE_TO_SELF, toTop);

		trAnimation.setDuration(durationMillis);
		trAnimation.setRepeatCount(repeatCount);
		trAnimation.setRepeatMode(repeatModer);
		if (listener != null)
			trAnimation.setAnimationListener(listener);
		setInterPolator(trAnimation, interpolatorType);
		trAnimation.setFillAfter(fillAfter);
		trAnimation.setFillEnabled(fillEnabled);
		trAnimation.setFillBefore(fillBefore);
		trAnimation.setStartOffset(startOffsetMillis);
		return trAnimation;
	}

	/**
	 * 透明アニメーションを作成する。
	 * 
	 * @param durationMillis
	 *            アニメーション時間
	 * @param fromAlpha
	 *            初期透明度
	 * @param toAlpha
	 *            終了透明度
	 * @return AlphaAnimation
	 */
	public static AlphaAnimation createAlphaAnimation(long durationMillis,
			float fromAlpha, float toAlpha) {
		// No delay, no repeat, default interpolator, and the final alpha is kept after the end.
		return createAlphaAnimation(0, durationMillis, 0,
				Animation.RESTART, fromAlpha, toAlpha, INTERPOLATOR_DEFAULT,
				true, true, true, null);
	}

	/**
	 * 透明アニメーションを作成する。
	 * 
	 * @param startOffsetMillis
	 *            開始時間
	 * @param durationMillis
	 *            アニメーション時間
	 * @param repeatCount
	 *            繰り返し
	 * @param repeatModer
	 *            繰り返しモード
	 * @param fromAlpha
	 *            初期透明度
	 * @param toAlpha
	 *            終了透明度
	 * @param interpolatorType
	 *            補完方式
	 * @param fillAfter
	 *            アニメーション後の状態
	 * @param fillBefore
	 *            アニメーション前の状態
	 * @param fillEnabled
	 *            fillAfterfillBefore使用
	 * @param listener
	 *            リスナ
	 * @return AlphaAnimation
	 */
	private static AlphaAnimation createAlphaAnimation(long startOffsetMillis,
			long durationMillis, int repeatCount, int repeatModer,
			float fromAlpha, float toAlpha, int interpolatorType,
			boolean fillAfter, boolean fillBefore, boolean fillEnabled,
			AnimationListener listener) {
		// 透明アニメーション
		AlphaAnimation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
		// Alpha runs from 0.0, fully transparent, to 1.0, fully opaque.
		alphaAnim.setDuration(durationMillis);
		alphaAnim.setFillAfter(fillAfter);
		alphaAnim.setFillBefore(fillBefore);
		alphaAnim.setFillEnabled(fillEnabled);
		setInterPolator(alphaAnim, interpolatorType);
		if (listener != null)
			alphaAnim.setAnimationListener(listener);
		// repeatCount counts extra runs: 0 plays once, Animation.INFINITE never stops.
		alphaAnim.setRepeatCount(repeatCount);
		alphaAnim.setRepeatMode(repeatModer);
		alphaAnim.setStartOffset(startOffsetMillis);
		return alphaAnim;
	}

	/**
	 * 補完方式の設定
	 * 
	 * @param animation
	 *            セット元
	 * @param interpolatorType
	 *            補完方式
	 */
	private static void setInterPolator(Animation animation,
			int interpolatorType) {

		switch (interpolatorType) {
		case INTERPOLATOR_LINEAR:
			animation.setInterpolator(new LinearInterpolator());
			break;
		case INTERPOLATOR_ACCELERATE:
			animation.setInterpolator(new AccelerateInterpolator());
			break;
		case INTERPOLATOR_DECELERATE:
			animation.setInterpolator(new DecelerateInterpolator());
			break;
		case INTERPOLATOR_ACCELERATE_DECELERATE:
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			break;
		case INTERPOLATOR_ANTICIPATE:
			animation.setInterpolator(new AnticipateInterpolator());
			break;
		case INTERPOLATOR_OVERSHOOT:
			animation.setInterpolator(new OvershootInterpolator());
			break;
		case INTERPOLATOR_ANTICIPATE_OVERSHOOT:
			animation.setInterpolator(new AnticipateOvershootInterpolator());
			break;
		case INTERPOLATOR_BOUNCE:
			animation.setInterpolator(new BounceInterpolator());
			break;
		default:

		}
	}

}
