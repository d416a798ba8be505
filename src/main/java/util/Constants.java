package util;

/** Fixed choices of the product screens. */
public class Constants {

    /**
     * The photo button options, by index (the option the price and the cart item are kept under;
     * the third is offered for large buttons only), as the shop's photo button list names them
     * (its option elements, read by PhotoBtnDesignSelectActivity); numbered until it is read.
     */
    public static final String[] photoBtnOptions = {"옵션 1", "옵션 2", "옵션 3"};
}
