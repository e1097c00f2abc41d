// Stand-in for Forge's breeding event: a parent and the proposed child; canceling stops the birth.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final AgeableMob child;

    public BabyEntitySpawnEvent(Mob parentA, AgeableMob proposedChild) {
        this.parentA = parentA;
        this.child = proposedChild;
    }

    public Mob getParentA() {
        return parentA;
    }

    public AgeableMob getChild() {
        return child;
    }
}
