/*
 * Moves one card view at a time across the board by rewriting its layout position. The drag layer
 * feeds it every touch: onInterceptTouchEvent records where the finger is until startDrag sets
 * mDragging. After that it returns true and onTouchEvent moves the view, drops it on lift, or puts
 * it back on cancel. endDrag clears the shared drag state and tells the listener.
 */
package au.net.obnomex.pokemaker.gameboard;

import java.util.ArrayList;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Runs one drag at a time on the board. The drag layer hands on every touch event of the board;
 * once startDrag is called (from a card's touch listener) the dragged view follows the finger
 * and, when the finger lifts, is dropped on the drop target under it. All coordinates are those
 * of the drag layer that hands the events on, which is also the board's drop target.
 */
public class CardResourceDragController {

	/** The dragged view itself moves; nothing is copied. */
	public static final int DRAG_ACTION_MOVE = 0;

	private DragListener mListener;
	/**
	 * Searched from the last added back, so a later target wins where targets overlap.
	 */
	private final ArrayList<CardResourceDragLayer> mDropTargets = new ArrayList<CardResourceDragLayer>();

	private boolean mDragging;
	/**
	 * Last finger position seen by onInterceptTouchEvent; startDrag measures the touch offset from
	 * it.
	 */
	private float mMotionX;
	private float mMotionY;

	private View mDragView;
	private CardResourceDragSource mDragSource;
	private Object mDragInfo;
	private int mTouchOffsetX;
	private int mTouchOffsetY;
	private int mStartX;
	private int mStartY;

	public CardResourceDragController(Context context) {
	}

	public void setDragListener(DragListener l) {
		mListener = l;
	}

	public void addDropTarget(CardResourceDragLayer target) {
		mDropTargets.add(target);
	}

	/**
	 * Starts dragging v from where the finger last touched the board; the finger keeps its place
	 * on the view while it moves.
	 */
	public void startDrag(View v, CardResourceDragSource source, Object dragInfo, int dragAction) {
		mDragView = v;
		mDragSource = source;
		mDragInfo = dragInfo;
		mStartX = v.getLeft();
		mStartY = v.getTop();
		// For example a finger at 130,250 on a view whose top left is 100,200 gives offsets 30,50;
		// a later move to 230,400 puts the view at 200,350.
		mTouchOffsetX = (int) mMotionX - mStartX;
		mTouchOffsetY = (int) mMotionY - mStartY;
		mDragging = true;
		if (mListener != null) {
			mListener.onDragStart(source, dragInfo, dragAction);
		}
	}

	/**
	 * Sees every event before the board's views do; once a drag runs it takes the events over.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mMotionX = ev.getX();
			mMotionY = ev.getY();
			break;
		// A lift or cancel also reaches here, and endDrag runs either way; its own guard keeps the
		// listener from hearing an end when no drag ran.
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				drop(ev.getX(), ev.getY());
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				moveDragView(mStartX, mStartY);
				mDragSource.onDropCompleted(null, false);
			}
			endDrag();
			break;
		}
		// True only while dragging, which makes the board take the following events away from its
		// children.
		return mDragging;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			moveDragView((int) ev.getX() - mTouchOffsetX, (int) ev.getY() - mTouchOffsetY);
			break;
		case MotionEvent.ACTION_UP:
			drop(ev.getX(), ev.getY());
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel puts the view back where the drag began and reports a failed drop with no
			// target.
			moveDragView(mStartX, mStartY);
			mDragSource.onDropCompleted(null, false);
			endDrag();
			break;
		}
		return true;
	}

	private void moveDragView(int x, int y) {
		ViewGroup.LayoutParams lp = mDragView.getLayoutParams();
		// Always fresh board LayoutParams that keep the view's size; setting them makes the board
		// lay the view out again at x, y.
		mDragView.setLayoutParams(new GameboardResourceFrameLayout.LayoutParams(
				lp.width, lp.height, x, y));
	}

	/**
	 * Drops the view on the target under x, y; with no target there it goes back to where the
	 * drag started.
	 */
	private void drop(float x, float y) {
		CardResourceDragLayer target = findDropTarget((int) x, (int) y);
		if (target != null) {
			target.onDrop(mDragSource, (int) x - mTouchOffsetX,
					(int) y - mTouchOffsetY, mDragView, mDragInfo);
		} else {
			moveDragView(mStartX, mStartY);
		}
		// The source hears success only when a target took the view.
		mDragSource.onDropCompleted(target, target != null);
	}

	private CardResourceDragLayer findDropTarget(int x, int y) {
		for (int i = mDropTargets.size() - 1; i >= 0; i--) {
			CardResourceDragLayer target = mDropTargets.get(i);
			// The test treats x, y as already in the target's own coordinates: inside means 0 <= x
			// < width and 0 <= y < height.
			if (target.isShown() && x >= 0 && y >= 0 && x < target.getWidth()
					&& y < target.getHeight()) {
				return target;
			}
		}
		return null;
	}

	private void endDrag() {
		if (mDragging) {
			mDragging = false;
			mDragView = null;
			mDragSource = null;
			mDragInfo = null;
			if (mListener != null) {
				mListener.onDragEnd();
			}
		}
	}
}
