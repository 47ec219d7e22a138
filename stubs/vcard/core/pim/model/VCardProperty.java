// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.pim.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vcard.core.content.VCardParameters;

/**
 * One property: its upper-case name, its raw value, the value split into its ';' components,
 * its parameters and its lower-case types (TYPE values and parameters without a name).
 */
public class VCardProperty {
    public String name;
    public String value;
    public List<String> values = new ArrayList<>();
    public VCardParameters parameters = new VCardParameters();
    public Set<String> types = new HashSet<>();
}
