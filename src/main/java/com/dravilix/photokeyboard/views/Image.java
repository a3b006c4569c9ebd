package com.dravilix.photokeyboard.views;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**a sticker
 * 
 *
 */
public class Image {
	/**
	 * Bit flags tested with &, so one mode value can combine both. They must match the values in
	 * StickerView, whose mode cycles 0, 1, 2.
	 */
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

	/**
	 * Width in pixels of the band along each display edge. An image whose bounds lie entirely
	 * inside this band, or beyond it, is treated as lost off screen.
	 */
	private static final float SCREEN_MARGIN = 100;

	private Bitmap bitmap;
	private boolean firstLoad;
	private int width;
	private int height;
	private float centerX;
	private float centerY;
	private float scaleX;
	private float scaleY;
	private float angle;
	private float minX;
	private float maxX;
	private float minY;
	private float maxY;
	private int mUIMode = UI_MODE_ROTATE;
	private int displayWidth;
	private int displayHeight;
	private boolean fixed = false;
	private Paint paint = new Paint();
	private int type;
	private RectF rect;
	private boolean clipping = false;

	/**
	 * @param bitmap - the image will be loaded randomly on first load
	 * @param res - application resources for getting screen size etc
	 */
	public Image(Bitmap bitmap, Resources res) {
		this.bitmap = bitmap;
		firstLoad = true;
		getMetrics(res);
	}

