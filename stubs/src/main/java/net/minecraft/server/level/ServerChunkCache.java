// Stand-in for Minecraft's server chunk source: the level's chunks, ready at once, and the region tickets asked for them.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap f_8325_;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Completes at once with the level's chunk, whatever the status and load flag, where the
        // game may wait or report a failure.
        return CompletableFuture.completedFuture(Either.left(level.m_6325_(chunkX, chunkZ)));
    }

    @Override
    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // Tickets are only recorded here, loading no chunks.
        tickets.add(new Ticket<>(type, pos, distance, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket<>(type, pos, distance, value));
    }

    /** The region tickets held now. */
    public List<Ticket<?>> tickets() {
        return tickets;
    }

    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }
}
