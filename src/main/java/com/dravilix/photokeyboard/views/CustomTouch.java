/*
 * Turns each MotionEvent into edits of one image held through a CommonListener. The event is
 * copied into mCurrPt, a DOWN asks the listener which image is hit, and later events release,
 * re-anchor or move it. Every move is measured from the snapshot taken at the last anchor, not
 * from the previous event, so small steps add up no error and a change in finger count just starts
 * a new baseline.
 */
package com.dravilix.photokeyboard.views;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dravilix.photokeyboard.views.Image.PositionAndScale;

/**
 * Multi-touch controller: a finger down on an image selects it and moving drags it; with a
 * second finger the image also scales with the fingers' distance and turns with their angle.
 * Lifting the last finger releases it, and two quick taps on one image are a double tap.
 */
public class CustomTouch {

	/** The view whose images the controller moves. */
	public interface CommonListener {
		/** @return the image under the point, or null for none */
		Image getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Fills objPosAndScaleOut with the image's position, scale and angle, and what may change. */
		void getPositionAndScale(Image img, PositionAndScale objPosAndScaleOut);

		/** @return whether the image took the new position */
		boolean setPositionAndScale(Image img, PositionAndScale newImgPosAndScale,
				PointInfo touchPoint);

		/** Called with the touched image, and with null when it is released. */
		void selectObject(Image img, PointInfo touchPoint);

		/**
		 * Called on a DOWN on the same image as the last hit DOWN within the double-tap timeout,
		 * before selectObject.
		 */
		void onDoubleTap(Image img, PointInfo touchPoint);
	}

	/** The fingers on the screen at one touch event. */
	public static class PointInfo {
		private static final int MAX_TOUCH_POINTS = 20;
		private int numPoints;
		private float[] xs = new float[MAX_TOUCH_POINTS];
		private float[] ys = new float[MAX_TOUCH_POINTS];
		private float[] pressures = new float[MAX_TOUCH_POINTS];
		private boolean down;

		/**
		 * Packs the fingers still down from index 0, so slots 0 and 1 hold the first two of them.
		 */
		private void set(MotionEvent event) {
			int action = event.getActionMasked();
			// The finger of a ACTION_POINTER_UP is still in the event but no longer down.
			int up = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			numPoints = 0;
			for (int i = 0; i < event.getPointerCount() && numPoints < MAX_TOUCH_POINTS; i++) {
				if (i != up) {
					xs[numPoints] = event.getX(i);
					ys[numPoints] = event.getY(i);
					pressures[numPoints++] = event.getPressure(i);
				}
			}
			// UP and CANCEL end the gesture; POINTER_UP keeps it down with one finger fewer.
			down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		public void set(PointInfo other) {
			numPoints = other.numPoints;
			System.arraycopy(other.xs, 0, xs, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.ys, 0, ys, 0, MAX_TOUCH_POINTS);
			System.arraycopy(other.pressures, 0, pressures, 0, MAX_TOUCH_POINTS);
			down = other.down;
		}

		public boolean isDown() {
			return down;
		}

		/** @return the x of the fingers' centre */
		public float getX() {
			return centre(xs);
		}

		/** @return the y of the fingers' centre */
		public float getY() {
			return centre(ys);
		}

		private float centre(float[] values) {
			float sum = 0;
			for (int i = 0; i < numPoints; i++) {
				sum += values[i];
			}
			return sum / numPoints;
		}

		/**
		 * The live array is returned; only the first getNumTouchPoints entries belong to this
		 * event.
		 */
		public float[] getXs() {
			return xs;
		}

		public float[] getYs() {
			return ys;
		}

		public float[] getPressures() {
			return pressures;
		}

		public int getNumTouchPoints() {
			return numPoints;
		}
	}

	private CommonListener mListener;
	private PointInfo mCurrPt = new PointInfo();
	/** The image's position and the fingers when the current gesture (or finger count) began. */
	private PositionAndScale mStartPos = new PositionAndScale();
	private PositionAndScale mNewPos = new PositionAndScale();
	/**
	 * Finger count at the last anchor; any other count on a later event re-anchors instead of
	 * moving.
	 */
	private int mStartPoints;
	private float mStartX, mStartY, mStartDx, mStartDy;
	private Image mSelected;
	private Image mLastTapped;
	private long mLastTapTime;

