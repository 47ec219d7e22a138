// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.pim.model;

import java.util.ArrayList;
import java.util.List;

/** The cards of a vCard text, one section each. */
public class VCard {
    public List<VCardSection> sections = new ArrayList<>();
}
