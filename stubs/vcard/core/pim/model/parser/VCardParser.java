// Stand-in for the old Android vCard model library (package vcard.core), which no registry serves; parses with ez-vcard's reader (vinnie).
package vcard.core.pim.model.parser;

import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataListener;
import com.github.mangstadt.vinnie.io.VObjectPropertyValues;
import com.github.mangstadt.vinnie.io.VObjectReader;
import com.github.mangstadt.vinnie.io.Warning;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import vcard.core.pim.model.VCard;
import vcard.core.pim.model.VCardProperty;
import vcard.core.pim.model.VCardSection;

/** Reads vCard text into a VCard, one section per VCARD component. */
public class VCardParser {

    /** @return whether the text held at least one card */
    public boolean parse(String text, String charset, final VCard vcard) throws VCardException {
        final int before = vcard.sections.size();
        try (VObjectReader reader = new VObjectReader(new StringReader(text), SyntaxRules.vcard())) {
            reader.parse(new VObjectDataListener() {
                private VCardSection section;

                @Override
                public void onComponentBegin(String name, Context context) {
                    if ("VCARD".equalsIgnoreCase(name)) {
                        section = new VCardSection();
                        vcard.sections.add(section);
                    }
                }

                @Override
                public void onComponentEnd(String name, Context context) {
                    if ("VCARD".equalsIgnoreCase(name)) {
                        section = null;
                    }
                }

                @Override
                public void onProperty(VObjectProperty property, Context context) {
                    if (section == null) {
                        return;
                    }
                    VCardProperty prop = new VCardProperty();
                    prop.name = property.getName().toUpperCase(Locale.ROOT);
                    prop.value = property.getValue();
                    for (List<String> component : VObjectPropertyValues.parseStructured(prop.value)) {
                        prop.values.add(component.isEmpty() ? "" : component.get(0));
                    }
                    for (Map.Entry<String, List<String>> param : property.getParameters()) {
                        String key = param.getKey();
                        for (String value : param.getValue()) {
                            if (key == null || "TYPE".equalsIgnoreCase(key)) {
                                for (String type : value.split(",")) {
                                    prop.types.add(type.trim().toLowerCase(Locale.ROOT));
                                }
                            }
                            if (key != null && prop.parameters.get(key) == null) {
                                prop.parameters.put(key, value);
                            }
                        }
                    }
                    section.properties.add(prop);
                }

                @Override
                public void onVersion(String value, Context context) {
                }

                @Override
                public void onWarning(Warning warning, VObjectProperty property, Exception thrown, Context context) {
                }
            });
        } catch (IOException e) {
            throw new VCardException(e.getMessage());
        }
        return vcard.sections.size() > before;
    }
}
