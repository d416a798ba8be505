package model;

import java.io.Serializable;

/** The case option chosen for a phone case item; the payment screen only checks that there is one. */
public class PhoneCaseOption implements Serializable {
}
