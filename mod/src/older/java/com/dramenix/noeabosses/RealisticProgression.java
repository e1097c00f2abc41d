/*
 * Applies realistic progression once it is turned on in the saved data: it scales enemy health and
 * the damage enemies deal to players, rescales TP gains and form prices, and keeps clients
 * informed. Server code reads the saved data and V1Config, while client code reads the volatile
 * client fields filled in by accept from the synced profile. A server tick every 20 counts
 * reapplies the movie quest overlay and the health modifier to every loaded enemy, so config
 * changes catch up without restart. set writes the flag, then refreshes, then resyncs every player
 * in that order.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.stats.StatsData;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class RealisticProgression {
    /**
     * Fixed modifier id, so applyHealth and unscaledHealth can find, replace and remove the health
     * modifier added earlier.
     */
    private static final UUID HEALTH = UUID.fromString("fe6e2255-160b-4c80-a4e5-0e9f819b570e");
    /**
     * Written by accept and read by client-side checks; volatile makes each write visible to other
     * threads reading the flags.
     */
    private static volatile boolean clientEnabled, clientForms, clientStory;
    private static volatile double clientPrice = 1.0;

    public static boolean enabled(MinecraftServer server) {
        return server != null && server.m_129783_() != null
                && RealisticModeSavedData.get(server.m_129783_()).progression();
    }

    /**
     * Saves the flag first, so the refresh and the sync packets that follow already see the new
     * value.
     */
    public static void set(MinecraftServer server, boolean value) {
        RealisticModeSavedData.get(server.m_129783_()).setProgression(value);
        NoeaGameRules.syncIndicator(server);
        refresh(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) sync(player);
    }

    /**
     * Resets forms and story to false, so a packet carrying fewer fields turns them off. The price
     * is clamped to 1 to 100, and non-finite input gives 1: 250 becomes 100, 0.5 becomes 1.0, NaN
     * becomes 1.0.
     */
    public static void accept(boolean value, double price) {
        clientStory = false;
        clientForms = false;
        clientEnabled = value;
        clientPrice = Double.isFinite(price) ? Math.max(1.0, Math.min(100.0, price)) : 1.0;
    }

    public static void accept(boolean value, double price, boolean forms) {
        accept(value, price);
        clientForms = forms;
    }

    public static void accept(boolean value, double price, boolean forms, boolean story) {
        accept(value, price, forms);
        clientStory = story;
    }

    public static boolean formsActive(StatsData stats) {
        Player player = stats.getPlayer();
        if (player == null) return false;
        // When m_5776_ on the player's level is true, the clientForms flag from accept is used;
        // otherwise RealisticModeService decides.
        return player.m_9236_().m_5776_() ? clientForms : RealisticModeService.isEnabled(player.m_20194_());
    }

    /**
     * A null array gives null, and the array is returned unchanged when realism is off. The server
     * side reads config and saved data; the client side reads the values from accept.
     */
    public static Integer[] prices(String race, String skill, Integer[] original) {
        if (original == null) return null;
        boolean server = EffectiveSide.get().isServer();
        boolean active = server ? enabled(ServerLifecycleHooks.getCurrentServer()) : clientEnabled;
        if (!active) return original;
        double multiplier = server ? formPrice() : clientPrice;
        return RealisticFormEconomy.prices(race, skill, original, true,
                server ? V1Config.value(V1Config.REALISM_STORY) : clientStory, multiplier);
    }

    static int scaledPrice(int price, double multiplier) {
        // Zero and negative prices pass through unchanged; others are rounded up and capped at
        // Integer.MAX_VALUE, so price 30 with multiplier 1.5 gives 45, and 31 gives 47 from 46.5.
        return price <= 0 ? price : (int) Math.min(Integer.MAX_VALUE, Math.ceil(price * multiplier));
    }

    public static void sync(ServerPlayer player) {
        DeepSpaceNetwork.realism(player, new RealisticProfilePacket(enabled(player.f_8924_), formPrice(),
                RealisticModeService.isEnabled(player.f_8924_), V1Config.value(V1Config.REALISM_STORY)));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
            if (RealisticModeService.isEnabled(player.f_8924_))
                RealisticModeService.syncForms(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        // Skips levels whose f_46443_ flag is set; enemies get the realism factor when progression
        // is on and 1.0, which removes the modifier, when it is off.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living
                && living instanceof Enemy)
            applyHealth(living, enabled(event.getLevel().m_7654_()) ? enemyFactor(living, true) : 1.0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only at the END phase and only when m_129921_() is a multiple of 20.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 20 == 0) refresh(event.getServer());
    }

    /**
     * Quest overlay first, then every LivingEntity that is also an Enemy in every level from
     * m_129785_ gets the current factor.
     */
    private static void refresh(MinecraftServer server) {
        RealisticMovieQuests.refresh(server);
        boolean active = enabled(server);
        for (ServerLevel level : server.m_129785_())
            for (Entity entity : level.m_8583_())
                if (entity instanceof LivingEntity living && entity instanceof Enemy)
                    applyHealth(living, active ? enemyFactor(living, true) : 1.0);
    }

    static void applyHealth(LivingEntity entity, double factor) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health == null) return;
        AttributeModifier old = health.m_22111_(HEALTH);
        // Nothing changes if there is no modifier and the factor is 1, or if the existing
        // modifier's m_22218_ value is within 1e-5 of factor - 1.
        if ((old == null && factor == 1.0) || (old != null && Math.abs(old.m_22218_() - (factor - 1.0)) < 1.0e-5)) return;
        // Keeps the ratio of m_21223_ to m_21233_ across the change: 10 of 20 gives 0.5, and if
        // m_21233_ then reads 60, m_21153_ gets 30.
        float fraction = entity.m_21223_() / Math.max(1.0F, entity.m_21233_());
        health.m_22120_(HEALTH);
        // MULTIPLY_TOTAL with amount factor - 1 scales by factor; a factor of 1 leaves only the
        // removal.
        if (factor != 1.0)
            health.m_22125_(new AttributeModifier(HEALTH, "Noea realism health", factor - 1.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        entity.m_21153_(Math.max(0.0F, Math.min(entity.m_21233_(), fraction * entity.m_21233_())));
    }

    public static double unscaledHealth(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        AttributeModifier modifier = health == null ? null : health.m_22111_(HEALTH);
        // Divides m_21233_ by 1 plus the modifier amount, for example 60 / (1 + 2) = 20; without
        // the modifier the divisor is 1.
        return entity.m_21233_() / (modifier == null ? 1.0 : 1.0 + modifier.m_22218_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity enemy
                && enemy instanceof Enemy
                && !(enemy instanceof ShadowDummyEntity)
                && event.getEntity() instanceof ServerPlayer player && enabled(player.f_8924_)) {
            double factor = enemyFactor(enemy, false);
            // With story realism, damage from an AbstractKiProjectile uses the KI factor in place
            // of the melee factor.
            if (V1Config.value(V1Config.REALISM_STORY) && event.getSource().m_7640_()
                    instanceof AbstractKiProjectile)
                factor = RealisticEncounterBalance.factor(enemy, RealisticEncounterBalance.Stat.KI);
            // The product is capped at Float.MAX_VALUE before the cast to float.
            event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * factor));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tp(DMZEvent.TPGainEvent event) {
        if (event.getTpGain() > 0 && event.getPlayer() instanceof ServerPlayer player && enabled(player.f_8924_)) {
            double remainder = player.getPersistentData()
                    .m_128459_("NoeaRealismTpRemainder");
            StatsData stats = BodySwapService.stats(player);
            // Without stats the race is empty, so the race multiplier is 1.0.
            String race = stats == null ? "" : stats.getCharacter().getRaceName();
            // Fractions carry over between gains in persistent data: gain 3, a tpMultiplier of
            // 1.5, a frost demon race with story on (1.5) and a stored 0.5 give 7.25, so 7 is
            // granted and 0.25 kept.
            double exact = event.getTpGain()
                    * tpMultiplier()
                    * raceTpMultiplier(race, V1Config.value(V1Config.REALISM_STORY))
                    + remainder;
            int gain = (int) Math.min(Integer.MAX_VALUE, Math.floor(exact));
            player.getPersistentData().m_128347_("NoeaRealismTpRemainder", exact - gain);
            event.setTpGain(gain);
        }
    }

    static double raceTpMultiplier(String race, boolean story) {
        return story && "frostdemon".equals(race) ? 1.5 : 1.0;
    }

    public static double formPrice() {
        return V1Config.value(V1Config.REALISM_STORY) ? V1Config.value(V1Config.REALISM_STORY_COST)
                : V1Config.value(V1Config.REALISM_FORM_COST);
    }

    public static double tpMultiplier() {
        return V1Config.value(V1Config.REALISM_STORY) ? V1Config.value(V1Config.REALISM_STORY_TP)
                : V1Config.value(V1Config.REALISM_TP);
    }

    /**
     * Shadow dummies are never scaled. Without story realism one config value applies to every
     * enemy; with it, the per-enemy encounter balance decides.
     */
    private static double enemyFactor(LivingEntity enemy, boolean health) {
        if (enemy instanceof ShadowDummyEntity) return 1.0;
        if (!V1Config.value(V1Config.REALISM_STORY))
            return V1Config.value(health ? V1Config.REALISM_ENEMY_HP : V1Config.REALISM_ENEMY_DAMAGE);
        return RealisticEncounterBalance.factor(enemy, health
                ? RealisticEncounterBalance.Stat.HEALTH : RealisticEncounterBalance.Stat.MELEE);
    }

    private RealisticProgression() {}
}
