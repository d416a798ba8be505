package app.belrarel;

/**
 * Thrown when a design file for the upload cannot be built. The first text is the failure title
 * shown to the user, the second the detail line under it.
 */
public class ExportException extends Exception {
    private final String errorMessage;
    private final String basketNo;

    public ExportException(String errorMessage, String basketNo) {
        super(errorMessage);
        this.errorMessage = errorMessage;
        this.basketNo = basketNo;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The detail line; the upload task shows it in the dialog's basketNo2 field.
     */
    public String getBasketNo() {
        return basketNo;
    }
}
