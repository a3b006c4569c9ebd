package com.dravilix.photokeyboard.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dravilix.photokeyboard.views.CustomTouch.PointInfo;
import com.dravilix.photokeyboard.views.Image.PositionAndScale;

import java.util.ArrayList;

/**核心组件，view界面元素，用来显示贴图ImageView，Stickers以及用来贴图的Bitmap
 * @see StickerView.ActionListener
 * 
 *
 */
public class StickerView extends View implements CustomTouch.CommonListener
{
	/**
	 * Set by setCutMode. calculateGap reads it, so setCutMode must run before calculateGap.
	 */
	private Point screen;
	/** The set of image info objects.: Image列表
	 */
	 private ArrayList<Image> mImages = new ArrayList<Image>();
	/** 多点触摸
	 */
	private CustomTouch multiTouchController = new CustomTouch(this);
	/**触摸点.
	 */
	private CustomTouch.PointInfo currTouchPoint = new CustomTouch.PointInfo();

	/** Debug flag.用于显示触摸点
	 */
	private boolean mShowDebugInfo = true;
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	/** UI mode.  */
	private int mUIMode = UI_MODE_ROTATE;
	/** Paint used to draw visualization for the input parameters.
	 */
	private Paint mPaint = new Paint();
	/** Gaps around the bitmap once it is fitted to the view.
	 */
	public RectF gapRect = new RectF();
	private Bitmap mbitmap;
	private RectF bounds;
	private Paint mFocusPaint = new Paint();
	private Paint mNoFocusPaint = new Paint();
	private Paint mOutlinePaint = new Paint();
	Path mPath = new Path();
	public RectF mImageRect;
	private boolean mMaintainAspectRatio;
	private float mInitialAspectRatio;
	private RectF mDeviceRect;
	private ActionListener mListener;
	public StickerView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);
		init();
	}

	public StickerView(Context context)
	{
		this(context,null);
		init();
	}
	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}
	private void init() {
		
		mImageRect = new RectF();

		mFocusPaint.setColor(Color.TRANSPARENT);
		mNoFocusPaint.setARGB(200,30,0,23);
		mOutlinePaint.setStrokeWidth(3);
		mOutlinePaint.setStyle(Style.STROKE);
		mOutlinePaint.setAntiAlias(true);
		mInitialAspectRatio = 1.0f;
		mMaintainAspectRatio = false;
	
	}
	/**
	 * 将新的 Image 添加到view中
	 * @param img
	 */
	public void init(Image img) {
		mImages.add(img);
	}
	 /** 加载最后添加的 Image，rect 为 null 时随机放置
	 */
	
	public void loadImages(Context context,RectF rect) {
		Resources res = context.getResources();
		int n = mImages.size();
		
		if (rect == null) {
			mImages.get(n - 1).load(res);
		} else {
			mImages.get(n - 1).load(res,rect);
		}
	}
	
	public void unloadImages() {
		int n = mImages.size();
		for (int i = 0; i < n; i++) {
			mImages.get(i).unload();
		}
	}
	
	/**
	 * 重写单位方法，绘制drawable以及debug 图像在屏幕上
	 * @param canvas
	 */
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (mbitmap != null){
			// Fits to the view width first and falls back to fitting the height if too tall.
			// Example: a 500x1000 bitmap (ratio 0.5) in 1080x1920 gives a height of 2160, so it
			// becomes 960x1920 with 60 px side gaps.
			float ratio = 1.0f*mbitmap.getWidth()/mbitmap.getHeight() * 1.0f;
			float newHeight = getWidth()*1.0f/ratio;
			float newWidth = getWidth();
			gapRect.top = (getHeight()-newHeight)/2;
			gapRect.bottom = (getHeight()-newHeight)/2;
			gapRect.left = 0;
			gapRect.right = 0;
			
			if (newHeight>getHeight()*1.0f){
				newHeight = getHeight();
				newWidth = getHeight()*1.0f*ratio;	
				gapRect.left = (getWidth()-newWidth)/2;
				gapRect.right = (getWidth()-newWidth)/2;
				gapRect.top = 0;
				gapRect.bottom = 0;
				Log.e("View",getHeight()+" height : newHeight"+newHeight);
			}
			Rect rect = new Rect((int)(gapRect.left),(int)(gapRect.top),
					(int)(gapRect.left+newWidth),
					(int)(gapRect.top+newHeight));
			
			canvas.drawBitmap(mbitmap, null, rect, null);
		}
		int n = mImages.size();
		for(int i=0; i<n; i++){
			mImages.get(i).draw(canvas);
			
		}
		if(mShowDebugInfo){
			printOnScreen(canvas);
		}
		
		// Drawing order: background bitmap, stickers, debug touch points, outline path, then the
		// dimming overlay.
		drawShapes(canvas,bounds);
		
		// Darkens everything outside bounds. bounds and mDeviceRect are set only by setCutMode,
		// which must run before the first draw.
		canvas.save();
		canvas.clipRect(bounds, Region.Op.DIFFERENCE);
		canvas.drawRect(mDeviceRect,mNoFocusPaint);
		canvas.restore();
	}
	
	/**
	 * Same fit as in onDraw, but measured against screen rather than the view size, so it can run
	 * before layout.
	 */
	private void calculateGap(){
		
		if (mbitmap != null){
			float ratio = 1.0f*mbitmap.getWidth()/mbitmap.getHeight() * 1.0f;
			float newHeight = screen.x*1.0f/ratio;
			float newWidth = screen.x;
			gapRect.top = (screen.y-newHeight)/2;
			gapRect.bottom = (screen.y-newHeight)/2;
			gapRect.left = 0;
			gapRect.right = 0;
			
			if (newHeight>screen.y*1.0f){
				newHeight = screen.y;
				newWidth = screen.y*1.0f*ratio;	
				gapRect.left = (screen.x-newWidth)/2;
				gapRect.right = (screen.x-newWidth)/2;
				gapRect.top = 0;
				gapRect.bottom = 0;
				Log.e("View",getHeight()+" height : newHeight"+newHeight);
			}
			
		
	}
}
/**
 * 绘制图形
 * @param canvas
 * @param bounds
 */
	private void drawShapes(Canvas canvas, RectF bounds) {
		canvas.drawPath(mPath,mOutlinePaint);

	}
	/**
	 * 通过点击 UI 切换模式
	 */

	public void trackballClicked() {
		// Cycles 0, 1, 2. That is: no flags, rotate only, anisotropic scale only. Both flags
		// together (3) is never reached.
		mUIMode = (mUIMode + 1) % 3;
		invalidate();
	}
	
	/**
	 * debug：打印触摸点坐标
	 * @param canvas
	 */
	private void printOnScreen(Canvas canvas) {
		if (currTouchPoint.isDown()) {
			mPaint.setColor(0xFF00FF00);
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Style.STROKE);
			mPaint.setAntiAlias(true);
			float radius;
			float x[] = currTouchPoint.getXs();
			float y[] = currTouchPoint.getYs();
			float pressure[] = currTouchPoint.getPressures();
			int n = currTouchPoint.getNumTouchPoints();
			n = Math.min(n, 2); // cap at 2
			for (int i = 0; i < n; i++) {
				// Circle radius is 40 px times the pressure, so pressure 1.0 draws a 40 px circle.
				radius = 20f * pressure[i];
				canvas.drawCircle(x[i], y[i], radius * 2, mPaint);
			}
			if (n == 2) {
	            mPaint.setStrokeWidth(2);
				canvas.drawLine(x[0], y[0], x[1], y[1], mPaint);
			}
		}
	}
	
	/**
	 * Handles touch event.
	 * @param event - the mouse event 
	 * @return whether the event was handled by this controller
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return multiTouchController.onTouchEvent(event);
	}
	/**
	 * Finds the draggable object (an image) the pt is in, taking into account
	 * the stack order of the objects
	 * 
	 * @param pt - the point to check
	 * @return the object to drag, or null if none found
	 */
	public Image getDraggableObjectAtPoint(PointInfo pt) {
		float x = pt.getX();
		float y = pt.getY();
		int n = mImages.size();
		Image im;
		// Walks from the end because later images are drawn on top. A fixed topmost hit returns
		// null rather than exposing an image beneath it.
		for (int i = n - 1; i >= 0; i--) {
			im = mImages.get(i);
			if (im.containsPoint(x, y)) {
				if(im.isFixed()){
					return null;
					} else {
				return im;
					}
			} 
		}
		return null;
	}
	
	/** Sets up the crop rect for the given screen size.
	 * @param screen the screen size
	 */

	public void setCutMode(Point screen){
		this.screen = screen;
		mPath.reset();
		calculateGap();
		// The right edge mirrors the left gap, assuming the gaps on both sides are equal.
		mImageRect = new RectF(gapRect.left, gapRect.top, screen.x-gapRect.left, screen.y-gapRect.bottom);
		mDeviceRect = new RectF(0,0,screen.x,screen.y);
		mMaintainAspectRatio = true;
		
		bounds = mImageRect;
		invalidate();
	}
	/**
	 * 选定某个 image
	 * @param img - object, or null for none
	 * @param touchPoint - touch-point info
	 */
	public void selectObject(Image img, PointInfo touchPoint) {
		currTouchPoint.set(touchPoint);
		if (img != null) {
			// Moving the image to the end draws it on top and makes it the first hit in
			// getDraggableObjectAtPoint.
			mImages.remove(img);
			mImages.add(img);
		}
		invalidate();
	}
	
	/**
	 * gets the current position and scale of the object
	 * @param img - object to get
	 * @param objPosAndScaleOut receives the position and scale of the object
	 */
	public void getPositionAndScale(Image img, PositionAndScale objPosAndScaleOut) {
		// The uniform scale offered is the mean of the two axes, so 1.0 and 2.0 give 1.5. The
		// flags mirror the current mode bits.
		objPosAndScaleOut.set(img.getCenterX(),
				img.getCenterY(),
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE)==0,
				(img.getScaleX() + img.getScaleY())/2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE)!=0,
				img.getScaleX(), 
				img.getScaleY(),
				(mUIMode & UI_MODE_ROTATE)!=0,
				img.getAngle());
	}


	public boolean setPositionAndScale(Image img, PositionAndScale newImgPosAndScale,
			PointInfo touchPoint) {
		boolean ok = false;
		currTouchPoint.set(touchPoint);
		ok = img.setPos(newImgPosAndScale);
	
		// Redraws only when the Image accepted the new position.
		if (ok) {
			invalidate();
		}
		return ok;
	}
	/**
	 * 获取 bitmap
	 * @return bitmap
	 */
	public Bitmap getBitmap() {
		return mbitmap;
	}
	/**
	 * 设置 bitmap
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		mbitmap = bitmap;
	}
	/**
	 * 获取 images
	 * @return images
	 */
	public ArrayList<Image> getImages() {
		return mImages;
	}
	public interface ActionListener {
		public void onDoubleTapListener(Image currentObject, PointInfo touchPoint); 
			
	}
	public void setOnActionListener(ActionListener listener){
		mListener = listener;
	}
	/**
	 * 双击
	 */

	@Override
	public void onDoubleTap(Image currentObject, PointInfo touchPoint) {
		// mListener is used without a null check, so setOnActionListener must be called before any
		// double tap.
		mListener.onDoubleTapListener(currentObject,touchPoint);
	}
	public void delete(Image currentObject) {
		// Removal by equality. An image not in the list leaves it unchanged.
		mImages.remove(currentObject);
	}
}
