package au.net.obnomex.pokemaker.gameboard;

/**
 * Interfaces for drag-and-drop
 * 
 */
interface DragListener {

	/**
	 * Drag started
	 * 
	 */
	void onDragStart(CardResourceDragSource source, Object info, int dragAction);

	/**
	 * Drag ended
	 * 
	 */
	void onDragEnd();

}