	public CustomTouch(CommonListener listener) {
		mListener = listener;
	}

	/** @return true: the controller takes every gesture */
	public boolean onTouchEvent(MotionEvent event) {
		mCurrPt.set(event);
		// Only a first finger can select; a miss leaves mSelected null, so the rest of the gesture
		// is ignored.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mSelected = mListener.getDraggableObjectAtPoint(mCurrPt);
			if (mSelected != null) {
				// Times are in milliseconds. Example: hits at 1000 and 1250 with a 300 ms timeout
				// form a double tap; a third hit at 1400 forms another, since the time is updated
				// on every hit.
				if (mSelected == mLastTapped && event.getEventTime() - mLastTapTime
						<= ViewConfiguration.getDoubleTapTimeout()) {
					mListener.onDoubleTap(mSelected, mCurrPt);
				}
				mLastTapped = mSelected;
				mLastTapTime = event.getEventTime();
				mListener.selectObject(mSelected, mCurrPt);
				anchor();
			}
		} else if (mSelected != null) {
			if (!mCurrPt.isDown()) {
				mSelected = null;
				mListener.selectObject(null, mCurrPt);
			} else if (mCurrPt.numPoints != mStartPoints) {
				// A finger was added or lifted: the gesture goes on from here.
				anchor();
			} else {
				move();
			}
		}
		return true;
	}

	private void anchor() {
		mListener.getPositionAndScale(mSelected, mStartPos);
		mStartPoints = mCurrPt.numPoints;
		mStartX = mCurrPt.getX();
		mStartY = mCurrPt.getY();
		// With one finger, slot 1 still holds a value from an earlier event; move reads these only
		// when mStartPoints is above one.
		mStartDx = mCurrPt.xs[1] - mCurrPt.xs[0];
		mStartDy = mCurrPt.ys[1] - mCurrPt.ys[0];
	}

	/**
	 * The image's centre follows the fingers' centre. With two fingers, the scale is multiplied by
	 * how much their distance (or, per axis, their span) has grown, and the angle (radians) turns
	 * as the line between them has turned.
	 */
	private void move() {
		// Example: anchor vector (40, 0), now (0, 80): scale is 80 / 40 = 2, turn is atan2(80, 0)
		// - atan2(0, 40) = pi/2, scaleX is ratio(0, 40) = 0 and scaleY is ratio(80, 0) = 1.
		float scale = 1, scaleX = 1, scaleY = 1, turn = 0;
		if (mStartPoints > 1) {
			float dx = mCurrPt.xs[1] - mCurrPt.xs[0];
			float dy = mCurrPt.ys[1] - mCurrPt.ys[0];
			scale = ratio((float) Math.hypot(dx, dy), (float) Math.hypot(mStartDx, mStartDy));
			scaleX = ratio(dx, mStartDx);
			scaleY = ratio(dy, mStartDy);
			turn = (float) (Math.atan2(dy, dx) - Math.atan2(mStartDy, mStartDx));
		}
		mNewPos.set(mStartPos.getXOff() + mCurrPt.getX() - mStartX,
				mStartPos.getYOff() + mCurrPt.getY() - mStartY,
				mStartPos.updateScale, mStartPos.getScale() * scale,
				mStartPos.updateScaleXY, mStartPos.getScaleX() * scaleX,
				mStartPos.getScaleY() * scaleY,
				mStartPos.updateAngle, mStartPos.getAngle() + turn);
		mListener.setPositionAndScale(mSelected, mNewPos, mCurrPt);
	}

	/**
	 * A start span of zero gives 1, keeping that scale; abs stops fingers that cross over from
	 * giving a negative scale.
	 */
	private static float ratio(float now, float then) {
		return then == 0 ? 1 : Math.abs(now / then);
	}
}
