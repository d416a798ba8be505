package model;

import java.io.Serializable;

/** Named by an import of PaymentActivity; no line reads a member of it. */
public class StoryBook implements Serializable {
}
