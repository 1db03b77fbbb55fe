/*
 * Holds touch gesture values as static fields shared by all callers, with no locking. Writes and
 * reads of the down point, the extra points, zoom, pressure, spread and tilt go through
 * isOutsideRegion, so while a region is set they are stored and reported only when the stored down
 * point lies outside it. When disabled, guarded writes are ignored and getters return the unset
 * values, -1 for coordinates, zoom and spread and 0 for pressure, tilt and rotation. The last
 * point and rotation are written whenever enabled, but getLastX and getLastY still check the
 * region.
 */
package com.valsano.perfectplayer;

import android.graphics.RectF;

public class TouchState
{
	private static float lastX = -1;
	private static float lastY = -1;

	private static long lastTouchTime = 0;

	private static float downX = -1;
	private static float downY = -1;

	private static long downTime = 0;

	private static float secondX = -1;
	private static float secondY = -1;

	private static float thirdX = -1;
	private static float thirdY = -1;

	private static float zoom = -1;
	private static float pressure = 0;
	private static float spread = -1;
	private static float tilt = 0;
	private static float rotation = 0;

	private static boolean gestureActive = false;
	private static boolean secondaryActive = false;

	private static int orientation = 0;

	/**
	 * region applies only while hasRegion is true; resetRegion turns it off without clearing the
	 * rectangle.
	 */
	private static boolean hasRegion = false;
	private static RectF region = new RectF();
	private static boolean enabled = true;

	public static void resetRegion()
	{
		hasRegion = false;
	}

	public static void setZoom(float factor)
	{
		if(isOutsideRegion(true))
			TouchState.zoom = factor;
	}

	/**
	 * Ignores the region; a negative coordinate clears the point without updating lastTouchTime.
	 */
	public static void setLastPoint(float x, float y)
	{
		if(enabled)
		{
			TouchState.lastX = x;
			TouchState.lastY = y;
			if(x >= 0 && y >= 0)
				TouchState.lastTouchTime = System.currentTimeMillis();
		}
	}

	public static void setRegion(float l, float t, float r, float b)
	{
		region.set(l, t, r, b);
		hasRegion = true;
	}

	public static void setOrientation(int value)
	{
		TouchState.orientation = value;
	}

	public static void setEnabled(boolean value)
	{
		TouchState.enabled = value;
	}

	/**
	 * The down point is reset last: when a region is set, isOutsideRegion fails on a -1 down point, so
	 * the other resets come while it still holds.
	 */
	public static void resetAll()
	{
		setSecondPoint(-1, -1);
		setThirdPoint(-1, -1);
		setZoom(-1);
		setPressure(0);
		setSpread(-1);
		setTilt(0);
		setDownPoint(-1, -1);
	}

	public static void setPressure(float value)
	{
		if(isOutsideRegion(true))
			TouchState.pressure = value;
	}

	/**
	 * The check uses the stored down point, not the new one, so while that point lies inside the
	 * region, or is unset while a region exists, new down points are refused.
	 */
	public static void setDownPoint(float x, float y)
	{
		if(isOutsideRegion(true))
		{
			TouchState.downX = x;
			TouchState.downY = y;
			if(x >= 0 && y >= 0)
				TouchState.downTime = System.currentTimeMillis();
		}
	}

	public static void setGestureActive(boolean value)
	{
		TouchState.gestureActive = value;
	}

	public static void setSecondaryActive(boolean value)
	{
		TouchState.secondaryActive = value;
	}

	public static boolean isGestureActive()
	{
		return TouchState.gestureActive;
	}

	public static int getOrientation()
	{
		return TouchState.orientation;
	}

	public static void setSpread(float value)
	{
		if(isOutsideRegion(true))
			TouchState.spread = value;
	}

	public static void setSecondPoint(float x, float y)
	{
		if(isOutsideRegion(true))
		{
			TouchState.secondX = x;
			TouchState.secondY = y;
		}
	}

	public static void setTilt(float value)
	{
		if(isOutsideRegion(true))
			TouchState.tilt = value;
	}

	public static void setThirdPoint(float x, float y)
	{
		if(isOutsideRegion(true))
		{
			TouchState.thirdX = x;
			TouchState.thirdY = y;
		}
	}

	/**
	 * down chooses between the down point and the last point. RectF.contains includes the left and
	 * top edges but not the right and bottom, so with region (0,0,100,100) a point at (100,50)
	 * counts as outside.
	 */
	private static boolean isOutsideRegion(boolean down)
	{
		if(!enabled)
			return false;

		if(!hasRegion)
			return true;

		if(down)
			return downX >= 0 && downY >= 0 && !region.contains(downX, downY);
		else
			return lastX >= 0 && lastY >= 0 && !region.contains(lastX, lastY);
	}

	/**
	 * Ignores the region and depends only on enabled.
	 */
	public static void setRotation(float value)
	{
		if(enabled)
			TouchState.rotation = value;
	}

	public static boolean isSecondaryActive()
	{
		return TouchState.secondaryActive;
	}

	/**
	 * Tested against the last point rather than the down point.
	 */
	public static float getLastX()
	{
		return isOutsideRegion(false) ? lastX : -1;
	}

	public static float getLastY()
	{
		return isOutsideRegion(false) ? lastY : -1;
	}

	public static long getLastTouchTime()
	{
		return lastTouchTime;
	}

	public static float getDownX()
	{
		return isOutsideRegion(true) ? downX : -1;
	}

	public static float getDownY()
	{
		return isOutsideRegion(true) ? downY : -1;
	}

	/**
	 * Returned whatever the region and enabled state.
	 */
	public static long getDownTime()
	{
		return downTime;
	}

	public static float getSecondX()
	{
		return isOutsideRegion(true) ? secondX : -1;
	}

	public static float getSecondY()
	{
		return isOutsideRegion(true) ? secondY : -1;
	}

	public static float getThirdX()
	{
		return isOutsideRegion(true) ? thirdX : -1;
	}

	public static float getZoom()
	{
		return isOutsideRegion(true) ? zoom : -1;
	}

	public static float getPressure()
	{
		return isOutsideRegion(true) ? pressure : 0;
	}

	public static float getThirdY()
	{
		return isOutsideRegion(true) ? thirdY : -1;
	}

	public static float getSpread()
	{
		return isOutsideRegion(true) ? spread : -1;
	}

	public static float getTilt()
	{
		return isOutsideRegion(true) ? tilt : 0;
	}

	public static float getRotation()
	{
		return enabled ? rotation : 0;
	}
}
