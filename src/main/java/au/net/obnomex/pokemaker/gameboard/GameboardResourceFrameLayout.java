/*
 * Absolute-position layout for the board, reached through its own LayoutParams subclass so the
 * drag code can move children by replacing their params.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * The board's layout: each child sits at the x/y of its LayoutParams (pixels from the board's
 * top left). A child added without LayoutParams sits at 0,0 in its own size.
 */
@SuppressWarnings("deprecation")
public class GameboardResourceFrameLayout extends AbsoluteLayout {

	public GameboardResourceFrameLayout(Context context) {
		super(context);
	}

	public GameboardResourceFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 0, 0);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Params of another type keep only width and height; any position they carry is dropped
		// and the child goes to 0,0.
		return new LayoutParams(p.width, p.height, 0, 0);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only this class's params pass; the platform's ViewGroup turns any other kind into ours
		// through generateLayoutParams before adding the child.
		return p instanceof LayoutParams;
	}

	/**
	 * Width, height and the position x, y of a child on the board.
	 */
	public static class LayoutParams extends AbsoluteLayout.LayoutParams {

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height, x, y);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
	}
}
