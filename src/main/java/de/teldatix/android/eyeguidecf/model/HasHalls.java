/*
 * Implemented by entries that can list the halls they appear in.
 */
package de.teldatix.android.eyeguidecf.model;

import java.util.List;

public interface HasHalls {
    public List<Hall> getHalls();
}
