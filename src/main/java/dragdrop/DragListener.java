package dragdrop;

/** A view that takes drops in the ixritra editor; the arguments are those of DropTarget. */
public interface DragListener {

    void onDragStarted(Draggable source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDragMoved(Draggable source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDragLeft(Draggable source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    boolean acceptsDrop(Draggable source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDropped(Draggable source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);
}
