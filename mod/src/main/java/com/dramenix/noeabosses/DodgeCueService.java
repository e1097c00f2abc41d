/*
 * Builds and sends a dodge cue for one player. It is used either for an approved dodge against an
 * attacker or for a preview that has no attacker. Each send looks up the player's race, gender and
 * active stack form to pick an animation profile. It also bumps a per-player sequence number and
 * picks a left or right side before handing the packet to `V095Network`. The sequence map is the
 * only shared state; it lives in memory and is keyed by player UUID.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class DodgeCueService {
    public static final String SOUND_DISABLED_TAG = "noeabosses.ui_dodge_sound.off";
    /**
     * Each player's counter starts at 1 on the first cue and grows by one per cue. The map is
     * concurrent, so calls for different players can update it at the same time.
     */
    private static final Map<UUID, Long> SEQUENCES = new ConcurrentHashMap<>();

    private DodgeCueService() {
    }

    public static void sendApproved(ServerPlayer player, Entity attacker) {
        send(player, attacker, false);
    }

    public static void preview(ServerPlayer player) {
        send(player, null, true);
        player.m_213846_(Component.m_237113_(
                "Previewed the alpha.7 visual dodge cue. No stamina, chance or invulnerability changed.")
                .m_130940_(ChatFormatting.AQUA));
    }

    private static void send(ServerPlayer player, Entity attacker, boolean preview) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A player without stats resolves the profile from empty race and gender strings.
        String race = stats == null ? "" : stats.getCharacter().getRaceName();
        String gender = stats == null ? "" : stats.getCharacter().getGender();
        String stack = stats == null ? "" : stats.getCharacter().getActiveStackForm();
        DodgeAnimationProfile profile = DodgeAnimationProfile.resolve(race, gender);
        // `merge` stores 1 on the first call and adds 1 after that, giving 1, 2, 3 and so on.
        long sequence = SEQUENCES.merge(player.m_20148_(), 1L, Long::sum);
        int side = chooseSide(player, attacker, sequence);
        DodgeCueS2CPacket packet = new DodgeCueS2CPacket(player.m_19879_(), sequence,
                player.m_284548_().m_46467_(), profile.durationTicks(), side, profile.ordinal(),
                "mastered".equalsIgnoreCase(stack),
                !player.m_19880_().contains(SOUND_DISABLED_TAG));
        V095Network.syncDodge(player, packet);
    }

    private static int chooseSide(ServerPlayer player, Entity attacker, long sequence) {
        if (attacker != null) {
            Vec3 look = player.m_20154_();
            Vec3 incoming = attacker.m_20182_().m_82546_(player.m_20182_());
            // A planar cross product of the look vector and the vector toward the attacker; its
            // sign tells which side the attacker is on.
            double cross = look.f_82479_ * incoming.f_82481_ - look.f_82481_ * incoming.f_82479_;
            // When the attacker is almost straight ahead or behind, the cross product is near zero
            // and the parity fallback decides instead.
            if (Math.abs(cross) > 0.001D) {
                return cross > 0.0D ? -1 : 1;
            }
        }
        // With no attacker or no clear side, the side alternates by sequence: 1 gives 1, 2 gives
        // -1, 3 gives 1.
        return (sequence & 1L) == 0L ? -1 : 1;
    }
}
