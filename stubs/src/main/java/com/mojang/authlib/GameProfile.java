// Stand-in for Mojang's authlib GameProfile: a player's UUID and name
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

/**
 * Holds only an id and a name, where authlib's GameProfile also carries a property map.
 */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof GameProfile profile && Objects.equals(id, profile.id)
                && Objects.equals(name, profile.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "GameProfile[id=" + id + ", name=" + name + "]";
    }
}
