// Stand-in for the host mod's Other World tournament grounds: built column by column under chunk tickets, from a blank placeholder plan (a plain cloud floor high over the Other World)
package com.dragonminez.server.world.dimension;

import com.dragonminez.common.init.MainBlocks;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class OtherworldTournamentGrounds {
    /** The placeholder plan: a floor of 4 by 4 chunks at y 257, about the grounds' centre at x 0, z -1200. */
    private static final int FLOOR_Y = 257;
    private static final int MIN_CHUNK_X = -2;
    private static final int MIN_CHUNK_Z = -77;
    private static final int SIZE_IN_CHUNKS = 4;
    private static final Map<ServerLevel, Build> BUILDS = new WeakHashMap<>();

    /** Starts the grounds' build in the Other World; columns already built are found complete by their receipts. */
    public static void start(ServerLevel level) {
        List<Build.ChunkColumn> columns = new ArrayList<>();
        for (int chunkX = MIN_CHUNK_X; chunkX < MIN_CHUNK_X + SIZE_IN_CHUNKS; chunkX++) {
            for (int chunkZ = MIN_CHUNK_Z; chunkZ < MIN_CHUNK_Z + SIZE_IN_CHUNKS; chunkZ++) {
                IntArrayList entries = new IntArrayList();
                for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) entries.add(z << 4 | x);
                columns.add(new Build.ChunkColumn(chunkX, chunkZ, entries));
            }
        }
        BUILDS.put(level, new Build(level, new BlockState[]{MainBlocks.OTHERWORLD_CLOUD.get().m_49966_()}, FLOOR_Y, columns));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) return;
        Build build = BUILDS.get(level);
        if (build != null && build.tick()) BUILDS.remove(level);
    }

    /** The build: its columns, each a chunk's entries (x in bits 0-3, z in 4-7, height above minY in 8-17, palette index from 18), placed one column at a time with tickets held for the columns just ahead. */
    static final class Build {
        private static final TicketType<ChunkPos> TICKET = TicketType.m_9462_("otherworld_tournament_grounds", (first, second) -> Long.compare(first.m_45588_(), second.m_45588_()));
        private static final int COLUMNS_AHEAD = 2;
        private static final long NANOS_PER_TICK = 5_000_000L;
        private final ServerLevel level;
        private final BlockState[] palette;
        private final int minY;
        private final List<ChunkColumn> chunks;
        private int ticketedEnd;
        private int columnCursor;
        private int index;

        Build(ServerLevel level, BlockState[] palette, int minY, List<ChunkColumn> chunks) {
            this.level = level;
            this.palette = palette;
            this.minY = minY;
            this.chunks = chunks;
        }

        /** One tick: the tickets ahead, then the current column placed within the tick's time; true once every column stands. */
        boolean tick() {
            requestAhead(index);
            if (place(index, System.nanoTime() + NANOS_PER_TICK)) {
                release(index);
                index++;
            }
            return index >= chunks.size();
        }

        private void requestAhead(int index) {
            for (ticketedEnd = Math.max(ticketedEnd, index); ticketedEnd < Math.min(chunks.size(), index + COLUMNS_AHEAD); ticketedEnd++) {
                ChunkPos pos = chunks.get(ticketedEnd).pos();
                level.m_7726_().m_8387_(TICKET, pos, 2, pos);
            }
        }

        private void release(int index) {
            ChunkPos pos = chunks.get(index).pos();
            level.m_7726_().m_8438_(TICKET, pos, 2, pos);
        }

        /** Places the column's entries from its cursor on until the deadline; true once all stand. */
        private boolean place(int index, long deadline) {
            ChunkColumn column = chunks.get(index);
            while (columnCursor < column.entries().size()) {
                int entry = column.entries().getInt(columnCursor++);
                level.m_7731_(new BlockPos((column.chunkX() << 4) + (entry & 15), minY + (entry >>> 8 & 1023), (column.chunkZ() << 4) + (entry >>> 4 & 15)),
                        palette[entry >>> 18], 18);
                if (columnCursor < column.entries().size() && System.nanoTime() >= deadline) return false;
            }
            columnCursor = 0;
            return true;
        }

        record ChunkColumn(int chunkX, int chunkZ, IntArrayList entries) {
            ChunkPos pos() {
                return new ChunkPos(chunkX, chunkZ);
            }
        }
    }
}
