package util;

/** Fixed choices of the product screens. */
public class Constants {

    /**
     * The photo button options, by index (the option the price and the cart item are kept under;
     * the third is offered for large buttons only). No file in the tree names them, so they are
     * shown by number.
     */
    public static final String[] photoBtnOptions = {"옵션 1", "옵션 2", "옵션 3"};
}
