package dragdrop;

/** A drop target of the photobook editor's drag layer; the same callbacks as DropTarget. */
public interface DragTarget extends DropTarget {
}
