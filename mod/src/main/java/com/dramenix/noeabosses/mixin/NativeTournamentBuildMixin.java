/*
 * Replaces how the upstream tournament Build places each column and manages chunk tickets, while
 * keeping its column list, palette and progress fields. requestAhead is gated so that no tickets
 * are requested while a retry delay is running. place hands each column to a cached
 * NativeOtherworldTournamentProtection.Column, which advances it within the deadline. A blocked
 * step releases every ticket from the current index onward, rewinds ticketedEnd, sets a 100-unit
 * retry delay and sends a notice at most once every 600 units. The Control methods let
 * NativeTournamentBuildLifetime count and drop held tickets through the same ticketedEnd and
 * noea$nextIndex bookkeeping.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeOtherworldTournamentProtection;
import com.dramenix.noeabosses.NativeTournamentBuildLifetime;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Preserves the upstream Build while controlling tickets, progress and diagnostics. */
@Mixin(targets = "com.dragonminez.server.world.dimension.OtherworldTournamentGrounds$Build",
        remap = false)
@SuppressWarnings("UnusedMixin")
public abstract class NativeTournamentBuildMixin implements NativeTournamentBuildLifetime.Control {
    @Shadow @Final private ServerLevel level;

    @Shadow @Final private BlockState[] palette;
    @Shadow @Final private int minY;
    @Shadow @Final private List<?> chunks;

    /**
     * Tickets are held for indices from noea$nextIndex up to but not including this value, so
     * pausing and blocking both rewind it to release ranges.
     */
    @Shadow private int ticketedEnd;
    @Shadow private int columnCursor;
    @Shadow private void release(final int index) { throw new AssertionError(); }

    /**
     * Cached stepping state for the column at noea$columnIndex, rebuilt whenever place is asked
     * for a different index.
     */
    @Unique private NativeOtherworldTournamentProtection.Column noea$column;
    /**
     * Starts at -1, which no list index matches, so the first place call always builds a column.
     */
    @Unique private int noea$columnIndex = -1;
    /**
     * Both place and requestAhead return early while m_46467_() is below this value; it starts at
     * 0, so nothing is held back until the first block.
     */
    @Unique private long noea$retryAt;
    /**
     * Earliest m_46467_() value at which the next pause notice may be logged and broadcast.
     */
    @Unique private long noea$noticeAt;
    /**
     * Copied from each requestAhead index and treated as the first index whose ticket is still
     * held.
     */
    @Unique private int noea$nextIndex;

    /**
     * Counts held tickets as ticketedEnd minus noea$nextIndex, clamped at 0; for example, 4 and 7
     * give 3.
     */
    @Override
    public int noea$ticketCount() { return Math.max(0, ticketedEnd - noea$nextIndex); }

    /**
     * Releases each held ticket and rewinds ticketedEnd to noea$nextIndex, so a later requestAhead
     * asks for them again. Clearing the cached column and columnCursor makes the next place start
     * that column fresh.
     */
    @Override
    public void noea$pauseBuild() {
        for (int ticket = noea$nextIndex; ticket < ticketedEnd; ticket++) release(ticket);
        ticketedEnd = noea$nextIndex;
        noea$column = null;
        columnCursor = 0;
    }

    /** Requests the columns ahead with a ticket distance of 1. */
    @ModifyArg(
            method = "requestAhead",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerChunkCache;addRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V",
                    remap = true),
            index = 2,
            require = 1)
    private int noea$entityMarginTicket(final int distance) {
        // This must equal the distance used in release; otherwise removeRegionTicket would not
        // cancel the ticket added here.
        return 1;
    }

    /** Matches the corrected ticket distance when upstream releases the column. */
    @ModifyArg(
            method = "release",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerChunkCache;removeRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V",
                    remap = true),
            index = 2,
            require = 1)
    private int noea$releaseEntityMarginTicket(final int distance) {
        // Mirrors the distance of 1 that requestAhead now adds, so each release removes exactly
        // the ticket that was added.
        return 1;
    }

    @Inject(method = "requestAhead", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$boundedRetry(final int index, final CallbackInfo callback) {
        // The index is recorded and the Build registered before the retry check, so pause
        // bookkeeping stays current even when the request is cancelled.
        noea$nextIndex = index;
        NativeTournamentBuildLifetime.track(level, this);
        // During the retry delay no new tickets are added, so columns ahead are not loaded while
        // the build waits.
        if (level.m_46467_() < noea$retryAt) callback.cancel();
    }

    @Inject(method = "place", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$preserveColumn(
            final int index, final long deadline, final CallbackInfoReturnable<Boolean> callback) {
        // Reporting false while the delay runs leaves the column unfinished without touching any
        // blocks.
        if (level.m_46467_() < noea$retryAt) {
            callback.setReturnValue(false);
            return;
        }
        // A column object is reused across calls for the same index, so a step interrupted by the
        // deadline resumes where it stopped.
        if (noea$column == null || noea$columnIndex != index) {
            var column = (NativeTournamentColumnAccessor) chunks.get(index);
            noea$column = new NativeOtherworldTournamentProtection.Column(
                    new ChunkPos(column.noea$chunkX(), column.noea$chunkZ()), minY, palette,
                    column.noea$entries());
            noea$columnIndex = index;
        }
        var result = noea$column.step(level, deadline);
        // The upstream cursor mirrors the column's own progress so native progress tracking stays
        // in step.
        columnCursor = result.cursor();
        if (result.blocked()) {
            // Tickets for this column and every later one are released, and ticketedEnd is rewound
            // to index so they are requested again after the delay.
            for (int ticket = index; ticket < ticketedEnd; ticket++) release(ticket);
            ticketedEnd = index;
            noea$column = null;
            // Sets the earliest retry at 100 units past the current m_46467_() value.
            noea$retryAt = level.m_46467_() + 100L;
            // Throttles notices: a block at 1000 logs and sets the next notice at 1600, so a
            // repeat block at 1100 stays silent.
            if (level.m_46467_() >= noea$noticeAt) {
                noea$noticeAt = level.m_46467_() + 600L;
                LoggerFactory.getLogger("NoeaNativeTournament").warn(
                        "Native tournament build paused at column {}: {}. Existing blocks, entities and native progress were preserved.",
                        index, result.reason());
                // Every player in m_6907_() gets the same reason text that was logged.
                for (ServerPlayer player : level.m_6907_()) player.m_213846_(Component.m_237113_(
                        "The Otherworld tournament grounds are waiting: " + result.reason()
                                + ". Existing builds are preserved."));
            }
        } else if (result.complete()) noea$column = null;
        // A blocked step is never complete, so place reports false and upstream returns to this
        // column later.
        callback.setReturnValue(result.complete());
    }
}
