package jp.co.vellato.android.collon.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * ActivityFilter のフィルター処理。
 * Every filter reads its input with getPixels only and returns a new mutable ARGB_8888 bitmap of
 * the same size whose alpha is the input's, so a transparent cut-out stays cut out. Nothing is
 * shared between calls, so two threads may filter at once.
 */
public class FilterLib {

	/** グロー: a blurred copy screen-blended over the picture (brighter, soft light). */
	public static Bitmap glowFilter(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = pixels(src);
		int[] blur = blur(px, w, h, Math.max(1, Math.min(w, h) / 40));
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int b = blur[i];
			px[i] = Color.argb(Color.alpha(c), screen(Color.red(c), Color.red(b)),
					screen(Color.green(c), Color.green(b)), screen(Color.blue(c), Color.blue(b)));
		}
		return toBitmap(px, w, h);
	}

	/** モノクロ: mode 1 grey (luma), mode 0 sepia (luma toned brown). */
	public static Bitmap monochrome(Bitmap src, int mode) {
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			float l = luma(c);
			if (mode == 1) {
				px[i] = Color.argb(Color.alpha(c), clamp(l), clamp(l), clamp(l));
			} else {
				px[i] = Color.argb(Color.alpha(c), clamp(l * 1.07f + 20), clamp(l * 0.95f + 8), clamp(l * 0.75f));
			}
		}
		return toBitmap(px, src.getWidth(), src.getHeight());
	}

	/**
	 * トイカメラ: stronger contrast and colour, a warm cast and, when vignette is true, corners
	 * darkened towards the edge. res is not needed: the vignette is computed.
	 */
	public static Bitmap toyCameraEffect(Bitmap src, boolean vignette, Resources res) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = pixels(src);
		float cx = (w - 1) / 2f;
		float cy = (h - 1) / 2f;
		float max = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int c = px[i];
				float k = 1f;
				if (vignette && max > 0) {
					k = 1f - 0.7f * ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / max;
				}
				float l = luma(c);
				float r = contrast(l + (Color.red(c) - l) * 1.4f, 1.35f) * 1.06f;
				float g = contrast(l + (Color.green(c) - l) * 1.4f, 1.35f) * 1.02f;
				float b = contrast(l + (Color.blue(c) - l) * 1.4f, 1.35f) * 0.88f;
				px[i] = Color.argb(Color.alpha(c), clamp(r * k), clamp(g * k), clamp(b * k));
			}
		}
		return toBitmap(px, w, h);
	}

	/**
	 * 色フィルター: red, green and blue are scaled by r, g and b, then all three by level
	 * (brightness); alpha is kept.
	 */
	public static Bitmap colorFilter(Bitmap src, float r, float g, float b, float level) {
		int[] px = pixels(src);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			px[i] = Color.argb(Color.alpha(c), clamp(Color.red(c) * r * level), clamp(Color.green(c) * g * level),
					clamp(Color.blue(c) * b * level));
		}
		return toBitmap(px, src.getWidth(), src.getHeight());
	}

	/**
	 * ミニチュア (tilt-shift): a sharp horizontal band in the middle, blur growing towards the top
	 * and bottom; vivid also raises colour and contrast. res is not needed.
	 */
	public static Bitmap miniaturize(Bitmap src, boolean vivid, Resources res) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = pixels(src);
		int[] blur = blur(px, w, h, Math.max(1, Math.min(w, h) / 50));
		for (int y = 0; y < h; y++) {
			// 0 inside the middle fifth, 1 from a quarter of the height beyond it
			float t = (Math.abs(y - (h - 1) / 2f) - h * 0.1f) / (h * 0.25f);
			t = Math.max(0f, Math.min(1f, t));
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				int c = px[i];
				int bl = blur[i];
				float r = Color.red(c) + (Color.red(bl) - Color.red(c)) * t;
				float g = Color.green(c) + (Color.green(bl) - Color.green(c)) * t;
				float b = Color.blue(c) + (Color.blue(bl) - Color.blue(c)) * t;
				if (vivid) {
					float l = 0.299f * r + 0.587f * g + 0.114f * b;
					r = contrast(l + (r - l) * 1.5f, 1.15f);
					g = contrast(l + (g - l) * 1.5f, 1.15f);
					b = contrast(l + (b - l) * 1.5f, 1.15f);
				}
				px[i] = Color.argb(Color.alpha(c), clamp(r), clamp(g), clamp(b));
			}
		}
		return toBitmap(px, w, h);
	}

	private static int[] pixels(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	private static Bitmap toBitmap(int[] px, int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		return bmp;
	}

	/**
	 * Two box-blur passes of the given radius. Colours are weighted by alpha, so transparent
	 * pixels do not darken the edges of a cut-out. The alpha of the result is unused.
	 */
	private static int[] blur(int[] px, int w, int h, int radius) {
		float[][] ch = new float[4][px.length];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			float a = Color.alpha(c);
			ch[0][i] = a;
			ch[1][i] = Color.red(c) * a;
			ch[2][i] = Color.green(c) * a;
			ch[3][i] = Color.blue(c) * a;
		}
		float[] tmp = new float[px.length];
		for (float[] c : ch) {
			for (int pass = 0; pass < 2; pass++) {
				boxBlur(c, tmp, w, h, radius, true);
				boxBlur(tmp, c, w, h, radius, false);
			}
		}
		int[] out = new int[px.length];
		for (int i = 0; i < px.length; i++) {
			float a = ch[0][i];
			out[i] = a <= 0 ? px[i] : Color.rgb(clamp(ch[1][i] / a), clamp(ch[2][i] / a), clamp(ch[3][i] / a));
		}
		return out;
	}

	/** One box-blur pass along rows (horizontal) or columns, edges clamped. */
	private static void boxBlur(float[] in, float[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		float div = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int base = horizontal ? line * w : line;
			float sum = 0;
			for (int k = -r; k <= r; k++) {
				sum += in[base + Math.max(0, Math.min(len - 1, k)) * step];
			}
			for (int k = 0; k < len; k++) {
				out[base + k * step] = sum / div;
				sum += in[base + Math.min(len - 1, k + r + 1) * step] - in[base + Math.max(0, k - r) * step];
			}
		}
	}

	private static float luma(int c) {
		return 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
	}

	private static float contrast(float v, float k) {
		return 128f + (v - 128f) * k;
	}

	private static int screen(int a, int b) {
		return 255 - (255 - a) * (255 - b) / 255;
	}

	private static int clamp(float v) {
		return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
	}
}
