/*
 * Sends the Tournament of Power roster state to the client: source entity, story mask, expected
 * player competitors and advertised fighter ids. The two-argument constructor reads a per-thread
 * snapshot. Server code should call prepareServerAdvertisement, then construct the packet, then
 * call clearServerAdvertisement, all on the same thread. If no snapshot is present, the packet
 * carries zero competitors and no fighters. On the wire, three ints are followed by at most 256
 * fighter ids of up to 64 characters each.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.TournamentOfPowerRosterScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server→client: opens the Tournament of Power roster manager. */
public record OpenTournamentOfPowerPacket(int sourceEntityId, int storyMask,
                                          int playerCompetitors, List<String> fighterIds) {
    public OpenTournamentOfPowerPacket {
        // Clamped to the range 0 to 20, so 25 becomes 20 and -3 becomes 0. This also applies to
        // decoded packets.
        playerCompetitors = Math.max(0, Math.min(20, playerCompetitors));
        fighterIds = List.copyOf(fighterIds == null ? List.of() : fighterIds);
    }

    public OpenTournamentOfPowerPacket(int sourceEntityId, int storyMask) {
        // Takes both values from the thread-local snapshot set by prepareServerAdvertisement.
        this(sourceEntityId, storyMask, currentPlayerCompetitors(), currentFighterIds());
    }

    public OpenTournamentOfPowerPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), readFighters(buf));
    }

    // Roster snapshot picked up by the two-argument constructor on the server thread.
    private static final ThreadLocal<Advertisement> SERVER_ADVERTISEMENT = new ThreadLocal<>();

    /**
     * The snapshot is thread-local, so it must be prepared on the same thread that builds the
     * packet.
     */
    static void prepareServerAdvertisement(ServerPlayer player) {
        SERVER_ADVERTISEMENT.set(new Advertisement(
                TournamentOfPowerMatchService.expectedPlayerCompetitors(player),
                TournamentOfPowerMatchService.advertisedFighterIds(player)));
    }

    static void clearServerAdvertisement() {
        // Clearing prevents an old snapshot from leaking into a packet built later on this thread.
        SERVER_ADVERTISEMENT.remove();
    }

    private static int currentPlayerCompetitors() {
        Advertisement advertisement = SERVER_ADVERTISEMENT.get();
        // Falls back to zero when nothing was prepared.
        return advertisement == null ? 0 : advertisement.playerCompetitors();
    }

    private static List<String> currentFighterIds() {
        Advertisement advertisement = SERVER_ADVERTISEMENT.get();
        return advertisement == null ? List.of() : advertisement.fighterIds();
    }

    private static List<String> readFighters(FriendlyByteBuf buf) {
        // Unlike the Fusion Expert reader, this one clamps the count instead of rejecting it: a
        // negative count reads nothing, and anything above 256 reads 256.
        int count = Math.max(0, Math.min(256, buf.m_130242_()));
        List<String> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(buf.m_130136_(64));
        }
        return result;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(sourceEntityId);
        buf.m_130130_(storyMask);
        buf.m_130130_(playerCompetitors);
        // Truncates to the 256 entries that the reader will read back.
        int count = Math.min(256, fighterIds.size());
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            buf.m_130072_(fighterIds.get(index), 64);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Queued onto the main thread, and opened only on the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> TournamentOfPowerRosterScreen.open(sourceEntityId, storyMask,
                        playerCompetitors, fighterIds)));
        c.setPacketHandled(true);
    }

    private record Advertisement(int playerCompetitors, List<String> fighterIds) {
    }
}
