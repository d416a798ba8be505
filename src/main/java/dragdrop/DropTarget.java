package dragdrop;

/**
 * A view that takes drops. x and y are the touch point in the target's own coordinates, xOffset
 * and yOffset the touch point inside the dragged view, dragInfo the dragged view and dragData
 * what the source handed on.
 */
public interface DropTarget {

    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragData);
}
