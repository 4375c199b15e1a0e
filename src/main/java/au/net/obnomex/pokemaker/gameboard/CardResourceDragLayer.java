/*
 * Board layer that forwards its touches to a drag controller when one is set, and otherwise
 * behaves as a plain board layout; it also takes dropped card views and remembers where the last
 * one landed.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The board's layer that holds the dealt cards. It hands its touch events to the drag
 * controller, is the source of every card drag and the target the cards are dropped on.
 */
public class CardResourceDragLayer extends GameboardResourceFrameLayout implements
		CardResourceDragSource {

	private CardResourceDragController mDragController;
	private int[] mDropOffsetCoords = new int[2];

	public CardResourceDragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(CardResourceDragController dragger) {
		mDragController = dragger;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragController == null) {
			return super.onInterceptTouchEvent(ev);
		}
		return mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragController == null) {
			return super.onTouchEvent(ev);
		}
		return mDragController.onTouchEvent(ev);
	}

	/**
	 * Places the dropped view with its top left at x, y on this layer.
	 */
	public void onDrop(CardResourceDragSource source, int x, int y, View dragView,
			Object dragInfo) {
		ViewGroup.LayoutParams lp = dragView.getLayoutParams();
		// Replacing the LayoutParams keeps the view's size and moves it; the board lays it out
		// anew.
		dragView.setLayoutParams(new LayoutParams(lp.width, lp.height, x, y));
		// A new array on each drop, so an array returned earlier keeps the old position; before
		// any drop it is 0,0.
		mDropOffsetCoords = new int[] { x, y };
	}

	/**
	 * The x, y at which the last dropped view was placed.
	 */
	public int[] getDropOffsetCoords() {
		return mDropOffsetCoords;
	}

	public void onDropCompleted(View target, boolean success) {
		// Redraws whether or not the drop found a target.
		invalidate();
	}
}
