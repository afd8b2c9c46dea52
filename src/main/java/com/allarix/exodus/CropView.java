/*
 * Shows a bitmap with a draggable, zoomable crop frame shaped like the screen, whose width is
 * widened by an extra amount. refresh lays the frame out only once three sizes exist: the bitmap
 * from setImageBitmap, the view from onSizeChanged and the screen from setActivity. Each of those
 * calls resets the offset and the scale. After that, touches, zoomIn and zoomOut change the offset
 * or scale and go through refreshCropRect, which clamps the frame inside the displayed image and
 * redraws. The getters report the scale and the frame centre as fractions of the displayed image.
 */
package com.allarix.exodus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;

class CropView extends ImageView {
	private static final String TAG = "CropView";
	private static final float CROP_DELTA = 0.1f;
	private static final float CROP_MAX = 1.0f;
	private static final float CROP_MIN = 0.2f;
	
	RectF mCropRect = null;
	/**
	 * refreshCropRect only checks this for null, so its presence marks that refresh has computed
	 * the initial halves.
	 */
	RectF mInitialCropRect = null;
	PointF mCenter = new PointF();
	PointF mScreenImageDim = new PointF();

	private Point mImageDimension = null;
	private Point mViewDimension = null;
	private Point mScreenDimension = null;

	private Activity mActivity = null;
	
	/**
	 * Offset of the crop centre from the view centre, in view pixels; refreshCropRect writes the
	 * clamped value back here.
	 */
	private PointF mTouchOffset = new PointF(0f, 0f);
	/**
	 * Finger position minus the offset at ACTION_DOWN, so a drag keeps the grab point under the
	 * finger instead of jumping the frame centre to it.
	 */
	private PointF mIntTouch = new PointF(0f, 0f);
	private float mCropScale = 1f;
	
	Paint outerRectPaint = new Paint();
	Paint innerRectPaint = new Paint();
	
	private float mInitialWidthHalf;
	private float mInitialHeightHalf;
	private RectF mInnerRect;
	float mExtraWidthPerc = 0f;

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CropView(Context context) {
		super(context);
		init();
	}

	private void init() {
		outerRectPaint.setStyle(Paint.Style.STROKE);
		outerRectPaint.setColor(Color.RED);
		outerRectPaint.setStrokeWidth(2f);
		outerRectPaint.setShadowLayer(2f, 0f, 1f, Color.BLACK);
		innerRectPaint.set(outerRectPaint);
		innerRectPaint.setColor(Color.GREEN);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (mImageDimension == null) {
			mImageDimension = new Point();
		}
		mImageDimension.set(bm.getWidth(), bm.getHeight());
		refresh();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (mViewDimension == null) {
			mViewDimension = new Point();
		}
		mViewDimension.set(w, h);

		mCenter.set(w / 2, h / 2);
		refresh();
	}
	
	public float getCropScale() {
		return mCropScale;
	}

	public float getCropOffsetX() {
		// Gives the crop centre as a fraction of the displayed image width, 0.5 when centred.
		// Example: width 800 and offset 100 give (400 + 100) / 800 = 0.625.
		return (((mScreenImageDim.x / 2) + mTouchOffset.x) / mScreenImageDim.x);
	}

	public float getCropOffsetY() {
		return (((mScreenImageDim.y / 2) + mTouchOffset.y) / mScreenImageDim.y);
	}
	
	private void refresh() {
		if (mImageDimension != null && mViewDimension != null && mScreenDimension != null) {
			if (mInitialCropRect == null) {
				mInitialCropRect = new RectF();
			}

			float xratio = (float) mImageDimension.x / (float) mViewDimension.x;
			float yratio = (float) mImageDimension.y / (float) mViewDimension.y;
			
			mScreenImageDim.set(mViewDimension.x, mViewDimension.y);
			// Matches a bitmap scaled to fit inside the view with its aspect kept: the axis with
			// the larger ratio fills the view. Example: a 1000x500 bitmap in an 800x800 view gives
			// ratios 1.25 and 0.625, so the displayed size is 800x400.
			if (xratio < yratio) {
				mScreenImageDim.x = mImageDimension.x / yratio;
			} else {
				mScreenImageDim.y = mImageDimension.y / xratio;
			}
			
			// Picks the largest copy of the screen rectangle that fits the displayed image.
			// Example: with a 1200x800 screen and an 800x400 image, aspect = min(0.667, 0.5) =
			// 0.5, giving halves of 300 and 200.
			float aspect = Math.min(mScreenImageDim.x / (float) mScreenDimension.x, mScreenImageDim.y / (float) mScreenDimension.y);
			
			mInitialWidthHalf = (mScreenDimension.x * aspect) / 2;
			mInitialHeightHalf = (mScreenDimension.y * aspect) / 2;
			mInitialCropRect.set(mCenter.x - mInitialWidthHalf, mCenter.y - mInitialHeightHalf, mCenter.x + mInitialWidthHalf, mCenter.y + mInitialHeightHalf);

			mTouchOffset.set(0f, 0f);
			mIntTouch.set(0f, 0f);
			mCropScale = 1f;
			refreshCropRect();
		}
	}
	
