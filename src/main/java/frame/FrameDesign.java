package frame;

import java.io.Serializable;

/** Named by an import of PaymentActivity; no line reads a member of it. */
public class FrameDesign implements Serializable {
}
