package com.dramenix.noeabosses;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Per-player wish cooldowns for each dragon. The game tick at which a dragon grants this player
 * a wish again is kept in the player's {@code PlayerPersisted} compound, so it survives death;
 * the length comes from the wish cooldown settings, and none applies while the world has
 * Dragon Ball cooldowns disabled.
 */
public final class WishCooldowns {
    public enum Dragon {
        SHENRON("Shenron", V1Config.SHENRON_COOLDOWN),
        PORUNGA("Porunga", V1Config.PORUNGA_COOLDOWN),
        SUPER_SHENRON("Super Shenron", V1Config.SUPER_COOLDOWN);

        private final String displayName;
        private final ForgeConfigSpec.IntValue seconds;

        Dragon(String displayName, ForgeConfigSpec.IntValue seconds) {
            this.displayName = displayName;
            this.seconds = seconds;
        }

        public String displayName() { return displayName; }
        private String key() { return "NoeaWishReadyAt" + name(); }
    }

    private WishCooldowns() {}

    /** Maps a DragonMineZ dragon type ("shenron", "porunga", ...) to its dragon, or null. */
    public static Dragon fromDmzId(String dmzId) {
        if (dmzId == null) return null;
        String id = dmzId.toLowerCase(Locale.ROOT);
        if (id.contains("porunga")) return Dragon.PORUNGA;
        if (id.contains("super")) return Dragon.SUPER_SHENRON;
        if (id.contains("shenron")) return Dragon.SHENRON;
        return null;
    }

    /** True when the player may wish now; otherwise tells the player how long is left. */
    public static boolean enforce(ServerPlayer player, Dragon dragon) {
        long remaining = remaining(player, dragon);
        if (remaining <= 0L) return true;
        player.m_213846_(Component.m_237113_(dragon.displayName() + " will grant you another wish in "
                + format(remaining) + "."));
        return false;
    }

    public static void begin(ServerPlayer player, Dragon dragon) {
        if (dragon == null || disabled(player)) return;
        CompoundTag persisted = persisted(player);
        persisted.m_128356_(dragon.key(), now(player) + (long) (int) V1Config.value(dragon.seconds) * 20L);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** Ticks left before the dragon grants this player a wish again, 0 when ready. */
    public static long remaining(ServerPlayer player, Dragon dragon) {
        if (dragon == null || disabled(player)) return 0L;
        return Math.max(0L, persisted(player).m_128454_(dragon.key()) - now(player));
    }

    public static void clear(ServerPlayer player, Dragon dragon) {
        if (dragon == null) return;
        CompoundTag persisted = persisted(player);
        persisted.m_128473_(dragon.key());
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static void clearAll(ServerPlayer player) {
        for (Dragon dragon : Dragon.values()) clear(player, dragon);
    }

    /** Ticks as minutes and seconds, e.g. 5400 ticks is "4m 30s" and 100 ticks is "5s". */
    public static String format(long ticks) {
        long seconds = (Math.max(0L, ticks) + 19L) / 20L;
        return seconds >= 60L ? seconds / 60L + "m " + seconds % 60L + "s" : seconds + "s";
    }

    private static boolean disabled(ServerPlayer player) {
        return DeepSpaceSavedData.get(player.f_8924_.m_129783_()).areDragonBallCooldownsDisabled();
    }

    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static CompoundTag persisted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted");
    }
}
