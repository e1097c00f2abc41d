/*
 * Decides whether a position in the HellService.OTHER_WORLD dimension counts as hell, using the y
 * value and the otherworld cloud blocks in its column. The cloud check feeds legacyDeck and
 * ceiling, and inHell combines them. A column with no lower cloud deck at y -65 but with a cloud
 * at y 0 or 2 keeps its ceiling at 0, so positions under it count as hell.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainBlocks;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class OtherworldCompatibility {
    public static final int NOEA_MIN_Y = -512;
    public static final int NATIVE_MIN_Y = -64;
    public static final int MAX_Y_EXCLUSIVE = 384;
    public static final int LOWER_CLOUD_Y = -65;
    public static final int SCHEMA = 1;

    private OtherworldCompatibility() {}

    /**
     * Returns true for any file that already exists, whatever its contents.
     */
    public static boolean preserveExistingRegion(Path file) { return Files.exists(file); }
    public static boolean cloud(Level level, BlockPos pos) { return level.m_8055_(pos).m_60713_((Block) MainBlocks.OTHERWORLD_CLOUD.get()); }
    // Columns that only have the legacy cloud deck (and no lower deck) keep their ceiling at y 0.
    public static int ceiling(Level level, int x, int z) { return !cloud(level, new BlockPos(x, LOWER_CLOUD_Y, z)) && legacyDeck(level, x, z) ? 0 : LOWER_CLOUD_Y; }
    public static boolean legacyDeck(Level level, int x, int z) { return cloud(level, new BlockPos(x, 0, z)) || cloud(level, new BlockPos(x, 2, z)); }

    public static boolean inHell(Level level, double x, double y, double z) {
        if (!level.m_46472_().equals(HellService.OTHER_WORLD)) return false;
        // Anything below -64 is hell without reading any blocks, e.g. y = -100.
        if (y < NATIVE_MIN_Y) return true;
        // Example: y = -10, no cloud at (x, -65, z) and a cloud at (x, 2, z) gives ceiling 0, so
        // the result is true. Coordinates are floored, so x = -0.5 reads column -1.
        return y < 0.0 && ceiling(level, (int) Math.floor(x), (int) Math.floor(z)) == 0 && legacyDeck(level, (int) Math.floor(x), (int) Math.floor(z));
    }

    public static boolean inHell(Entity entity) {
        // A null entity is never in hell.
        return entity != null && inHell(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }
}
