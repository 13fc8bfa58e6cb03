/*
 * Holds an image's width and height, which BitmapEx.getBitmapSize fills from decoded bounds; only
 * code in the same package can create or change it.
 */
package jp.co.vellato.android.extension.graphics;

public class BitmapRect {

	private int mWidth;
	private int mHeight;
	
	BitmapRect(){
		
	}
	
	BitmapRect(int w,int h){
		this.mHeight =  h;
		this.mWidth = w;
	}
	
	public final int getWidth(){
		return mWidth;
	}
	
	final void setWidth(int w){
		mWidth = w;
	}
	
	public final int getHeight(){
		return mHeight;
	}
	
	final void setHeight(int h){
		mHeight = h;
	}
	
}
