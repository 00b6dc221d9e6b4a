package app.data;

import java.util.Comparator;

public class ContactNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        final Contact c1 = (Contact) o1;
        final Contact c2 = (Contact) o2;

        // Contacts without a name come first; otherwise the ordering ignores case.
        if (c1.name == null || c2.name == null) {
            return c1.name != null ? 1 : (c2.name != null ? -1 : 0);
        }

        return c1.name.compareToIgnoreCase(c2.name);
    }

    public ContactNameComparator(ContactDao dao) {}
}
