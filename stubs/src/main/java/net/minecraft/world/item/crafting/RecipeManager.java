// Stand-in for Minecraft's recipe manager: the stand-in host loads no recipe data, so no recipe matches a container.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager {
    public <T> Optional<T> m_44015_(RecipeType<T> type, Container container, Level level) {
        return Optional.empty();
    }
}
