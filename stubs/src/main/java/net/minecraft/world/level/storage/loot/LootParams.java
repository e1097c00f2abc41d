// Stand-in for Minecraft's loot parameters: the builder type only, as no loot tables are read.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
    }
}
