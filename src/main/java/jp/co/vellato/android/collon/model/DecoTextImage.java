/*
 * Holds the settings for one piece of decorated text and renders them into a Bitmap. The settings
 * are the string, fill color or pattern index, edge color index, font name, speech-bubble base,
 * arrow type and direction, bubble pattern and outline flag. textUpdate resolves a Typeface
 * through loadTypeface; textUpdateWithTypeface then sizes the text with resize, draws the edge
 * stroke and fill onto a padded canvas and trims it. When a bubble base is set, it composes base,
 * arrow, pattern and scaled text on a square before trimming again. The static tables are indexed
 * directly by the stored settings, so set values must stay inside those tables' ranges. FontData
 * describes a built-in or Parse-hosted font offered for selection.
 */
package jp.co.vellato.android.collon.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import jp.co.vellato.android.collon.R;
import jp.co.vellato.android.collon.util.CollonBitmapUtil;
import jp.co.vellato.android.extension.Logger;

/**
 * デコ文字データを保持するクラス 
 */
public class DecoTextImage implements Serializable{
    
	private static final long serialVersionUID = 2633546213413192926L;
	/**
	 * Side of the square canvas on which a bubble is composed, and also the widest the text may
	 * measure before resize starts shrinking it.
	 */
	private static final int MAX_BITMAP_SIZE = 640;
	/**
	 * Floor for resize: text that is still wider than MAX_BITMAP_SIZE at this size is drawn at
	 * this size anyway.
	 */
	private static final float MIN_TEXT_SIZE = 10;
	/** フキダシ内でのテキスト描画領域幅(base別) */
	private static final int[] BALLON_AREA_WIDTH = {
		600, 360, 380, 400, 390, 380, 390,
		350, 320, 360, 300, 270, 280, 220
	};
	/** フキダシ内でのテキスト描画領域高さ(base別) */
	private static final int[] BALLON_AREA_HIGHT = {
		600, 210, 220, 260, 210, 200, 160,
		140, 230, 190, 200, 150, 160, 130
	};
	/** 矢印と吹き出しとの相対的な位置x(タイプ別) */
	private static final int[] BALLON_ARROW_X = {
		320, 530, 580, 530, 320, 110,  60, 110, //base1
		320, 550, 580, 550, 320,  90,  60,  90, //base2
		320, 560, 580, 560, 320,  80,  60,  80, //base3
		320, 540, 580, 540, 320, 100,  60, 100, //base4
		320, 530, 580, 530, 320, 110,  60, 110, //base5	
		320, 530, 570, 530, 320, 160,  70, 100, //base6
		320, 500, 580, 500, 320, 140,  60, 140, //base7
		320, 510, 580, 510, 320, 130,  60, 130, //base8
		320, 490, 560, 510, 320, 150,  80, 150, //base9
		320, 490, 560, 490, 320, 150,  90, 150, //base10
		320, 320, 320, 320, 320, 320, 320, 320, //base11
		320, 320, 320, 320, 320, 320, 320, 320, //base12
		320, 320, 320, 320, 320, 320, 320, 320  //base13
	};
	/** 矢印と吹き出しとの相対的な位置y(タイプ別) */
	private static final int[] BALLON_ARROW_Y = {
		100, 180, 320, 460, 540, 460, 320, 180, //base1
		100, 190, 320, 450, 540, 450, 320, 190, //base2
		100, 160, 320, 480, 540, 480, 320, 160, //base3
		110, 185, 320, 455, 530, 455, 320, 185, //base4
		100, 180, 320, 460, 540, 460, 320, 180, //base5	
		120, 180, 320, 460, 520, 465, 320, 190, //base6
		120, 190, 300, 460, 520, 460, 320, 180, //base7
		100, 160, 320, 460, 540, 460, 320, 160, //base8
		140, 180, 320, 470, 500, 470, 320, 180, //base9
		140, 180, 320, 440, 500, 440, 320, 190, //base10
		320, 320, 320, 320, 320, 320, 320, 320, //base11
		320, 320, 320, 320, 320, 320, 320, 320, //base12
		320, 320, 320, 320, 320, 320, 320, 320  //base13
	};
	/** 単色の数(これ以降のインデックスは柄) */
	public static final int COLOR_MAIN_NORMAL = 30;
	/** フォントの色(0:黒 1:白) */
	public static final int[] TEXT_COLOR_MAIN = {
		Color.rgb(  0,   0,   0),		//0:黒 
		Color.rgb(255, 255, 255), 	//1:白 
		Color.rgb(255,   0,   0), 	//2:あか
		Color.rgb(255, 128,   0), 	//3:おれんじ
		Color.rgb(255, 204,   0), 	//4:やま吹き
		Color.rgb(255, 255,   0), 	//5:き色
		Color.rgb(102, 255,   0), 	//6:きみどり
		Color.rgb(  0, 255, 204), 	//7:みずいろ
		Color.rgb(  0, 204, 255), 	//8:れん色みず
		Color.rgb(  0, 102, 255), 	//9:あお
		Color.rgb(153,   0, 255), 	//10:むらさき
		Color.rgb(255,  51, 153), 	//11:ピンク
		Color.rgb(255, 188, 170), 	//12:はだいろ
		Color.rgb(255, 153, 153), 	//13:あか
		Color.rgb(255, 204, 102), 	//14:おれんじ
		Color.rgb(255, 255, 153), 	//15:黄色
		Color.rgb(204, 255, 153), 	//16:みどり
		Color.rgb(204, 255, 255), 	//17:みずいろ
		Color.rgb(153, 204, 255), 	//18:はいみず
		Color.rgb(153, 153, 255), 	//19:あお
		Color.rgb(102,   0, 102), 	//20:えんじ
		Color.rgb(153,   0,   0), 	//21:あか
		Color.rgb(153, 102,   0), 	//22:きいろ
		Color.rgb(102,   0, 153),	//23:むらさき
		Color.rgb(  0, 102,   0), 	//24:みどり
		Color.rgb(  0, 102, 102), 	//25:みずいろ
		Color.rgb(  0,  51, 153), 	//26:あお
		Color.rgb(102, 102, 102), 	//27:ねず色
		Color.rgb(153, 153, 153), 	//28:ねず色
		Color.rgb(204, 204, 204),	//29:ねず色

		R.drawable.texpat_001,		//30
		R.drawable.texpat_002,
		R.drawable.texpat_003,
		R.drawable.texpat_004,
		R.drawable.texpat_005,
		R.drawable.texpat_006,
		R.drawable.texpat_007,		//36
		R.drawable.texpat_008,
		R.drawable.texpat_009,
		R.drawable.texpat_010,
		R.drawable.texpat_011,		//40
		R.drawable.texpat_012,
		R.drawable.texpat_013,
		R.drawable.texpat_014,
		R.drawable.texpat_015,		//44
		R.drawable.texpat_016,
		R.drawable.texpat_017,
		R.drawable.texpat_018,
		R.drawable.texpat_019,		//48
		R.drawable.texpat_020,
		R.drawable.texpat_021,
		R.drawable.texpat_022,
		R.drawable.texpat_023,		//52
		R.drawable.texpat_024,
		R.drawable.texpat_025,
		R.drawable.texpat_026,
		R.drawable.texpat_027,		//56
		R.drawable.texpat_028,
		R.drawable.texpat_029,
		R.drawable.texpat_030,
		R.drawable.texpat_031,		//60
		R.drawable.texpat_032,
		R.drawable.texpat_033,
		R.drawable.texpat_034,
		R.drawable.texpat_035,		//64
		R.drawable.texpat_036,
		R.drawable.texpat_037,
		R.drawable.texpat_038,
		R.drawable.texpat_039,		//68
		R.drawable.texpat_040,
		R.drawable.texpat_041,
	};
	/** フォント縁取りの色(0:透明 1:黒) */
	public static final int[] TEXT_COLOR_EDGE = {
		Color.argb(0,   0,   0,   0),		//0:透明
		Color.rgb(  0,   0,   0), 			//1:黒 
		Color.rgb(255, 255, 255), 			//2:白 
		Color.rgb(255,   0,   0), 			//3:あか
		Color.rgb(255, 128,   0), 			//4:おれんじ
		Color.rgb(255, 204,   0), 			//5:やま吹き
		Color.rgb(255, 255,   0), 			//6:き色
		Color.rgb(102, 255,   0), 			//7:きみどり
		Color.rgb(  0, 255, 204), 			//8:みずいろ
		Color.rgb(  0, 204, 255), 			//9:れん色みず
		Color.rgb(  0, 102, 255), 			//10:あお
		Color.rgb(153,   0, 255), 			//11:むらさき
		Color.rgb(255,  51, 153), 			//12:ピンク
		Color.rgb(255, 188, 170), 			//13:はだいろ
		Color.rgb(255, 153, 153), 			//14:あか
		Color.rgb(255, 204, 102), 			//15:おれんじ
		Color.rgb(255, 255, 153), 			//16:黄色
		Color.rgb(204, 255, 153), 			//17:みどり
		Color.rgb(204, 255, 255), 			//18:みずいろ
		Color.rgb(153, 204, 255), 			//19:はいみず
		Color.rgb(153, 153, 255), 			//20:あお
		Color.rgb(102,   0, 102), 			//21:えんじ
		Color.rgb(153,   0,   0), 			//22:あか
		Color.rgb(153, 102,   0), 			//23:きいろ
		Color.rgb(102,   0, 153),			//24:むらさき
		Color.rgb(  0, 102,   0), 			//25:みどり
		Color.rgb(  0, 102, 102), 			//26:みずいろ
		Color.rgb(  0,  51, 153), 			//27:あお
		Color.rgb(102, 102, 102), 			//28:ねず色
		Color.rgb(153, 153, 153), 			//29:ねず色
		Color.rgb(204, 204, 204),			//30:ねず色
	};
	/** 初期フォントの数 */
	public static final int DEFAULT_FONT_NUM = 5;
	/** 初期フォント名(バンドルしてるttfファイル名) */
	public static final String[] DEFAULT_FONT_LIST = {"ipaexg", "ipaexm", "opticopperplate", "atwriter", "freebooter"};
	/** 初期フォントサンプル */
	public static final int[] DEFAULT_FONT_SAMPLE = {R.drawable.font_ipaexg, R.drawable.font_ipaexm, 
			R.drawable.font_opt_copperplate, R.drawable.font_another_typewriter, R.drawable.font_freebooter};
	/** 初期フォント名(日本語) */
	public static final String[] DEFAULT_FONT_NAME_JP = {"IPAexゴシック", "IPAex明朝", "OPTICopperplate", "Another Typewriter", "Freebooter Script"};
	/** 初期フォント名(英語) */
	public static final String[] DEFAULT_FONT_NAME_EN = {"IPA ex Gotic", "IPA ex Mincho", "OPTI Copperplate", "Another Typewriter", "Freebooter Script"};
	/**
	 * ballon items ( base13 + None )
	 */
	public static final int[] BALLOON_ITEMS_BASE = {
		R.drawable.no_item,			// 0:None
		R.drawable.bln_base001_01,	// 1:
		R.drawable.bln_base002_01,	// 2:
		R.drawable.bln_base003_01,	// 3:
		R.drawable.bln_base004_01,	// 4:
		R.drawable.bln_base005_01,	// 5:
		R.drawable.bln_base006_01,	// 6:
		R.drawable.bln_base007_01,	// 7:
		R.drawable.bln_base008_01,	// 8:
		R.drawable.bln_base009_01,	// 9:
		R.drawable.bln_base010_01,	// 10:
		R.drawable.bln_base011_01,  // 11:
		R.drawable.bln_base012_01,  // 12:
		R.drawable.bln_base013_01,  // 13:
	};
	/**
	 * arrow items ( arrow9 + None )
	 */
	public static final int[] BALLOON_ITEMS_ARROW = {
		R.drawable.no_item,				// 0:None
		R.drawable.bln_arrow001_01,		// 1:
		R.drawable.bln_arrow002_01, 	// 2:
		R.drawable.bln_arrow003_01, 	// 3:
		R.drawable.bln_arrow004_01,	// 4:
		R.drawable.bln_arrow005_01,	// 5:
		R.drawable.bln_arrow006_01,	// 6:
		R.drawable.bln_arrow007_01,	// 7:
		R.drawable.bln_arrow008_01,	// 8:
		R.drawable.bln_arrow009_01,	// 9:
	};
	/**
	 * ballon items ( base13 + None )
	 */
	public static final int[] BALLOON_ITEMS_BASE2 = {
		R.drawable.no_item,			// 0:None
		R.drawable.bln_base001_02,		// 1:
		R.drawable.bln_base002_02,		// 2:
		R.drawable.bln_base003_02,		// 3:
		R.drawable.bln_base004_02,		// 4:
		R.drawable.bln_base005_02,		// 5:
		R.drawable.bln_base006_02,		// 6:
		R.drawable.bln_base007_02,		// 7:
		R.drawable.bln_base008_02,		// 8:
		R.drawable.bln_base009_02,		// 9:
		R.drawable.bln_base010_02,		// 10:
		R.drawable.bln_base011_02,		// 11:
		R.drawable.bln_base012_02,		// 12:
		R.drawable.bln_base013_02,		// 13:
	};
	/**
	 * arrow items ( arrow9 + None )
	 */
	public static final int[] BALLOON_ITEMS_ARROW2 = {	
		R.drawable.no_item,					// 0:None		
		R.drawable.bln_arrow001_02,			// 1:
		R.drawable.bln_arrow002_02,			// 2:
		R.drawable.bln_arrow003_02,			// 3:
		R.drawable.bln_arrow004_02,		// 4:
		R.drawable.bln_arrow005_02,		// 5:
		R.drawable.bln_arrow006_02,		// 6:
		R.drawable.bln_arrow007_02,		// 7:
		R.drawable.bln_arrow008_02,		// 8:
		R.drawable.bln_arrow009_02,		// 9:
		
	};
	/**
	 * pattern
	 */
	public static final int[] BALLOON_ITEMS_PATTERN = {	
		R.drawable.no_item,				// 0:None
		R.drawable.bln_pattern001,		// 1:
		R.drawable.bln_pattern002, 		// 2:
		R.drawable.bln_pattern003, 		// 3:
		R.drawable.bln_pattern004,		// 4:
		R.drawable.bln_pattern005,		// 5:
		R.drawable.bln_pattern006,		// 6:
		R.drawable.bln_pattern007,		// 7:
		R.drawable.bln_pattern008,		// 8:
		R.drawable.bln_pattern009,		// 9:
		R.drawable.bln_pattern010,		// 10:
		R.drawable.bln_pattern011,		// 11:
		R.drawable.bln_pattern012,		// 12:
		R.drawable.bln_pattern013,		// 13:
		R.drawable.bln_pattern014,		// 14:
		R.drawable.bln_pattern015,		// 15:
		R.drawable.bln_pattern016,		// 16:
		R.drawable.bln_pattern017,		// 17:
		R.drawable.bln_pattern018,		// 18:
		R.drawable.bln_pattern019,		// 19:
		R.drawable.bln_pattern020,		// 20:
		R.drawable.bln_pattern021,		// 21:
		R.drawable.bln_pattern022,		// 22:
		R.drawable.bln_pattern023,		// 23:
		R.drawable.bln_pattern024,		// 24:
		R.drawable.bln_pattern025,		// 25:
		R.drawable.bln_pattern026,		// 26:
		R.drawable.bln_pattern027,		// 27:
		R.drawable.bln_pattern028,		// 28:
		R.drawable.bln_pattern029,		// 29:
		R.drawable.bln_pattern030,		// 30:
		R.drawable.bln_pattern031,		// 31:
		R.drawable.bln_pattern032,		// 32:
		R.drawable.bln_pattern033,		// 33:
		R.drawable.bln_pattern034,		// 34:
		R.drawable.bln_pattern035,		// 35:
		R.drawable.bln_pattern036,		// 36:
		R.drawable.bln_pattern037,		// 37:
		R.drawable.bln_pattern038,		// 38:
		R.drawable.bln_pattern039,		// 39:
		R.drawable.bln_pattern040,		// 40:
		R.drawable.bln_pattern041,		// 41:
		R.drawable.bln_pattern042,		// 42:
		R.drawable.bln_pattern043,		// 43:
		R.drawable.bln_pattern044,		// 44:
		R.drawable.bln_pattern045,		// 45:
		R.drawable.bln_pattern046,		// 46:
		R.drawable.bln_pattern047,		// 47:
		R.drawable.bln_pattern048,		// 48:
		R.drawable.bln_pattern049,		// 49:
		R.drawable.bln_pattern050,		// 50:
		R.drawable.bln_pattern051,		// 51:
		R.drawable.bln_pattern052,		// 52:
		R.drawable.bln_pattern053,		// 53:
		R.drawable.bln_pattern054,		// 54:
		R.drawable.bln_pattern055,		// 55:
		R.drawable.bln_pattern056,		// 56:
		R.drawable.bln_pattern057,		// 57:
	};
	
	
	/** フォントの色(TEXT_COLOR_MAIN のインデックス) */
	private int mTextColor;
	/** フォント縁取り色 */
	private int mEdgeColor;
	/** フォント名 */
	private String mFontName;
	/** テキスト表示文字 */
	private String mText;
	/**  フキダシの種類(0-13) */
	private int mSbBaseType;
	/** フキダシ矢印の種類(0-9) */
	private int mSbArrowType;
	/** フキダシ矢印の向き(0-7) */
	private int mSbArrowDir;
	/** 柄の種類(0-57) */
	private int mSbPattern;
	/** 今アップデート中か */
	private boolean mUpdating = false;
	/** 白縁があるか */
	private boolean mOutline;

