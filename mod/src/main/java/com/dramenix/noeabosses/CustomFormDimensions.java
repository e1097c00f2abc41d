/*
 * Tracks which custom form look each player last had applied, and calls updateOozaruCache and
 * m_6210_ on the player only when that look changes or the custom form ends. On each end-of-tick
 * event the handler builds a signature from the active form, its custom model and its resolved
 * scaling. It compares that signature with the one stored for the player in ACTIVE. Because ACTIVE
 * has weak keys, an entry disappears once nothing else holds that player object.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CustomFormDimensions {
    /**
     * Each single put or remove is atomic. An entry means a custom form was active when that
     * player's last end-phase tick was checked.
     */
    private static final Map<Player, String> ACTIVE = Collections.synchronizedMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the check runs once per player tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, event.player).orElse(null);
        // Players without the stats capability are skipped, and any stored signature for them
        // stays in place.
        if (stats == null) return;
        var character = stats.getCharacter();
        if (!CustomFormService.isActive(character)) {
            if (ACTIVE.remove(event.player) != null) {
                // Leaving a custom form: rebuild the cache and dimensions once.
                character.updateOozaruCache();
                event.player.m_6210_();
            }
            return;
        }
        FormConfig.FormData data = character.getActiveFormData();
        // With no form data, the stored signature is left as it is, so nothing refreshes on this
        // tick.
        if (data == null) return;

        // Refresh dimensions whenever the active form, model or scaling changes.
        String signature = character.getActiveForm() + ":" + data.getCustomModel()
            + Arrays.toString(character.getResolvedModelScaling());
        // put returns the previous signature, or null, so the first tick in a custom form always
        // refreshes.
        if (!signature.equals(ACTIVE.put(event.player, signature))) {
            character.updateOozaruCache();
            event.player.m_6210_();
        }
    }

    private CustomFormDimensions() { }
}
