// Stand-in for Forge's packet distributor: the targets a server message goes to (one player, trackers, nearby...).
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class PacketDistributor<T> {
    /** The given player. */
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((player, receiver) -> receiver == player);
    /** Players tracking the entity, not the entity itself: here every player in the entity's level. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>((entity, receiver) -> receiver != entity && receiver.m_9236_() == entity.m_9236_());
    /** Players tracking the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>((entity, receiver) -> receiver.m_9236_() == entity.m_9236_());
    /** Players in the point's dimension within its radius, less the excluded one. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((point, receiver) ->
            receiver != point.excluded && receiver.m_9236_().m_46472_() == point.dim
                    && receiver.m_20275_(point.x, point.y, point.z) < point.r2 * point.r2);

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) {
        this.reaches = reaches;
    }

    public PacketTarget with(Supplier<T> input) {
        T value = input.get();
        return new PacketTarget(receiver -> reaches.test(value, receiver));
    }

    /** Where a message goes: the players it reaches. */
    public static final class PacketTarget {
        private final Predicate<ServerPlayer> receives;

        private PacketTarget(Predicate<ServerPlayer> receives) {
            this.receives = receives;
        }

        public boolean reaches(ServerPlayer player) {
            return player != null && receives.test(player);
        }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        private final double r2;
        private final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this(null, x, y, z, r2, dim);
        }
    }
}