	/**
	 * All fields start at zero, false or null; textUpdateWithTypeface replaces a null text with a
	 * single space before drawing.
	 */
	public DecoTextImage(){
	}

	public boolean hasOutline() {
		return mOutline;
	}

	/**
	 * Only takes effect when a bubble base is set: the render then lays the _01 base and arrow
	 * drawables beneath the composed bubble.
	 */
	public void setOutline(boolean outline) {
		this.mOutline = outline;
	}

	/**
	 * After a render this returns a single space if the text was null or empty, because
	 * textUpdateWithTypeface writes the replacement back.
	 */
	public String getText() {
		return mText;
	}


    public void setText(String text) {
		this.mText = text;
	}


	public int getTextColor() {
		return mTextColor;
	}


	/**
	 * Below COLOR_MAIN_NORMAL (30) the value picks a solid color from TEXT_COLOR_MAIN; 30 and
	 * above pick a pattern drawable id from the same array, e.g. 31 gives texpat_002.
	 */
	public void setTextColor(int textColor) {
		this.mTextColor = textColor;
	}

    public int getEdgeColor() {
        return mEdgeColor;
    }


    /**
     * Index into TEXT_COLOR_EDGE; 0 skips the edge stroke entirely, while e.g. 3 draws a red
     * stroke one tenth of the text size wide.
     */
    public void setEdgeColor(int edgeColor) {
        this.mEdgeColor = edgeColor;
    }


