package app.norvevex;

/**
 * Tag a download task of app.mivavex.page.BookPageLoader is created with; its callers pass null
 * and the task ignores it.
 */
public class TaskTag {
}
