// Stand-in for Minecraft's mob brain: the holder a mob's behaviours are configured on, by name; none are run.
package net.minecraft.world.entity.ai;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Brain<E extends LivingEntity> {
    private final List<String> behaviours = new ArrayList<>();

    /** Stops the running behaviours; none run in this host. */
    public void m_21933_(ServerLevel level, E entity) {
    }

    /** A fresh brain with no behaviours, to be configured again. */
    public Brain<E> m_21973_() {
        return new Brain<>();
    }

    public void addBehaviour(String name) {
        this.behaviours.add(name);
    }

    public List<String> getBehaviours() {
        return this.behaviours;
    }
}