	public String getFontName() {
		return mFontName;
	}


	/**
	 * Either an entry of DEFAULT_FONT_LIST, loaded from assets with .ttf appended, or a file name
	 * under the app's external Fonts directory.
	 */
	public void setFontName(String fontName) {
		this.mFontName = fontName;
	}
	public int getSbBaseType() {
		return mSbBaseType;
	}


	/**
	 * 0 means no bubble; 1 to 13 index BALLON_AREA_* and BALLOON_ITEMS_BASE* directly and select
	 * row (value - 1) of the arrow position tables.
	 */
	public void setSbBaseType(int sbBaseType) {
		this.mSbBaseType = sbBaseType;
	}

	public int getSbArrowType() {
		return mSbArrowType;
	}


	/**
	 * 0 draws no arrow; 1 to 9 pick the arrow drawable from BALLOON_ITEMS_ARROW2, or
	 * BALLOON_ITEMS_ARROW for the outline layer.
	 */
	public void setSbArrowType(int sbArrowType) {
		this.mSbArrowType = sbArrowType;
	}
	public int getSbPattern() {
		return mSbPattern;
	}

	/**
	 * 0 leaves the bubble plain; any other value stretches that pattern drawable over the bubble's
	 * opaque pixels.
	 */
	public void setSbPattern(int sbPattern) {
		this.mSbPattern = sbPattern;
	}

