package dragdrop;

/** A drop target of the output editor's drag layer; the same callbacks as DropTarget. */
public interface DropTarget2 extends DropTarget {
}
