package app.task;

public class TaskArgs {
    /** Appends the four parts in order, e.g. "a" " / " "b" "/ " gives "a / b/ ". */
    public static void appendSegments(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first).append(second).append(third).append(fourth);
    }
}
