/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): no registry serves it and MicroEmulator lacks it.
 * The phone's address book.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface ContactList {

    Contact createContact();

    /** The contacts one of whose numbers contains the first number of matchingItem. */
    Enumeration items(PIMItem matchingItem);

    /** Closes the list: it is not read any more. */
    void close();
}