	public int getSbArrowDir() {
		return mSbArrowDir;
	}

	/**
	 * Direction 0 to 7 in 45-degree steps; it selects a column within the base's row of arrow
	 * positions and sets the arrow's rotation.
	 */
	public void setSbArrowDir(int sbArrowDir) {
		this.mSbArrowDir = sbArrowDir;
	}
	/**
	 * Set at the start of textUpdateWithTypeface and cleared just before it returns.
	 */
	public boolean isUpdating(){
		return mUpdating;
	}
	/**
	 * Compares text, colors, font, bubble settings and outline; mUpdating is not part of the
	 * comparison. The other image's text and font name must be non-null.
	 */
	public boolean isEqualto(DecoTextImage image){
		if(image == null)return false;
		if(!image.getText().equals(mText))return false;
		if(image.getTextColor() != mTextColor)return false;
		if(image.getEdgeColor() != mEdgeColor)return false;
		if(!image.getFontName().equals(mFontName))return false;
		if(image.getSbBaseType() != mSbBaseType)return false;
		if(image.getSbArrowType() != mSbArrowType)return false;
		if(image.getSbArrowDir() != mSbArrowDir)return false;
		if(image.getSbPattern() != mSbPattern)return false;
		if(image.hasOutline() != mOutline)return false;
		return true;
	}

