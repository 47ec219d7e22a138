// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.content;

import java.util.HashMap;
import java.util.Map;

/** A property's parameters, by upper-case name. */
public class VCardParameters {
    private final Map<String, String> values = new HashMap<>();

    public void put(String name, String value) {
        values.put(name.toUpperCase(java.util.Locale.ROOT), value);
    }

    /** The first value of the named parameter, or null. */
    public String get(String name) {
        return values.get(name.toUpperCase(java.util.Locale.ROOT));
    }
}
