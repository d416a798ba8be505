package frame;

import java.io.Serializable;

/** A big print's design, with its size and option indexes (ImageUtils turns them into codes). */
public class FrameDesign implements Serializable {
    public String designId;
    public int size;
    public int option;
}
