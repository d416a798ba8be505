package frame;

import java.io.Serializable;

/** Named by an import of CartPaymentActivity; no line reads a member of it. */
public class FrameProduct implements Serializable {
}
