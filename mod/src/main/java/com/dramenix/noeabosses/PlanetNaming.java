/*
 * Validates a requested planet name, checks that the requester is the planet's recorded owner,
 * stores the name in DeepSpaceSavedData and sends a PlanetNamePacket to every online player.
 */
package com.dramenix.noeabosses;

import java.text.Normalizer;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Applies and broadcasts server-authoritative planet names. */
public final class PlanetNaming {
    private PlanetNaming() {}

    /**
     * Returns the cleaned name, or an empty string for null, blank, over 48 characters, or
     * containing control, format or U+00A7 characters. Spaces are stripped and runs collapsed
     * after NFC normalization, so "  Red   Rock " becomes "Red Rock"; length counts UTF-16 units.
     */
    public static String clean(String value) {
        if (value == null) return "";
        String name = Normalizer.normalize(value, Normalizer.Form.NFC)
                .strip().replaceAll(" +", " ");
        if (name.isBlank() || name.length() > 48) return "";
        boolean invalid = name.codePoints().anyMatch(codePoint ->
                Character.isISOControl(codePoint)
                        || Character.getType(codePoint) == Character.FORMAT
                        || codePoint == 0x00A7);
        return invalid ? "" : name;
    }

    /**
     * Only a planet that is not destroyed, has a non-zero status and whose stored owner UUID
     * string equals this player's may be renamed.
     */
    public static boolean allowed(DeepSpaceSavedData world, long planetId, UUID player) {
        return !world.isPlanetDestroyed(planetId) && world.getPlanetStatus(planetId) != 0
                && player.toString().equals(world.getPlanetOwnerUuid(planetId));
    }

    /**
     * The 20-tick stamp is written before the owner and name checks, so a rejected attempt still
     * blocks the next one. A non-owner gets the ownership message even for an invalid name,
     * because ownership is reported first.
     */
    public static void rename(ServerPlayer player, long planetId, String supplied) {
        if (!GalaxyNavigationService.mapDimension(player.m_9236_().m_46472_())
                || !player.m_6084_() || player.m_5833_()) return;
        long now = player.f_8924_.m_129783_().m_46467_();
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_("NoeaRenameAt")
                && now - data.m_128454_("NoeaRenameAt") < 20L) return;
        data.m_128356_("NoeaRenameAt", now);
        DeepSpaceSavedData world = DeepSpaceSavedData.get(player.m_284548_());
        String name = clean(supplied);
        if (!allowed(world, planetId, player.m_20148_())) {
            player.m_213846_(Component.m_237113_("Only the planet's current owner can rename it."));
            return;
        }
        if (name.isEmpty()) {
            player.m_213846_(Component.m_237113_("Use a name of 1–48 characters without formatting or control characters."));
            return;
        }
        world.setPlanetName(planetId, name);
        for (ServerPlayer online : player.f_8924_.m_6846_().m_11314_())
            DeepSpaceNetwork.planetName(online, new PlanetNamePacket(planetId, name));
        player.m_213846_(Component.m_237113_("Planet renamed to " + name + "."));
    }
}
