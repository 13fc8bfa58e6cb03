/*
 * Infers soft-keyboard visibility from the layout's measured height. The tallest height seen
 * becomes the reference; when a later measure brings a different height, a height below four
 * fifths of that reference reports the keyboard shown and anything else reports it hidden.
 * Example: a maximum of 1800 and a new height of 1000 (< 1440) reports shown.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.vellato.android.extension.Logger;

public class DetectableSoftKeyLayout extends FrameLayout {

    public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int maxHeight = 0;
    private int prevHeight = 0;

    private OnSoftKeyShownListener listener;

    public void setListener(OnSoftKeyShownListener listener) {
        this.listener = listener;
    }

    public interface OnSoftKeyShownListener {
        void onSoftKeyShown(boolean shown);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        Logger.d("maxHeight =" + maxHeight + ", height = " + height);

        // A taller height only raises the reference and sends no notification.
        if (maxHeight < height) {

            maxHeight = height;

        } else {

            // Repeated measures at the same height send no repeated callback.
            if (height != prevHeight) {

                if (height < maxHeight * 4.0 / 5.0) {
                    if (listener != null)
                        listener.onSoftKeyShown(true);

                } else {
                    if (listener != null)
                        listener.onSoftKeyShown(false);
                }
            }
        }

        // Recorded on every pass, including ones that raised the maximum.
        prevHeight = height;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
