// Stand-in for Minecraft's recipe type: its name.
package net.minecraft.world.item.crafting;

public interface RecipeType<T> {
    RecipeType<SmeltingRecipe> f_44108_ = m_44119_("smelting");

    /**
     * Registers nothing, unlike Minecraft.
     */
    static <T> RecipeType<T> m_44119_(String name) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
