// Stand-in for Mojang's authlib GameProfile (not served): a player's UUID and name.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    /**
     * This takes any id and name, nulls included, while authlib's constructor rejects a profile
     * with neither.
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object o) { return o instanceof GameProfile p && p.id.equals(id) && p.name.equals(name); }
    @Override public int hashCode() { return 31 * id.hashCode() + name.hashCode(); }
    @Override public String toString() { return "GameProfile{id=" + id + ", name=" + name + "}"; }
}
