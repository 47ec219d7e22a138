// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.pim.model.parser;

public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
