/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): no registry serves it and MicroEmulator lacks it.
 * A contact: its formatted name and its phone numbers, each with the kind of number as attributes.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {

    int FORMATTED_NAME = 1;
    int TEL = 2;

    int ATTR_HOME = 1;
    int ATTR_FAX = 2;
    int ATTR_MOBILE = 4;
    int ATTR_OTHER = 8;
    int ATTR_WORK = 16;

    void addString(int field, int attributes, String value);

    String getString(int field, int index);

    int countValues(int field);

    int getAttributes(int field, int index);
}
