// Stand-in for Minecraft's EntityAnchorArgument: the feet or eyes anchor an entity looks from
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    /** Stand-in for EntityAnchorArgument.Anchor */
    public enum Anchor {
        FEET,
        EYES
    }
}
