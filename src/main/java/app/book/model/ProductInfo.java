package app.book.model;

/**
 * Written from its one use: the type of UploadDialog's productInfo field, which no code reads or
 * sets; no file shows its members.
 */
public class ProductInfo {
}
