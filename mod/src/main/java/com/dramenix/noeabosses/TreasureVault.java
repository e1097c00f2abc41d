package com.dramenix.noeabosses;

import com.dramenix.noeabosses.block.TreasureGateBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The treasure vault room as it stands in its own legacy level: a floor inside the bedrock shell
 * of {@link EmbeddedTreasureVault}, whose coordinates it shares, built a slice per tick.
 */
public final class TreasureVault {
    /** One solid block of the room. */
    public record Placement(BlockPos at, BlockState state) {}

    private static final int FLOOR_BOTTOM = 61, FLOOR_TOP = 62;

    private TreasureVault() {}

    /** The solid blocks inside the shell: a two-layer floor the gate and the chests stand on. */
    public static List<Placement> plan() {
        List<Placement> plan = new ArrayList<>();
        BlockState floor = Blocks.f_50069_.m_49966_();
        for (int x = -35; x <= 35; x++)
            for (int z = -35; z <= 35; z++)
                for (int y = FLOOR_BOTTOM; y <= FLOOR_TOP; y++) plan.add(new Placement(new BlockPos(x, y, z), floor));
        return plan;
    }

    /** Builds the next slice of the room in the legacy vault level; the chests and exit gate go in last. */
    public static void advance(ServerLevel level, TreasurePlanetData d) {
        if (d.vaultBuilt) return;
        long deadline = System.nanoTime() + 3_000_000;
        int did = 0;
        while (d.vaultCursor < EmbeddedTreasureVault.TOTAL && did++ < 2400 && System.nanoTime() < deadline) {
            BlockPos at = EmbeddedTreasureVault.source(d.vaultCursor);
            BlockState state = EmbeddedTreasureVault.fresh(at);
            // 18: update clients, skip neighbour shape updates
            if (!level.m_8055_(at).equals(state)) level.m_7731_(at, state, 18);
            d.vaultCursor++;
        }
        d.m_77762_();
        if (d.vaultCursor != EmbeddedTreasureVault.TOTAL) return;
        for (int x : new int[]{-28, -21, -8, 8, 21, 28}) for (int z : new int[]{-23, 2, 24}) {
            int y = FLOOR_BOTTOM;
            while (y < 96 && !EmbeddedTreasureVault.fresh(new BlockPos(x, y + 1, z)).m_60795_()) y++;
            BlockPos at = new BlockPos(x, y + 1, z);
            level.m_7731_(at, Blocks.f_50087_.m_49966_(), 2);
            RandomizableContainerBlockEntity.m_222766_(level, level.f_46441_, at,
                    ResourceLocation.fromNamespaceAndPath("noeabosses", "chests/treasure_vault"));
        }
        level.m_7731_(TreasurePlanetService.VAULT_GATE, DeepSpaceBlocks.TREASURE_GATE.get().m_49966_()
                .m_61124_(TreasureGateBlock.OPEN, true).m_61124_(TreasureGateBlock.EXIT, true), 3);
        d.vaultBuilt = true;
        d.m_77762_();
    }
}
