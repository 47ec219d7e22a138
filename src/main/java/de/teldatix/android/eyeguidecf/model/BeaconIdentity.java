/*
 * Describes one beacon by name, id, UUID and address, plus active and visible flags, all fixed at
 * construction. Equality and hashing rest only on UUID and name, so two identities with different
 * ids or addresses still compare equal.
 */
package de.teldatix.android.eyeguidecf.model;

import java.util.UUID;

public class BeaconIdentity {
    private String name;
    private String id;

    private UUID uuid;
    private String address;
    private boolean active;
    private boolean visible;

    /**
     * Short form: a new identity starts inactive and visible.
     */
    public BeaconIdentity(String name, String id, UUID uuid, String address) {
        this(name, id, uuid, address, false, true);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Compare this BeaconIdentity with given object by UUID and name.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BeaconIdentity) {
            BeaconIdentity identity = (BeaconIdentity) o;
            // A null UUID matches only a null UUID, and the names must be equal as well.
            return (identity.getUuid() == null ? this.uuid == null : identity.getUuid().equals(this.uuid))
                    && identity.name.equals(this.name);
        }
        // Reached only when o is not a BeaconIdentity, so the Object identity check gives false,
        // including for null.
        return super.equals(o);
    }


    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public int hashCode() {
        // Mixes only name and UUID, the same fields equals compares, so equal identities get equal
        // hash codes.
        int hash = 7;
        hash = 53 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 53 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        return hash;
    }

    public BeaconIdentity(String name, String id, UUID uuid, String address, boolean active, boolean visible) {
        this.name = name;
        this.id = id;
        this.uuid = uuid;
        this.address = address;
        this.active = active;
        this.visible = visible;
    }


}
