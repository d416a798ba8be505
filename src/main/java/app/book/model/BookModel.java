package app.book.model;

/**
 * The book model UploadDialog's constructor creates and drops at once (new BookModel(); its only
 * use): it holds nothing.
 */
public class BookModel {
}