	private void refreshCropRect() {
		if (mInitialCropRect != null) {
			if (mCropRect == null) {
				mCropRect = new RectF();
			}
			final float scaledWidthHalf = mInitialWidthHalf * mCropScale;
			final float scaledHeightHalf = mInitialHeightHalf * mCropScale;
			mCropRect.set(mCenter.x - scaledWidthHalf, mCenter.y - scaledHeightHalf, mCenter.x + scaledWidthHalf, mCenter.y + scaledHeightHalf);

			// keep the crop rectangle inside the displayed image
			float newXOffset = mTouchOffset.x;
			float newYOffset = mTouchOffset.y;
			// These bounds assume the displayed image is centred on mCenter. An offset beyond
			// ±(image half − frame half) would push a frame edge past the image.
			float minYCenter = (mCropRect.height() / 2) - (mScreenImageDim.y / 2);
			if (newYOffset < minYCenter) {
				newYOffset = minYCenter;
			}
			float maxYCenter = (mScreenImageDim.y / 2) - (mCropRect.height() / 2);
			if (newYOffset > maxYCenter) {
				newYOffset = maxYCenter;
			}
			float minXCenter = (mCropRect.width() / 2) - (mScreenImageDim.x / 2);
			if (newXOffset < minXCenter) {
				newXOffset = minXCenter;
			}
			float maxXCenter = (mScreenImageDim.x / 2) - (mCropRect.width() / 2);
			if (newXOffset > maxXCenter) {
				newXOffset = maxXCenter;
			}
			mTouchOffset.x = newXOffset;
			mTouchOffset.y = newYOffset;
			mCropRect.offset(newXOffset, newYOffset);

			mInnerRect = new RectF(mCropRect);
			// inset shrinks each side by the given amount, so the inner frame keeps (1 −
			// mExtraWidthPerc) of the width. That is the share the display width has of
			// mScreenDimension.x.
			mInnerRect.inset(mExtraWidthPerc * scaledWidthHalf, 0f);
			invalidate();
		}
	}
	
	public void zoomIn() {
		// A smaller scale shrinks the frame, so zooming in subtracts.
		mCropScale -= CROP_DELTA;
		if (mCropScale < CROP_MIN) {
			mCropScale = CROP_MIN;
		}
		refreshCropRect();
	}
	
	public void zoomOut() {
		mCropScale += CROP_DELTA;
		if (mCropScale > CROP_MAX) {
			mCropScale = CROP_MAX;
		}
		refreshCropRect();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		PointF touchPoint = new PointF(event.getX() - mCenter.x, event.getY() - mCenter.y);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mIntTouch.set(touchPoint.x - mTouchOffset.x, touchPoint.y - mTouchOffset.y);
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			mTouchOffset.set(touchPoint.x - mIntTouch.x, touchPoint.y - mIntTouch.y);
			refreshCropRect();
		}

		// Returning true for every action keeps ACTION_MOVE events arriving after ACTION_DOWN.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCropRect != null) {
			canvas.drawRect(mCropRect, outerRectPaint);
			// mInnerRect is built in the same step as mCropRect, so it is set here too.
			canvas.drawRect(mInnerRect, innerRectPaint);
		}
	}

	public void setActivity(Activity activity, int extraWidth) {
		mActivity = activity;
		@SuppressWarnings("deprecation")
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// extraWidth is added to the width only, and mExtraWidthPerc records its share of that
		// total for the inner frame.
		mScreenDimension = new Point(display.getWidth() + extraWidth, display.getHeight());
		mExtraWidthPerc = (float) extraWidth / mScreenDimension.x;
		refresh();
	}

	public boolean isZoomInEnabled() {
		// Exact comparison works because zoomIn assigns CROP_MIN itself once a step would go below
		// it; zoomOut does the same with CROP_MAX.
		return (mCropScale != CROP_MIN);
	}

	public boolean isZoomOutEnabled() {
		return (mCropScale != CROP_MAX);
	}

}
