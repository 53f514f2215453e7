/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): no registry serves it and MicroEmulator lacks it.
 * Only what ContactResolver calls; the contacts come from a text file (see PIM).
 */
package javax.microedition.pim;

public interface PIMItem {

    int ATTR_NONE = 0;
}
