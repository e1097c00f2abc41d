// Stand-in for the host mod's transformation status handler: each tick the player's active form and stack form, looked up by their group and name, set the player's movement and attack speed
package com.dragonminez.server.events.players.statuseffect;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TransformStatusHandler {
    private static final TransformStatusHandler INSTANCE = new TransformStatusHandler();
    private static final UUID SPEED = UUID.nameUUIDFromBytes("dragonminez:form_speed".getBytes(StandardCharsets.UTF_8));
    private static final UUID ATTACK_SPEED = UUID.nameUUIDFromBytes("dragonminez:form_attack_speed".getBytes(StandardCharsets.UTF_8));

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> INSTANCE.applyFormEffects(player, stats));
    }

    private void applyFormEffects(ServerPlayer player, StatsData stats) {
        Character character = stats.getCharacter();
        FormConfig.FormData form = character.hasActiveForm()
                ? resolveRegularFormData(stats, character.getActiveFormGroup(), character.getActiveForm(), player) : null;
        FormConfig.FormData stack = character.hasActiveStackForm()
                ? resolveStackFormData(character.getActiveStackFormGroup(), character.getActiveStackForm(), player) : null;
        modify(player, Attributes.f_22279_, SPEED, factor(form, FormConfig.FormData::getSpeedMultiplier) * factor(stack, FormConfig.FormData::getSpeedMultiplier));
        modify(player, Attributes.f_22283_, ATTACK_SPEED, factor(form, FormConfig.FormData::getAttackSpeed) * factor(stack, FormConfig.FormData::getAttackSpeed));
    }

    private FormConfig.FormData resolveRegularFormData(StatsData stats, String group, String id, ServerPlayer player) {
        return ConfigManager.getForm(stats.getCharacter().getRaceName(), group, id);
    }

    private FormConfig.FormData resolveStackFormData(String group, String id, ServerPlayer player) {
        return ConfigManager.getStackForm(group, id);
    }

    private static double factor(FormConfig.FormData form, Function<FormConfig.FormData, Double> value) {
        Double factor = form == null ? null : value.apply(form);
        return factor == null ? 1.0D : factor;
    }

    /** The attribute is multiplied by the factor, through one modifier that changes only when the factor does. */
    private static void modify(ServerPlayer player, Attribute attribute, UUID id, double factor) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.m_22111_(id);
        if (current == null ? factor == 1.0D : current.m_22218_() == factor - 1.0D) return;
        instance.m_22120_(id);
        if (factor != 1.0D) instance.m_22118_(new AttributeModifier(id, "Form status", factor - 1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }
}
