package app.book.model;

/**
 * Written from its one use: the type of UploadDialog's cartGroup field, which no code reads or
 * sets; no file shows its members.
 */
public class CartGroup {
}
