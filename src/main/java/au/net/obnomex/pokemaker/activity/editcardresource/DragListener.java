/*
 * Callbacks reporting a list row drag: start, stop, and each coordinate update.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.view.View;
import android.widget.ListView;

public interface DragListener
{
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
