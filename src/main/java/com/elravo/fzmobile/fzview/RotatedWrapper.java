/*
 * Shows a JSWebView turned a quarter turn when the space offered is taller than wide. onMeasure
 * stores the excess height in deltaY and measures the delegate with its sides swapped. onLayout
 * lowers the delegate by deltaY. onSizeChanged then rotates the wrapper itself on Honeycomb and
 * later, or below that builds the matrices that onDraw and dispatchTouchEvent apply. Drawing,
 * input and focus go to the delegate, and its invalidations and visibility changes come back
 * through the listener callbacks.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewDebug;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewStateListener;

public class RotatedWrapper extends View implements JSWebViewStateListener {

	private JSWebView mDelegateView;
	
	public RotatedWrapper(Context context) {
		super(context);
		mDelegateView = new JSWebView(context);
		init();
	}

	public RotatedWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDelegateView = new JSWebView(context);
		init();
	}
	
	public RotatedWrapper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDelegateView = new JSWebView(context);
		init();
	}

    /**
     * The wrapper takes the delegate's visibility first, so init's copy back onto the delegate
     * leaves it as it was.
     */
    public RotatedWrapper(Context context, JSWebView delegate)
    {
        super(context);
        
    	mDelegateView = delegate;
    	
    	// Initialize visibility
    	super.setVisibility(mDelegateView.getVisibility());
    	init();
    }
    
    private void init()
    {
    	// Registering first lets the delegate's invalidate and visibility reports reach this
    	// wrapper. Being focusable and clickable lets the wrapper receive the focus, key and touch
    	// traffic it passes on.
    	mDelegateView.setStateListener(this);
    	
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        mDelegateView.setVisibility(getVisibility());
    }

	@Override
	public boolean checkInputConnectionProxy(View view) 
	{
		// Accepting every view as a proxy lets an input method use the connection that
		// onCreateInputConnection obtains from the delegate.
		return true;
	}

	@Override
	public void onJSWebViewInvalidate() 
	{
		invalidate();
	}

	@Override
	public void onJSWebViewInvalidate(int left, int top, int right, int bottom) 
	{
		invalidate(left, top, right, bottom);
	}

	@Override
	public void onJSWebViewInvalidate(Rect dirty) {
		invalidate(dirty);
	}

	@Override
	public void onJSWebViewVisibilityChanged(int visibility) {
		// This calls super because this class's setVisibility only forwards to the delegate and
		// would leave the wrapper unchanged.
		super.setVisibility(visibility);
	}

	/**
	 * Both matrices are non-null only below Honeycomb with deltaY above zero; while they are null,
	 * drawing and touches pass through untransformed.
	 */
	private Matrix mForward = null;
	private Matrix mReverse = null;
	/**
	 * Holds how much taller than wide the last measure spec was, never negative; any value above
	 * zero means rotated mode.
	 */
	private int deltaY = 0;
	
	@Override
	@SuppressLint("NewApi")
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		mForward = null;
		mReverse = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			setRotation(deltaY <= 0 ? 0.0f : 90.0f); 
			setTranslationX(-deltaY);
		} 
		else if (deltaY > 0) 
		{
			mForward = new Matrix();
			mReverse = new Matrix();
			// Example: a 480x800 spec gives deltaY 320 and, for exact specs, an 800x800 view. The
			// centering terms are then 0, so the content shifts down 320 and turns 90 degrees
			// about (400, 400), and its top-left corner lands at (480, 0).
			mForward.postTranslate((getHeight()-getWidth())/2, deltaY + (getWidth() - getHeight())/2);
			mForward.postRotate(90, getWidth()/2, getHeight()/2);
			mForward.invert(mReverse);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
	    if (mReverse != null) {
	    	float[] f = {event.getRawX(), event.getRawY()};
	    	// Maps the touch point back through the inverse of the drawing transform before the
	    	// delegate sees it.
	    	mReverse.mapPoints(f);
	    	event.setLocation(f[0], f[1]);
	    }
	    
	    return mDelegateView.dispatchTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
	    if (mForward != null) {
		    canvas.save();
		    // setMatrix replaces the canvas matrix rather than combining with it, so save and
		    // restore are needed to hand the canvas back unchanged.
		    canvas.setMatrix(mForward);
		    mDelegateView.draw(canvas);
		    canvas.restore();
	    } else {
	    	mDelegateView.draw(canvas);
	    }
	}
	
	public JSWebView getDelegate()
	{
		return mDelegateView;
	}

	@Override
	public void dispatchConfigurationChanged(Configuration newConfig) {
		super.dispatchConfigurationChanged(newConfig);
		mDelegateView.dispatchConfigurationChanged(newConfig);
	}

	@Override
	public void dispatchDisplayHint(int hint) {
		super.dispatchDisplayHint(hint);
		mDelegateView.dispatchDisplayHint(hint);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return mDelegateView.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Here and in the similar overrides below, super still runs, but only the delegate's
		// result is returned.
		super.dispatchKeyEventPreIme(event);
		return mDelegateView.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		super.dispatchKeyShortcutEvent(event);
		return mDelegateView.dispatchKeyShortcutEvent(event);
	}

	@Override
	public void dispatchWindowFocusChanged(boolean hasFocus) {
		super.dispatchWindowFocusChanged(hasFocus);
		mDelegateView.dispatchWindowFocusChanged(hasFocus);
	}

	@Override
	@ViewDebug.ExportedProperty(category = "focus")
	public boolean hasFocus() {
		// The field stays null until the constructor body runs after super(), so this check covers
		// calls made during View construction.
		return mDelegateView == null ? super.hasFocus() : mDelegateView.hasFocus();
	}

	@Override
	public boolean hasFocusable() {
		return mDelegateView.hasFocusable();
	}

	@Override
	@ViewDebug.ExportedProperty(category = "focus")
	public boolean isFocused() {
		return mDelegateView == null ? super.isFocused() : mDelegateView.isFocused();
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return mDelegateView.onCheckIsTextEditor();
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		return mDelegateView.onCreateInputConnection(outAttrs);
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		super.requestFocus(direction, previouslyFocusedRect);
		return mDelegateView.requestFocus(direction, previouslyFocusedRect);
	}

	@Override
	public void setVisibility(int visibility) {
		mDelegateView.setVisibility(visibility);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The delegate gets the wrapper's edges with its top lowered by deltaY, which makes it
		// deltaY shorter than the wrapper.
		mDelegateView.layout(left, top + deltaY, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: width 480 and height 800 give deltaY 320, so the wrapper measures square at 800
		// and the delegate 800 wide by 480 high. A space that is wider than tall gives 0, and both
		// are measured as given.
		deltaY = Math.max(0, (MeasureSpec.getSize(heightMeasureSpec)-MeasureSpec.getSize(widthMeasureSpec)));
		if (deltaY > 0) {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
			mDelegateView.measure(heightMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			mDelegateView.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
