/*
 * Pinch zoom works by saving the image matrix and scale type at the first pinch, then scaling a
 * fresh copy of that matrix around the pinch midpoint on every move. The touch is never consumed
 * here.
 */
package com.vellefen.android.common.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可用两指缩放的 ImageView。放大时 IsZoom() 为 true，缩回原大小时恢复原来的显示方式。
 */
public class ZoomImageView extends ImageView {
	private Matrix fitMatrix = new Matrix();	// 放大前图片的显示矩阵
	private ScaleType fitType;					// 放大前的 ScaleType
	private float scale = 1f;					// 相对于原大小的放大倍数
	private float startScale;
	private float startDistance = 0;			// 两指按下时的距离，0 表示没有两指手势
	private float pivotX, pivotY;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean IsZoom() {
		return scale > 1f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				// The fit state is saved only while not zoomed, so a second pinch scales the
				// original matrix instead of an already zoomed one.
				if (!IsZoom()) {
					fitMatrix.set(getImageMatrix());
					fitType = getScaleType();
				}
				startDistance = distance(event);
				startScale = scale;
				pivotX = (event.getX(0) + event.getX(1)) / 2;
				pivotY = (event.getY(0) + event.getY(1)) / 2;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startDistance > 0 && event.getPointerCount() >= 2) {
				// Scale is relative to the start of the pinch and never below 1, e.g. startScale
				// 1.5 with fingers going from 100 to 200 px apart gives 3.
				scale = Math.max(1f, startScale * distance(event) / startDistance);
				if (IsZoom()) {
					Matrix matrix = new Matrix(fitMatrix);
					matrix.postScale(scale, scale, pivotX, pivotY);
					setScaleType(ScaleType.MATRIX);
					setImageMatrix(matrix);
				} else {
					// Back at scale 1 the saved scale type returns, dropping the zoom matrix.
					setScaleType(fitType);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Clearing startDistance stops moves from zooming until a new two-finger down.
			startDistance = 0;
			break;
		}
		// 不占用手势：ImageFlipper 接收整个手势，再把每个事件交给当前图片
		return false;
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
