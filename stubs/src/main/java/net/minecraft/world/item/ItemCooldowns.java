// Stand-in for Minecraft's item cooldowns of a player: for each item the tick its cooldown started and ends, counted by the player's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, long[]> cooldowns = new HashMap<>();
    private long tickCount;

    public boolean m_41519_(Item item) {
        return m_41521_(item, 0.0F) > 0.0F;
    }

    public boolean isOnCooldown(Item item) {
        return m_41519_(item);
    }

    public float m_41521_(Item item, float partialTick) {
        long[] cooldown = cooldowns.get(item);
        if (cooldown == null) return 0.0F;
        float total = cooldown[1] - cooldown[0];
        float left = cooldown[1] - (tickCount + partialTick);
        return total <= 0.0F ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void m_41518_() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown[1] <= tickCount);
    }

    public void m_41524_(Item item, int ticks) {
        // No start or end hook runs here; in Minecraft those hooks let the server's cooldowns
        // reach the client.
        cooldowns.put(item, new long[]{tickCount, tickCount + ticks});
    }

    public void addCooldown(Item item, int ticks) {
        m_41524_(item, ticks);
    }

    public void m_41527_(Item item) {
        cooldowns.remove(item);
    }
}
