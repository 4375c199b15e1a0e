/*
 * Turns a view's MotionEvents into a new position, scale and angle for one object picked through a
 * MultiTouchObjectCanvas. On the first finger down, the canvas is asked for the object under the
 * point. If it gives one, anchor() records that object's state and the finger layout. Every later
 * move works out the new state from that anchor, not from the last move, so small errors do not
 * add up. The anchor is taken again whenever the finger count changes, so adding or lifting a
 * finger does not make the object jump.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.view.MotionEvent;

/**
 * MultiTouchController.java
 *
 *		Turns the touch events of a view into moves of one object on it.
 *
 *		- One finger drags the object
 *		- Two fingers drag it by their midpoint, scale it by their distance and turn it by
 *		  the angle between them
 *		- The canvas picks the object, gives its position and takes the new one
 */
public class MultiTouchController<T>
{
	/**
	 * The view that holds the objects the controller moves.
	 */
	public interface MultiTouchObjectCanvas<T>
	{
		/** The object under the touch point, or null when there is none. */
		public T getDraggableObjectAtPoint(PointInfo touchPoint);

		/** Fills objPosAndScaleOut with the object's position, scale and angle. */
		public void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

		/** Moves the object; false when the object refuses the new position. */
		public boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

		/** The object is picked up, or null when the fingers are lifted. */
		public void selectObject(T obj, PointInfo touchPoint);
	}

	/**
	 * The fingers of one touch event.
	 */
	public static class PointInfo
	{
		/**
		 * numPoints is 0, 1 or 2; x2 and y2 only mean something when it is 2, which is why midX
		 * and midY check the count first.
		 */
		private int numPoints;
		private float x, y, x2, y2;

		public void set(PointInfo other)
		{
			this.numPoints = other.numPoints;
			this.x = other.x;
			this.y = other.y;
			this.x2 = other.x2;
			this.y2 = other.y2;
		}

		// The first two fingers still down; skipIndex is a lifted finger or -1
		private void set(MotionEvent event, int skipIndex)
		{
			this.numPoints = 0;
			// The loop stops after two fingers, so a third finger is ignored. A skipped finger
			// lets the next one move up into its slot: with fingers at indices 0, 1 and 2 and
			// index 0 lifting, the pair becomes fingers 1 and 2.
			for (int i = 0; i < event.getPointerCount() && this.numPoints < 2; i++)
			{
				if (i == skipIndex)
					continue;
				if (this.numPoints == 0)
				{
					this.x = event.getX(i);
					this.y = event.getY(i);
				}
				else
				{
					this.x2 = event.getX(i);
					this.y2 = event.getY(i);
				}
				this.numPoints++;
			}
		}
	}

	/**
	 * An object's centre, scale and angle (radians). The update flags say which of the
	 * scales and the angle the controller may change.
	 */
	public static class PositionAndScale
	{
		private float xOff, yOff, scale, scaleX, scaleY, angle;
		/**
		 * A flag left false makes move() keep the matching value from startPosAndScale, whatever
		 * the fingers do.
		 */
		private boolean updateScale, updateScaleXY, updateAngle;

		public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY, float scaleX, float scaleY, boolean updateAngle, float angle)
		{
			this.xOff = xOff;
			this.yOff = yOff;
			this.updateScale = updateScale;
			this.scale = scale;
			this.updateScaleXY = updateScaleXY;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.updateAngle = updateAngle;
			this.angle = angle;
		}

		public float getXOff()
		{
			return xOff;
		}

		public float getYOff()
		{
			return yOff;
		}

		public float getScale()
		{
			return scale;
		}

		public float getScaleX()
		{
			return scaleX;
		}

		public float getScaleY()
		{
			return scaleY;
		}

