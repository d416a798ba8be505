package dragsort;

/**
 * Told by a draggable grid when one of its cells was moved or dropped.
 */
public interface DragListener {

    /**
     * A drag ended over the delete zone (state true) or elsewhere (state false); position is the
     * cell's index when the drag started.
     */
    void onDragStateChanged(boolean state, int position);

    /** The cell at index from now stands at index to (indexes of the list after removal). */
    void moveItem(int from, int to);
}
