/*
 * Carries one planet's mission status from the server to the client, where PlanetMissionClient
 * receives it, and builds the objective line shown for that status.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PlanetMissionClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record PlanetMissionPacket(long id, int status, int faction, int kills, int target, int stage,
        String owner, boolean active, boolean own, boolean hidden, boolean canStart,
        boolean canConquer) {
    /**
     * Fields are read in exactly the order encode writes them; the owner string is capped at 64 on
     * both sides.
     */
    public PlanetMissionPacket(FriendlyByteBuf buf) {
        this(buf.readLong(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(id); buf.m_130130_(status); buf.m_130130_(faction); buf.m_130130_(kills);
        buf.m_130130_(target); buf.m_130130_(stage); buf.m_130072_(owner, 64); buf.writeBoolean(active);
        buf.writeBoolean(own); buf.writeBoolean(hidden); buf.writeBoolean(canStart);
        buf.writeBoolean(canConquer);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // DistExecutor runs the client handler only on the client, so the client class is never
        // touched on a dedicated server.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> PlanetMissionClient.accept(this)));
        context.get().setPacketHandled(true);
    }

    /**
     * Example: status 0, active, stage 2, kills 3, target 0 gives "Forces defeated: 3 / 1", since
     * the target is raised to at least 1. An active mission at stage 1, or one with a non-zero
     * status, shows the guardian objective.
     */
    public String objective() {
        if (status != 0 && !active) return status == 1 ? "World rescued / mission complete" : "World claimed / mission complete";
        if (!active) return faction == 3 ? "Uninhabited world — claim in M" : "Open M to start or join a mission";
        if (stage != 1 && status == 0) return "Forces defeated: " + kills + " / " + Math.max(1, target);
        return "Final objective: defeat the guardian";
    }
}
