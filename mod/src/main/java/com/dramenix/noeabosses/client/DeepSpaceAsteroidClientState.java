/*
 * Removes from the client level the entity with the given id. When asteroidId is nonzero, it also
 * removes every asteroid entity carrying that asteroid id. Matches are gathered first and removed
 * after the loop, so removal never happens during iteration over the level's entities.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public final class DeepSpaceAsteroidClientState {
    private DeepSpaceAsteroidClientState() {
    }

    public static void remove(int entityId, long asteroidId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        List<Entity> matches = new ArrayList<>();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity.m_19879_() == entityId || asteroidId != 0 && entity instanceof DeepSpaceAsteroidEntity asteroid
                    && asteroid.getAsteroidId() == asteroidId) matches.add(entity);
        }
        for (Entity entity : matches) entity.m_146870_();
    }
}