	/**
     * オブジェクトのコピーを生成する
     * @return オブジェクトのコピー
	 */
	public DecoTextImage copy(){

	       // The copy leaves mUpdating at its default.
	       DecoTextImage image = new DecoTextImage();
	       
	       // Strings are shared with the source object, not duplicated.
	       image.setText(mText);
	       image.setTextColor(mTextColor);
	       image.setEdgeColor(mEdgeColor);
	       image.setFontName(mFontName);
	       image.setSbBaseType( mSbBaseType);
	       image.setSbArrowType( mSbArrowType);
	       image.setSbPattern( mSbPattern);
	       image.setSbArrowDir( mSbArrowDir);
	       image.setOutline(mOutline);
	       
	       return image;
		
	}
	
	/**
	 * Inner (non-static) class, so each FontData is created through and tied to an enclosing
	 * DecoTextImage. Built-in fonts carry a decoded sample bitmap; remote ones carry Parse files
	 * for the sample image and the font itself.
	 */
	public class FontData{
		/** フォントファイル名 */
		private String mFontFileName;
		/** フォント表示名 */
		private String mFontName;
		/** サンプル画像 */
		private Bitmap mSampleImageBitmap;
		/** サンプル画像Parseファイル */
		private ParseFile mImageFile;
		/** フォントのParseファイル */
		private ParseFile mFontFile;
		/** デフォルトフォント */
		private boolean mFontIsDefault;
		public String getFontName() {
			return mFontName;
		}
		public String getFontFileName() {
			return mFontFileName;
		}
		public Bitmap getSampleImageBitmap() {
			return mSampleImageBitmap;
		}
		public boolean isDefault() {
			return mFontIsDefault;
		}
		public ParseFile getImageFile() {
			return mImageFile;
		}
		public ParseFile getFontFile() {
			return mFontFile;
		}

