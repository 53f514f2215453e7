/*
 * Stand-in for JSR-75 PIM (javax.microedition.pim): no registry serves it and MicroEmulator lacks it.
 * The address book is a UTF-8 text file named by the system property "pim.contacts", a contact a line:
 *   name;number:kind;number:kind   (kind: home, fax, mobile, other or work; lines starting with # are skipped)
 * Without the property the address book is empty.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String[] KINDS = { "home", "fax", "mobile", "other", "work" };

    public static PIM getInstance() {
        return new PIM();
    }

    /**
     * Both arguments are ignored and a contact list is returned; JSR-75 throws
     * IllegalArgumentException for an invalid type or mode.
     */
    public ContactList openPIMList(int listType, int mode) throws IOException {
        List<Contact> contacts = new ArrayList<>();
        String file = System.getProperty("pim.contacts");
        if (file != null) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                String[] fields = line.trim().split(";");
                if (fields[0].isEmpty() || fields[0].startsWith("#")) continue;
                Contact contact = new FileContact();
                contact.addString(Contact.FORMATTED_NAME, PIMItem.ATTR_NONE, fields[0].trim());
                for (int i = 1; i < fields.length; i++) {
                    String[] numberKind = fields[i].trim().split(":");
                    int kind = numberKind.length > 1 ? Arrays.asList(KINDS).indexOf(numberKind[1].trim()) : -1;
                    contact.addString(Contact.TEL, kind < 0 ? PIMItem.ATTR_NONE : 1 << kind, numberKind[0].trim());
                }
                contacts.add(contact);
            }
        }
        return new ContactList() {
            private boolean closed;

            public Contact createContact() {
                return new FileContact();
            }

            // Matches only matchingItem's first number, as a substring of a contact's number;
            // JSR-75 matches every field matchingItem has set, and throws PIMException, not
            // IllegalStateException, on a closed list.
            public Enumeration items(PIMItem matchingItem) {
                if (closed) throw new IllegalStateException("the list is closed");
                String number = ((Contact) matchingItem).getString(Contact.TEL, 0);
                List<Contact> found = new ArrayList<>();
                for (Contact contact : contacts) {
                    for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
                        if (contact.getString(Contact.TEL, i).contains(number)) {
                            found.add(contact);
                            break;
                        }
                    }
                }
                return Collections.enumeration(found);
            }

            public void close() {
                closed = true;
            }
        };
    }

    private static final class FileContact implements Contact {
        private final List<Object[]> values = new ArrayList<>(); // {field, attributes, value}, in the order added

        public void addString(int field, int attributes, String value) {
            values.add(new Object[] { field, attributes, value });
        }

        private Object[] value(int field, int index) {
            for (Object[] v : values) {
                if ((Integer) v[0] == field && index-- == 0) return v;
            }
            throw new IndexOutOfBoundsException("no such value of field " + field);
        }

        public String getString(int field, int index) {
            return (String) value(field, index)[2];
        }

        public int countValues(int field) {
            int count = 0;
            for (Object[] v : values) if ((Integer) v[0] == field) count++;
            return count;
        }

        public int getAttributes(int field, int index) {
            return (Integer) value(field, index)[1];
        }
    }
}
