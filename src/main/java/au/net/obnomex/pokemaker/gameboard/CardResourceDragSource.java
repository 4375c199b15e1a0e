package au.net.obnomex.pokemaker.gameboard;

import android.view.View;

/**
 * A draggable source; onDropCompleted reports whether its drop succeeded.
 */
public interface CardResourceDragSource {
	/**
	 * Sets the drag controller used by this source
	 */
	public void setDragController(CardResourceDragController dragger);

	/**
	 * Called when a drop of this source's item has finished
	 */
	public void onDropCompleted(View target, boolean success);
}