		/**
		 * Clearing mImageFile means getImageFile returns null once a bitmap has been supplied.
		 */
		public void setSampleImageBitmap(Bitmap bmp) {
			mSampleImageBitmap = bmp;
			mImageFile = null;
		}

		/**
		 * デフォルトフォントデータのコンストラクタ(ローカル指定)
		 * @param i
		 * @param res
		 * @param locale
		 */
		public FontData(int i,Resources res,Locale locale){
			mFontIsDefault = true;
			// Only Locale.JAPAN (ja_JP) or bare Japanese (ja) get the Japanese names; ja with any
			// other country falls back to the English list.
			if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
				mFontName = DEFAULT_FONT_NAME_JP[i];
			}else{
				mFontName = DEFAULT_FONT_NAME_EN[i];
			} 
			
			mFontFileName = DEFAULT_FONT_LIST[i];
			// Decoded eagerly, so each default FontData holds its own sample bitmap.
			mSampleImageBitmap  = BitmapFactory.decodeResource(res , DEFAULT_FONT_SAMPLE[i]);
			mImageFile = null;
		}

		/**
		 * リモートフォントデータのコンストラクタ(Parse指定)
		 * @param fontObject
		 * @param locale
		 */
		public FontData(ParseObject fontObject,Locale locale){
			mFontIsDefault = false;
			mFontFileName = fontObject.getString("fontName");
			// Display name follows the same locale rule as the built-in constructor.
			if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
				mFontName = fontObject.getString("displayName_jp");
			}else{
				mFontName = fontObject.getString("displayName_en");
			} 
			mImageFile = fontObject.getParseFile("image");
			mSampleImageBitmap = null;
				mFontFile = fontObject.getParseFile("fontFile");
		}
	}

	/**
	 * フォントをロードする
	 */
	public Typeface loadTypeface(Context context){
    	boolean isDefaultFont = false;
    	
		// Scans every entry without stopping at a match; the outcome is the same either way.
		for(String fontName :DEFAULT_FONT_LIST){
			if(fontName.equals(mFontName)){
				isDefaultFont = true;
			}
		}
		// A downloaded font whose file was deleted gives way to the first built-in font.
		if(!isDefaultFont && !new File(context.getExternalFilesDir("Fonts"), mFontName).exists()){
			// Overwrites the stored font name, so later renders, comparisons and copies see the
			// fallback font.
			mFontName = DEFAULT_FONT_LIST[0];
			isDefaultFont = true;
		}
		// 初期フォントの場合
		Typeface typeface;
		if(isDefaultFont){
			// Built-in fonts are asset files named after the list entry, e.g. ipaexg.ttf.
			typeface = Typeface.createFromAsset(context.getAssets(), mFontName+ ".ttf");
		}else{
			// Downloaded fonts are looked up by their full stored name, with no extension
			// appended.
			File file = new File(context.getExternalFilesDir("Fonts"), mFontName);
			typeface = Typeface.createFromFile(file);
		}
		return typeface;
	}
    /**
     * imageを生成して返す
     * @return image bitmap
     */
    public Bitmap textUpdate(Context context){
        // Resolves the font on every call; a caller that already holds a Typeface can call
        // textUpdateWithTypeface directly to skip this lookup.
        Typeface typeface = loadTypeface(context);
    	return textUpdateWithTypeface(context,typeface);
    }
    /**
     * imageを生成して返す(caller指定)
     * @return image bitmap
     */
    public Bitmap textUpdateWithTypeface(Context context,Typeface typeface){
        
        mUpdating = true;
        // Null and empty text both become one space, which is stored back into mText so measuring
        // and drawing always have a string.
        if(mText == null){
            mText = " ";
        }
        else if(mText.equals("")){
            mText = " ";
        }
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        // resize changes this paint's size while searching; the size it returns is then set again
        // here.
        paint.setTextSize(resize(paint));
        paint.setAntiAlias(true);
        
        // テキストイメージ生成
        int w = getTextWidth(paint);
        int h = getTextHeight(paint);
        // 150 pixels of padding on every side leave room for the edge stroke and for glyphs that
        // reach past their measured box.
        Bitmap text_bitmap = Bitmap.createBitmap(w+300, h+300, Bitmap.Config.ARGB_8888);
        Canvas text_canvas = new Canvas(text_bitmap);
        
        
        // 縁取りが透明でない場合
        if(mEdgeColor != 0 ){
            // Stroke width is a tenth of the text size, e.g. 30 px at size 300; drawing the stroke
            // first lets the fill drawn afterwards cover its inner half.
            paint.setStrokeWidth(paint.getTextSize()/10);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(TEXT_COLOR_EDGE[mEdgeColor]);
            // The baseline sits one ascent below the top padding, so the tallest glyphs start at y
            // = 150.
            text_canvas.drawText(mText, 150f, 150f + Math.abs(paint.getFontMetrics().ascent), paint);
            
            // Reset to fill is needed because the same paint draws the body next.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
        }
        
        // 本文を描画
        if(mTextColor < COLOR_MAIN_NORMAL){
            paint.setColor(TEXT_COLOR_MAIN[mTextColor]);
        }
        else{
            Logger.d("use pattern");
            // Indexes 30 and up hold drawable ids, which are decoded and tiled across the glyphs
            // in place of a flat color.
            Bitmap pattern = BitmapFactory.decodeResource(context.getResources(), TEXT_COLOR_MAIN[mTextColor]);
            Shader shader = new BitmapShader(pattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setShader(shader);
        }
        
        text_canvas.drawText(mText, 150f, 150f + Math.abs(paint.getFontMetrics().ascent), paint);
        Logger.d("Bitmap Size = "+w+", " + h+" Font Size = "+paint.getTextSize());
        
        Bitmap result = CollonBitmapUtil.trimmingBitmap(text_bitmap);
        
        // SPEECH BUBBLE
        if(mSbBaseType != 0){
            Bitmap sb_bitmap = Bitmap.createBitmap(MAX_BITMAP_SIZE, MAX_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
            sb_bitmap = sb_bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas sb_canvas = new Canvas(sb_bitmap);
            Bitmap ball_bitmap=BitmapFactory.decodeResource(context.getResources(), BALLOON_ITEMS_BASE2[mSbBaseType]);
            // ベースの吹き出しを描写
            sb_canvas.drawBitmap(ball_bitmap, (MAX_BITMAP_SIZE-ball_bitmap.getWidth())/2, (MAX_BITMAP_SIZE-ball_bitmap.getHeight())/2 , null);
            // The outline arrow further down reuses this matrix, so it lands exactly under this one.
            Matrix arrowMatrix = new Matrix();
            // ベースの矢印を描写
            if(mSbArrowType != 0){
                Bitmap arrow_bitmap=BitmapFactory.decodeResource(context.getResources(), BALLOON_ITEMS_ARROW2[mSbArrowType]);
                // Tables hold 8 positions per base, so base 2 with direction 3 reads index (2 - 1)
                // * 8 + 3 = 11, giving x 550 and y 450.
                int x = BALLON_ARROW_X[(mSbBaseType-1)*8+mSbArrowDir];
                int y = BALLON_ARROW_Y[(mSbBaseType-1)*8+mSbArrowDir];
                // Shifting by half the size first makes the rotation turn the arrow about its own
                // center.
                arrowMatrix.setTranslate(-arrow_bitmap.getWidth() / 2, -arrow_bitmap.getHeight() / 2);
                // A negative angle turns counter-clockwise on screen, so each direction step turns
                // the arrow 45 degrees that way.
                arrowMatrix.postRotate(-mSbArrowDir * 45);
                // Table y values are measured from the bottom and are flipped into canvas
                // coordinates, e.g. y 450 lands at 640 - 450 = 190.
                arrowMatrix.postTranslate(x, MAX_BITMAP_SIZE-y);
                sb_canvas.drawBitmap(arrow_bitmap, arrowMatrix, null);
            }
            if(mSbPattern != 0){
                Bitmap pattern_bitmap=BitmapFactory.decodeResource(context.getResources(), BALLOON_ITEMS_PATTERN[mSbPattern]);
                Paint paint2 = new Paint();
                // SRC_IN keeps the pattern only where base and arrow already have alpha, so the
                // pattern takes the bubble's shape.
                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                Rect srcRect=new Rect(0, 0, pattern_bitmap.getWidth(), pattern_bitmap.getHeight());
                // The pattern is stretched to the full square whatever its own size.
                Rect distRect=new Rect(0, 0, MAX_BITMAP_SIZE, MAX_BITMAP_SIZE);
                sb_canvas.drawBitmap(pattern_bitmap, srcRect, distRect, paint2);
            }
            // The smaller ratio makes the trimmed text fit the base's text area: a 600×200 text in
            // base 1 (360×210) gives 0.6 and 1.05, so 0.6 is used; small text can be scaled up.
            float scale_1 = (float)BALLON_AREA_WIDTH[mSbBaseType] / (float)result.getWidth();
            float scale_2 = (float)BALLON_AREA_HIGHT[mSbBaseType] / (float)result.getHeight();
            // 描画領域に収まるよう小さい方の倍率を使う
            float scale;
            if(scale_1>scale_2)scale=scale_2;
            else scale=scale_1;
            // The scaled text rectangle is centered on the square; with the example above, 600×200
            // at 0.6 becomes 360×120 placed at (140, 260).
            sb_canvas.drawBitmap(result, new Rect(0,0,result.getWidth(),result.getHeight()), 
                    new Rect((int) ((MAX_BITMAP_SIZE-result.getWidth() * scale)/2), 
                    (int)((MAX_BITMAP_SIZE-result.getHeight() * scale)/2), 
                    (int)((MAX_BITMAP_SIZE+result.getWidth() * scale)/2), 
                    (int)((MAX_BITMAP_SIZE+result.getHeight() * scale)/2)), 
                    null);
            if(mOutline){
            	// Outline mode draws the _01 base and arrow on a fresh square, then lays the
            	// finished bubble on top, so those drawables show wherever the bubble above is
            	// transparent.
            	Bitmap blend_bitmap = Bitmap.createBitmap(MAX_BITMAP_SIZE, MAX_BITMAP_SIZE, Bitmap.Config.ARGB_8888);
            	blend_bitmap = blend_bitmap.copy(Bitmap.Config.ARGB_8888, true);
            	Canvas blend_canvas = new Canvas(blend_bitmap);
		        // ベース
		        blend_canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), BALLOON_ITEMS_BASE[mSbBaseType]), 
        				(MAX_BITMAP_SIZE-ball_bitmap.getWidth())/2, (MAX_BITMAP_SIZE-ball_bitmap.getHeight())/2 , null);
		        // 矢印
		        if(mSbArrowType != 0){
	                Bitmap arrow_bitmap=BitmapFactory.decodeResource(context.getResources(), BALLOON_ITEMS_ARROW[mSbArrowType]);
	                // Reuses the same matrix so this arrow sits exactly under the one drawn on the
	                // bubble.
	                blend_canvas.drawBitmap(arrow_bitmap, arrowMatrix, null);
	            }
		        blend_canvas.drawBitmap(sb_bitmap, 0, 0, null);
		        sb_bitmap = blend_bitmap;
            }
            // With a bubble, it is the composed square, not the text-only bitmap, that gets
            // trimmed and returned.
            result = CollonBitmapUtil.trimmingBitmap(sb_bitmap);
        }
        
        mUpdating = false;
        return result;
    }
    /**
     * String のwidth取得
     * 
     * @param Paint
     * @return int width
     */
    private int getTextWidth(Paint paint) {
        // Rounded up so the canvas does not cut off a fractional pixel of width.
        return (int) Math.ceil(paint.measureText(mText));
    }
    /**
     * String のheight取得
     * 
     * @param Paint
     * @return int height
     */
    private int getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative in font metrics, so absolute values are summed; e.g. ascent -280,
        // descent 70 and leading 0 give 350.
        return (int) Math.ceil(Math.abs(fm.ascent) + Math.abs(fm.descent) + Math.abs(fm.leading));
    }
    /**
     * String のwidthがMAX_BITMAP_SIZEを超えないようにfontsizeを可変
     * 
     * @param Paint
     * @return float font size
     */
    private float resize(Paint paint) {
        // Starts at 300 and steps down one unit at a time until the width is at most
        // MAX_BITMAP_SIZE; text 800 px wide at 300 needs about 300 × 640 / 800 = 240.
        float textSize = 300f;
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(mText);
        while(textWidth > MAX_BITMAP_SIZE){
            // Stops at MIN_TEXT_SIZE even if the text is still too wide, so very long text can
            // exceed 640 px and the canvas grows with it.
            if(textSize <= MIN_TEXT_SIZE){
                textSize = MIN_TEXT_SIZE;
                break;
            }
            textSize--;
            paint.setTextSize(textSize);
            textWidth = paint.measureText(mText);
        }
        return textSize;
    }
}
