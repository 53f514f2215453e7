/*
 * Looks up a phone number in the device's read-only PIM contact list and returns the first
 * matching contact's formatted name, with labels for the matching number's kinds, or the number
 * itself when nothing matches or lookup fails.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;

/**
 * Утиліта для пошуку ім'я контакту по номеру телефону.
 *
 */
public final class ContactResolver {

	/**
	 * The store argument is not kept, and the lookup is a static method.
	 */
	public ContactResolver(OptionsStore store) {

	}

	public static String lookupContactName(String phoneNumber) {
		// Starting from the number means any failure below returns the unchanged number, including
		// a missing formatted name.
		String contactName = phoneNumber;
		ContactList addressbook = null;
		try {
			PIM pim = PIM.getInstance();
			addressbook = (ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);

			// A blank contact holding only the number serves as the match template for items().
			Contact tempContact = addressbook.createContact();
			tempContact.addString(Contact.TEL, PIMItem.ATTR_NONE, phoneNumber);
			Enumeration elements = addressbook.items(tempContact);
			if (elements.hasMoreElements()) {
				// contact found
				Contact c = (Contact)elements.nextElement();
				contactName = c.getString(Contact.FORMATTED_NAME, 0);

				int phoneFields = c.countValues(Contact.TEL);
				for(int k = 0; k < phoneFields; k++) {
					int attrs = c.getAttributes(Contact.TEL, k);
					String number = c.getString(Contact.TEL, k);
					// Suffix match lets a stored "+380501234567" match a query of "0501234567".
					// Each set attribute bit appends its label, and every matching number appends
					// again.
					if (number.endsWith(phoneNumber)) {
						try {
							if ((attrs & Contact.ATTR_HOME) != 0) contactName += " (дім)";
						} catch (Exception e) {}
						try {
							if ((attrs & Contact.ATTR_FAX) != 0) contactName += " (факс)";
						} catch (Exception e) {}
						try {
							if ((attrs & Contact.ATTR_MOBILE) != 0) contactName += " (моб.)";
						} catch (Exception e) {}
						try {
							if ((attrs & Contact.ATTR_OTHER) != 0) contactName += " (інший)";
						} catch (Exception e) {}
						try {
							if ((attrs & Contact.ATTR_WORK) != 0) contactName += " (роб.)";
						} catch (Exception e) {}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Closed in its own try because addressbook is still null when opening the list
			// failed.
			try {
				addressbook.close(); // звільнити список контактів
			} catch (Exception e) {}
		}
		return contactName;
	}
}