	private void getMetrics(Resources res) {
		DisplayMetrics dm = res.getDisplayMetrics();
		// The longer side is the width in landscape and the shorter side in portrait, whichever
		// way DisplayMetrics reports them. Example: 1080x1920 in portrait gives width 1080 and
		// height 1920.
		displayWidth = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
		displayHeight = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 
				Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Centers the bitmap on rect at its unscaled size. The bounds are passed in explicitly, so
	 * they do not depend on the zero scales given to setPos.
	 */
	public void load(Resources res, RectF rect) {
		this.rect = rect;
		float x = rect.centerX();
		float y = rect.centerY();
		float a = 0;
		float sx = 0;
		float sy = 0;
		// Integer division truncates an odd size. A 101 px wide bitmap gives a half-width of 50.
		float maxx =  rect.centerX() + bitmap.getWidth()/2;
		float maxy =  rect.centerY() + bitmap.getHeight()/2;
		float minx =  rect.centerX() - bitmap.getWidth()/2;
		float miny =  rect.centerY() - bitmap.getHeight()/2;
		
		getMetrics(res);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		if (firstLoad) {
			firstLoad = false;
		} else {
			// This check reads the bounds stored by the previous placement, not the minx..maxy
			// just computed.
			if (maxX < SCREEN_MARGIN) {
				x = SCREEN_MARGIN;	
			} else if (minX > displayWidth - SCREEN_MARGIN) {
				x = displayWidth - SCREEN_MARGIN;
			}	
			if (maxY < SCREEN_MARGIN) {
				y = SCREEN_MARGIN;	
			} else if (minY > displayHeight - SCREEN_MARGIN) {
				y = displayHeight - SCREEN_MARGIN;
			}
		}
		setPos(x, y, sx, sy, a, minx, maxx, miny, maxy);
	}
	/**
	 * Load the drawable.  On first load, chose a random position for it.  After that,
	 * just re-load from the existing values.  Checks whether the existing position
	 * will put the image off-screen.
	 * @param res - application resources for getting screen size etc
	 */
	public void load(Resources res) {
		float x = 0;
		float y = 0;
		float a = 0;
		float sx = 0;
		float sy = 0;
		getMetrics(res);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		if (firstLoad) {
			// Keeps the random center at least SCREEN_MARGIN from each edge. With displayWidth
			// 1080, x falls in [100, 980).
			x = SCREEN_MARGIN + (float) (Math.random() * (displayWidth - 2*SCREEN_MARGIN));
			y = SCREEN_MARGIN + (float) (Math.random() * (displayHeight - 2*SCREEN_MARGIN));
			// Uniform scale in [0.2, 0.2 + 0.3 * longest display side / longest bitmap side).
			// Example: display 1920 and bitmap 480 give a ratio of 4, so the scale falls in [0.2,
			// 1.4).
			sx = sy = (float) (0.2 + 0.3 * (Math.max(displayWidth, displayHeight) / (float) Math.max(width, height) * Math.random()));
			firstLoad = false;
		} else {
			x = centerX;
			y = centerY;
			sx = scaleX;
			sy = scaleY;
			if (maxX < SCREEN_MARGIN) {
				x = SCREEN_MARGIN;	
			} else if (minX > displayWidth - SCREEN_MARGIN) {
				x = displayWidth - SCREEN_MARGIN;
			}	
			if (maxY < SCREEN_MARGIN) {
				y = SCREEN_MARGIN;	
			} else if (minY > displayHeight - SCREEN_MARGIN) {
				y = displayHeight - SCREEN_MARGIN;
			}
		}
		setPos(x, y, sx, sy, a);
	}
	
	/**
	 * Unloads the drawable from memory.
	 */
	public void unload() {
		bitmap = null;
	}
	/** Set the position and scale of an image
	 * @param newImgPosAndScale - new position/scale
	 * @return true if the position/scale was reflected in the image's setting,
	 * which tracks some bounds that prevent the image from being lost off the 
	 * edge of the screen
	 */
	public boolean setPos(PositionAndScale newImgPosAndScale) {
		// mUIMode stays UI_MODE_ROTATE in this class, so the uniform getScale() feeds both axes
		// here.
		return setPos(
				newImgPosAndScale.getXOff(),
				newImgPosAndScale.getYOff(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? 
						newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? 
						newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(),
				newImgPosAndScale.getAngle()
				);
	}
	/**
	 * set the position of an image
	 * @param centerX - center x
	 * @param centerY - center y
	 * @param scaleX - x scale
	 * @param scaleY - y scale
	 * @param angle - angle
	 * @param minx - left bound, all four bounds 0 to derive them from center and scale
	 * @param maxx - right bound
	 * @param miny - top bound
	 * @param maxy - bottom bound
	 * @return true if set to specified position.
	 */
	private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle, float minx, float maxx, float miny, float maxy) {
		// A move is rejected when the box ends up wholly past a margin line. In that case no field
		// changes and false is returned, so the image stays where it was.
		boolean ok = true;
		// width/2 is integer division before scaling. A width of 101 at scale 2 gives 100, not
		// 101.
		float w2 = width/2 * scaleX;
		float h2 = height/2 * scaleY;
		float newMinX = minx;
		float newMinY = miny;
		float newMaxX = maxx;
		float newMaxY = maxy;
		// When all four bounds are 0, they are derived from the center and the scale instead.
		if (newMinX == 0 && newMaxX == 0 && newMinY == 0 && newMaxY == 0 ) {
			newMinX = centerX - w2;
			newMinY = centerY - h2;
			newMaxX = centerX + w2;
			newMaxY = centerY + h2;
		}
		if (newMinX > displayWidth - SCREEN_MARGIN 
				|| newMaxX < SCREEN_MARGIN 
				|| newMinY > displayHeight - SCREEN_MARGIN 
				|| newMaxY < SCREEN_MARGIN) {
			ok = false;
		} else {
			this.centerX = centerX;
			this.centerY = centerY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.angle = angle;
			this.minX = newMinX;
			this.minY = newMinY;
			this.maxX = newMaxX;
			this.maxY = newMaxY;
			ok = true;
		}
		return ok;
	}
	
	private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
		boolean ok = true;
		float w2 = width/2 * scaleX;
		float h2 = height/2 * scaleY;
		float newMinX = centerX - w2;
		float newMinY = centerY - h2;
		float newMaxX = centerX + w2;
		float newMaxY = centerY + h2;
	
		if (newMinX > displayWidth - SCREEN_MARGIN 
				|| newMaxX < SCREEN_MARGIN 
				|| newMinY > displayHeight - SCREEN_MARGIN 
				|| newMaxY < SCREEN_MARGIN) {
			ok = false;
		} else {
			this.centerX = centerX;
			this.centerY = centerY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.angle = angle;
			this.minX = newMinX;
			this.minY = newMinY;
			this.maxX = newMaxX;
			this.maxY = newMaxY;
			ok = true;
		}
		return ok;
	}
	
