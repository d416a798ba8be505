package goods;

import java.io.Serializable;

/** Named by an import of PaymentActivity; no line reads a member of it. */
public class GoodsDesign implements Serializable {
}
