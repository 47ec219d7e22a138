// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.pim.model;

import java.util.ArrayList;
import java.util.List;

/** One card: its properties in the order of the text. */
public class VCardSection {
    public List<VCardProperty> properties = new ArrayList<>();
}