	/**
     * @param x - scrolled event X
     * @param y - scrolled event Y
     * @return whether the scrolled point is in the drawables region
     */
    public boolean containsPoint(float x, float y) {
        // Hit test on the unrotated axis-aligned bounds. The angle is ignored, so corners of a
        // rotated image can miss or over-hit.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
    
    /**
     * draws the bitmap
     * @param canvas - draw target
     */
	public void draw(Canvas canvas) {
		float dx;
		float dy;
		canvas.save(); {
			Rect src;
			Rect dst;

			// Rotation pivots on the center of the stored bounds.
			dx = (maxX + minX) / 2;
			dy = (maxY + minY) / 2;
			
			if(bitmap == null){
				canvas.restore();
			}
			else {
				src = null;
				dst = new Rect((int) minX, (int) minY,
						(int) maxX, (int) maxY);
				
				if (clipping ) {
					canvas.clipRect(rect);
				}
				canvas.translate(dx, dy);
				// The angle is held in radians and Canvas.rotate takes degrees. For example, PI/2
				// becomes 90.
				canvas.rotate(angle * 180 / (float) Math.PI);
				canvas.translate(-dx, -dy);
				canvas.drawBitmap(bitmap, src, dst, paint);
				canvas.restore();
			}
		}
	}
	
	/** gets the bitmap of this drawable
	 * @return as above
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	/** gets the width of the drawable
	 * @return as above
	 */
	public int getWidth() {
		return width;
	}
	/** gets the height of the drawable
	 * @return as above
	 */
	public int getHeight() {
		return height;
	}
	public float getCenterX() {
		return centerX;
	}
	public float getCenterY() {
		return centerY;
	}
	public float getScaleX() {
		return scaleX;
	}
	public float getScaleY() {
		return scaleY;
	}
	public float getAngle() {
		return angle;
	}
	public float getMinX() {
		return minX;
	}
	public float getMaxX() {
		return maxX;
	}
	public float getMinY() {
		return minY;
	}
	public float getMaxY() {
		return maxY;
	}

	public boolean isFixed() {
		return fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public Paint getPaint() {
		return paint;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Carries a proposed center, scale and angle between the touch controller and an Image.
	 */
	public static class PositionAndScale {
        float xOff;
        float yOff;
        float scale;
        float scaleX;
        float scaleY;
        float angle;
        boolean updateScale;
        boolean updateScaleXY;
        boolean updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale,
                boolean updateScaleXY, float scaleX, float scaleY,
                boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            // A zero scale is stored as 1 so that a missing value cannot collapse the image to
            // nothing.
            this.scale = scale == 0 ? 1 : scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX == 0 ? 1 : scaleX;
            this.scaleY = scaleY == 0 ? 1 : scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }
        /**
         * Set the position and scale to be in effect for the object.
         * @param xOff - new x offset
         * @param yOff - new y offset
         * @param scale - scale
         * @param scaleX - new x scale
         * @param scaleY - new y scale
         * @param angle - new angle
         */
        protected void set(float xOff, float yOff, float scale, float scaleX,
                float scaleY, float angle) {
            // This overload leaves the update flags as they were. The getters below may therefore
            // still return the neutral values.
            this.xOff = xOff;
            this.yOff = yOff;
            this.scale = scale == 0 ? 1 : scale;
            this.scaleX = scaleX == 0 ? 1 : scaleX;
            this.scaleY = scaleY == 0 ? 1 : scaleY;
            this.angle = angle;
        }
        /**
         * @return the x offset
         */
        public float getXOff() {
            return xOff;
        }
        /**
         * @return the y offset
         */
        public float getYOff() {
            return yOff;
        }
        /**
         * @return the scale
         */
        public float getScale() {
            // When a flag is off, its getter returns the neutral value: scale 1 or angle 0.
            return !updateScale ? 1 : scale;
        }
        /**
         * @return the x scale
         */
        public float getScaleX() {
            return !updateScaleXY ? 1 : scaleX;
        }
        /**
         * @return the y scale
         */
        public float getScaleY() {
            return !updateScaleXY ? 1 : scaleY;
        }
        /**
         * @return the angle
         */
        public float getAngle() {
            return !updateAngle ? 0 : angle;
        }
    }
}