		public float getAngle()
		{
			return angle;
		}
	}

	// Finger distances below this (pixels) give no scale or angle
	private static final float MIN_SPAN = 10.0f;

	private MultiTouchObjectCanvas<T> objectCanvas;
	private PointInfo currPt = new PointInfo();
	private T selectedObject;

	// Object and fingers when the gesture (or its finger count) started
	private PositionAndScale startPosAndScale = new PositionAndScale();
	/**
	 * This one instance is filled again on every move, so a canvas that keeps the reference will
	 * see it change on the next event.
	 */
	private PositionAndScale newPosAndScale = new PositionAndScale();
	/**
	 * startSpan is the straight distance between the two fingers, startSpanX and startSpanY are
	 * its horizontal and vertical parts, and startAngle is the direction from the first finger to
	 * the second.
	 */
	private float startX, startY, startSpan, startSpanX, startSpanY, startAngle;
	private int startNumPoints;

	public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas)
	{
		this.objectCanvas = objectCanvas;
	}

	/**
	 * Returns true while an object follows the fingers.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		// getActionMasked strips the pointer index from the action, so second-finger downs and ups
		// reach the POINTER cases.
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			currPt.set(event, -1);
			// Only ACTION_DOWN picks an object; if nothing is under the first finger, every later
			// case sees a null selectedObject and the gesture is ignored.
			selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
			if (selectedObject == null)
				return false;
			objectCanvas.selectObject(selectedObject, currPt);
			anchor();
			return true;

		case MotionEvent.ACTION_POINTER_DOWN:
			currPt.set(event, -1);
			if (selectedObject != null)
				anchor();
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// The lifting finger is still in this event, so it is skipped; anchoring on the
			// fingers that remain keeps the object still when two fingers become one.
			currPt.set(event, event.getActionIndex());
			if (selectedObject != null)
				anchor();
			break;

		case MotionEvent.ACTION_MOVE:
			currPt.set(event, -1);
			if (selectedObject != null)
				move();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			currPt.set(event, -1);
			if (selectedObject != null)
			{
				// A cancel drops the last motion and leaves the object where the previous move put
				// it; an up applies that motion first.
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
					move();
				selectedObject = null;
				objectCanvas.selectObject(null, currPt);
				return true;
			}
			break;
		}
		return selectedObject != null;
	}

	// Keeps the object's position and the fingers as the base of the next moves
	private void anchor()
	{
		objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
		startNumPoints = currPt.numPoints;
		startX = midX();
		startY = midY();
		// With one finger these read x2 and y2 left over from an earlier event; move() uses them
		// only when startNumPoints is 2.
		startSpanX = Math.abs(currPt.x2 - currPt.x);
		startSpanY = Math.abs(currPt.y2 - currPt.y);
		startSpan = (float) Math.hypot(currPt.x2 - currPt.x, currPt.y2 - currPt.y);
		startAngle = (float) Math.atan2(currPt.y2 - currPt.y, currPt.x2 - currPt.x);
	}

	private void move()
	{
		// Anchors again if the finger count differs from the anchored one, so the differences
		// below always compare the same number of fingers.
		if (currPt.numPoints != startNumPoints)
			anchor();

		PositionAndScale s = startPosAndScale;
		float scale = s.scale, scaleX = s.scaleX, scaleY = s.scaleY, angle = s.angle;
		if (startNumPoints >= 2)
		{
			float span = (float) Math.hypot(currPt.x2 - currPt.x, currPt.y2 - currPt.y);
			// Below MIN_SPAN the fingers are almost on top of each other and the ratio and angle
			// swing wildly, so scale and angle keep their anchored values. Example: a span of 100
			// that grows to 150 with anchored scale 2 gives 3; turning the fingers from 0 to 0.5
			// radians adds 0.5 to the angle.
			if (startSpan >= MIN_SPAN && span >= MIN_SPAN)
			{
				if (s.updateScale)
					scale = s.scale * span / startSpan;
				if (s.updateAngle)
					angle = s.angle + (float) Math.atan2(currPt.y2 - currPt.y, currPt.x2 - currPt.x) - startAngle;
			}
			// Each axis is checked on its own, so fingers held side by side can stretch the width
			// while the height keeps its anchored scale.
			if (s.updateScaleXY && startSpanX >= MIN_SPAN)
				scaleX = s.scaleX * Math.abs(currPt.x2 - currPt.x) / startSpanX;
			if (s.updateScaleXY && startSpanY >= MIN_SPAN)
				scaleY = s.scaleY * Math.abs(currPt.y2 - currPt.y) / startSpanY;
		}
		// The new centre is the anchored centre plus how far the finger midpoint has moved since
		// the anchor: anchored at (200,300) with the midpoint going from (50,50) to (80,40), it
		// becomes (230,290).
		newPosAndScale.set(s.xOff + midX() - startX, s.yOff + midY() - startY, s.updateScale, scale, s.updateScaleXY, scaleX, scaleY, s.updateAngle, angle);
		// The result is ignored; after a refused move, the next move is still measured from the
		// same anchor.
		objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currPt);
	}

	private float midX()
	{
		// Taking the midpoint makes a two-finger drag move the object by the average motion of
		// both fingers.
		return currPt.numPoints >= 2 ? (currPt.x + currPt.x2) / 2 : currPt.x;
	}

	private float midY()
	{
		return currPt.numPoints >= 2 ? (currPt.y + currPt.y2) / 2 : currPt.y;
	}
}
