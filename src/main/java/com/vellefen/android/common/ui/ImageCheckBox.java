/*
 * Shows a thumbnail with a small check mark in the bottom-right corner and toggles the mark when
 * either view is tapped. A tap first asks the shared CheckBoxCallback whether the new state may
 * apply. On a refusal, selected is flipped ahead of time, so Click flips it back and redraws the
 * image for the unchanged state. setCheck sets the state directly without asking the callback. The
 * callback is static, so one listener serves every instance.
 */
package com.vellefen.android.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellefen.android.common.utils.Tools;

public class ImageCheckBox extends RelativeLayout {

    /**
     * The Android namespace, used to read the raw android:src attribute from XML.
     */
    private final String xmlns="http://schemas.android.com/apk/res/android";
    private RelativeLayout.LayoutParams lpThum;
    private RelativeLayout.LayoutParams lpText;
    private RelativeLayout.LayoutParams lpCheck;
    private ImageView thumImg;
    private ImageView checkBox;
    private boolean textTip = false;
    private boolean selected = false;
    private static CheckBoxCallback clickListener = null;
    /**
     * An opaque value handed to the callback with each tap; it stays null until setData is called.
     */
    private Object data = null;


    @SuppressWarnings("deprecation")
    public ImageCheckBox (Context context, AttributeSet attrs){
        super(context,attrs);
        // Padding values here are in pixels, not dp.
        this.setPadding(5,5,5,5);

        thumImg = new ImageView(context);
        checkBox = new ImageView(context);

        lpText = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lpText.addRule(RelativeLayout.CENTER_IN_PARENT);

        lpThum = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lpThum.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpThum.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        if (attrs != null) {
            String src = attrs.getAttributeValue(xmlns,"src");
            if (src != null && !src.isEmpty()) {
                // The raw value of a resource reference is one prefix character followed by the
                // decimal id; substring(1) strips the prefix, and a value in any other form makes
                // parseInt throw.
                Integer srcid = Integer.parseInt(src.substring(1));
                thumImg.setImageResource(srcid);
            }
        }


        lpCheck = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCheck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpCheck.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        checkBox.setPadding(0, 0, 9, 9);
        // The drawable is looked up by name at run time; the mark starts unchecked to match
        // selected = false.
        checkBox.setImageBitmap(BitmapFactory.decodeResource(this.getResources(),Tools.getDrawableIdFromName(context, "picture_unchecked")));
        checkBox.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // 回调拒绝时先翻转状态，Click()后即保持原状态
                if (clickListener != null) {
                    if(!clickListener.checked(getData(),!selected))
                        selected = !selected;
                }
                // Example with selected false: the callback gets true, and if it returns false,
                // selected becomes true; Click then draws the unchecked image and sets selected
                // back to false.
                Click();

            }
        });
        // Tapping the thumbnail follows the same callback-then-Click path as tapping the mark.
        thumImg.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (clickListener != null) {
                    if(!clickListener.checked(getData(),!selected))
                        selected = !selected;
                }
                Click();
            }
        });

        this.addView(thumImg, lpThum);
        this.addView(checkBox, lpCheck);
    }


    /**
     * Flips selected and swaps the mark image to match; both tap handlers route through here.
     */
    private void Click() {

        if (selected) {
            checkBox.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), Tools.getDrawableIdFromName(getContext(),"picture_unchecked")));
            selected = false;
        } else {
            checkBox.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), Tools.getDrawableIdFromName(getContext(), "picture_checked")));
            selected = true;
        }

    }

    /**
     * Sets the state and the image without consulting the callback.
     */
    public void setCheck(boolean isCheck){
        if (isCheck) {
            checkBox.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), Tools.getDrawableIdFromName(getContext(),"picture_checked")));
            selected = true;
        } else {
            checkBox.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), Tools.getDrawableIdFromName(getContext(), "picture_unchecked")));
            selected = false;
        }
    };

    /**
     * Changes only the thumbnail; the check state is untouched.
     */
    public void setImageBitmap(Bitmap bmp) {
        thumImg.setImageBitmap(bmp);
        this.invalidate();
    }

    public void setImageResource(int resid) {
        thumImg.setImageResource(resid);
        this.invalidate();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Replaces the listener for every ImageCheckBox, including those already on screen.
     */
    public static void setClickListener(CheckBoxCallback listener){
        clickListener = listener;
    }
}
