/*
 * Decides whether a block-changing build over an X/Z rectangle must be refused, returning a
 * readable reason or null. It checks protected structure starts whose bounding box meets the
 * rectangle, then DMZ structure-plan reservations within 64 blocks, then living Masters entities
 * anywhere in the column, and the first match wins.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.server.world.data.StructurePlanSavedData;

import java.util.HashSet;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

/**
 * Exact server-side structure footprints for block-changing runtime services.
 *
 * <p>
 * This complements the name-based protection policy. Structures are protected
 * only where Minecraft has resolved their concrete start and bounding box, so
 * protection cannot bleed into unrelated chunks.
 * </p>
 */
public final class ProtectedStructureSites {
    /**
     * Returns a short reason when the requested build volume is protected or
     * reserved, or {@code null} when no structure/DMZ constraint is present.
     */
    public static String obstruction(ServerLevel level, LevelChunk chunk,
            int minX, int minZ, int maxX, int maxZ) {
        Registry<Structure> registry = level.m_9598_()
            .m_175515_(Registries.f_256944_);
        // A structure is protected when StructureProtectionPolicy accepts its namespace and path
        // or when its registry holder carries the StructureTags.f_215889_ tag; unregistered
        // structures never are.
        Predicate<Structure> protectedType = structure -> {
            ResourceLocation id = registry.m_7981_(structure);
            return id != null && (
                StructureProtectionPolicy.protects(id.m_135827_(), id.m_135815_())
                    || registry.m_203300_(registry.m_7447_(structure))
                        .map(holder -> holder.m_203656_(StructureTags.f_215889_)).orElse(false));
        };

        // The chunk's own starts and those the structure manager reports for this chunk are merged
        // in a set, so a start listed in both is tested once.
        HashSet<StructureStart> starts = new HashSet<>(chunk.m_6633_().values());
        starts.addAll(level.m_215010_().m_220477_(
            chunk.m_7697_(), protectedType));
        for (StructureStart start : starts) {
            // A start must pass m_73603_, be of a protected type and have a bounding box that
            // meets the rectangle.
            if (start.m_73603_() && protectedType.test(start.m_226861_())
                && start.m_73601_().m_71019_(minX, minZ, maxX, maxZ)) {
                return "Protected landmark: " + registry.m_7981_(start.m_226861_());
            }
        }

        var dreamer = StructurePlanSavedData.get(level);
        for (ChunkPos reservation : dreamer.getPositions().values()) {
            int centerX = reservation.m_151390_();
            int centerZ = reservation.m_151393_();
            // Inclusive overlap with a 64-block margin on each side; a reservation at x 100 meets
            // a build whose minX is 160, because 164 >= 160.
            if (centerX + 64 >= minX && centerX - 64 <= maxX
                && centerZ + 64 >= minZ && centerZ - 64 <= maxZ) {
                return "Reserved DMZ spawn near " + centerX + ", " + centerZ;
            }
        }
        // The box spans the level's full height, and maxX + 1 and maxZ + 1 cover the last block
        // column; only Masters passing m_6084_ count.
        if (!level.m_6443_(MastersEntity.class,
            new AABB(minX, level.m_141937_(), minZ,
                maxX + 1, level.m_151558_(), maxZ + 1),
            entity -> entity.m_6084_()).isEmpty()) {
            return "DMZ master inside the build area";
        }
        return null;
    }

    private ProtectedStructureSites() {
    }
}
