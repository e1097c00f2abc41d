/*
 * Resolves and runs a single special ability for a player in an active Fusion. resolve maps a mob
 * entity type, or failing that a partner id, to an Ability whose Kind selects one effect helper;
 * configure stores that choice in the player's V090Data. use checks ownership, cooldown, player
 * state, ultra session rules, stats and Ki in order, then runs the effect through execute. Only
 * after the effect succeeds, and for the five-way explosion after the time sacrifice commits, does
 * it charge Ki, start the cooldown, save and sync. deny is the shared failure path: it records the
 * message on V090Data and shows it in red chat.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FusionAbilityService {

    /**
     * Caps how many entities one shockwave can damage. Only hits whose hurt call succeeds count
     * toward it, so targets that refuse damage do not use up the cap.
     */
    private static final int MAX_SHOCKWAVE_TARGETS = 32;

    /**
     * Writes only the resolved ability id and display name into data and does not save or sync.
     * use resolves the ability again itself rather than reading these fields.
     */
    static void configure(
            V090Data data,
            String partnerId,
            String partnerName,
            String mobEntityType) {
        final Ability ability = resolve(partnerId, partnerName, mobEntityType);
        data.fusionAbilityId = ability.id();
        data.fusionAbilityName = ability.name();
    }

    /**
     * The gates run in a fixed order, and each failure goes through deny and returns before Ki,
     * cooldown or sacrifice are touched. execute runs before anything is charged, so a failed
     * effect such as having no target in sight costs nothing.
     */
    public static void use(ServerPlayer player) {
        final V090Data data = V090Data.getOrMigrate(player);
        // A five-way fusion skips the master check below and always gets the rainbow explosion
        // instead of a resolved ability.
        final boolean ultra = "five_way"
                .equals(data.activeFusionType);
        if (!data.fusionRecovery
                || (!ultra && data.activeFusionMaster.isEmpty())) {
            deny(player, "Fusion Ability rejected: no active Fusion recipe owns this player.");
            return;
        }
        // An empty controller id leaves the ability open to any player who passed the first check.
        // Otherwise the player's own id string must match it exactly.
        if (!data.fusionControllerUuid.isEmpty()
                && !player.m_20148_().toString()
                .equals(data.fusionControllerUuid)) {
            deny(player, "Fusion Ability rejected: only the Fusion controller can use it.");
            return;
        }
        final Ability ability = ultra
                ? new Ability("ultra_rainbow_final_explosion",
                        "Ultra Rainbow Final Explosion", Kind.RAINBOW_FINAL_EXPLOSION)
                : resolve(data.activeFusionMaster, data.fusionPartnerName,
                        data.fusionMobEntityType);
        if (ability.kind() == Kind.NONE) {
            deny(player, (data.fusionPartnerName.isBlank() ? "This mob" : data.fusionPartnerName)
                    + " Fusion has no special ability.");
            return;
        }
        // now and the cooldown end are game ticks, and the remaining time is rounded up to whole
        // seconds. For example, 21 ticks left gives (21 + 19) / 20 = 2 seconds.
        final long now = player.f_8924_.m_129783_().m_46467_();
        if (now < data.fusionTechniqueCooldownEnd) {
            deny(player, ability.name() + " has "
                    + ((data.fusionTechniqueCooldownEnd - now) + 19L) / 20L
                    + " second(s) of cooldown remaining.");
            return;
        }
        if (!MasterFusionService.isEligibleState(player, data)) {
            deny(player, ability.name()
                    + " is unavailable while sleeping, mounted, spectating, grabbed, sparring, or clashing.");
            return;
        }
        // The ultra explosion needs an active timed session for this five-way controller and may
        // fire once per fusion. ultraFinalExplosionUsed is set only after the time sacrifice
        // commits.
        if (ability.kind() == Kind.RAINBOW_FINAL_EXPLOSION
                && !FusionLifecycleService.canUseUltraFinalExplosion(player)) {
            deny(player,
                    "Ultra Rainbow Final Explosion rejected: the five-way controller must be in an active timed Fusion session.");
            return;
        }
        if (ability.kind() == Kind.RAINBOW_FINAL_EXPLOSION
                && data.ultraFinalExplosionUsed) {
            deny(player,
                    "Ultra Rainbow Final Explosion can only be used once per five-way Fusion.");
            return;
        }

        final StatsData stats = StatsProvider
                .get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            deny(player, ability.name() + " is unavailable because DMZ combat stats are missing.");
            return;
        }
        // Cost is a fraction of max energy and is never negative. Max energy 1000 at a ratio of
        // 0.2 costs 200, and the player must hold at least that much.
        final float cost = Math.max(0F, stats.getMaxEnergy()
                * V090Config.FUSION_TECHNIQUE_ENERGY_COST_RATIO.get().floatValue());
        if (stats.getResources().getCurrentEnergy() < cost) {
            deny(player, "Not enough Ki for " + ability.name() + '.');
            return;
        }
        // Damage scales ki damage by the configured ratio and is clamped between 1 and 2.5E8. Ki
        // damage 400 at a ratio of 0.5 gives 200, while 0 gives the floor of 1.
        final float damage = (float) Math.min(
                2.5E8,
                Math.max(1.0, stats.getKiDamage()
                        * V090Config.FUSION_TECHNIQUE_DAMAGE_RATIO.get()));
        // False means the effect did not take place, and nothing is charged. The helpers usually
        // send their own deny message; a target that refuses damage ends silently.
        if (!execute(player, ability, damage)) {
            return;
        }
        // The sacrifice runs only after the explosion entity exists. A negative result stops the
        // method before Ki, the cooldown or the once-per-fusion flag are written.
        long sacrificedTicks = 0L;
        if (ability.kind() == Kind.RAINBOW_FINAL_EXPLOSION) {
            sacrificedTicks = FusionLifecycleService
                    .sacrificeUltraFinalExplosionTime(player);
            if (sacrificedTicks < 0L) {
                deny(player,
                        "Ultra Rainbow Final Explosion stopped safely: Fusion ownership changed before the time sacrifice committed.");
                return;
            }
            data.ultraFinalExplosionUsed = true;
        }

        // Success path: Ki is removed, the cooldown starts from now, and the ability actually used
        // is recorded. After that come one save and both syncs, resources to the player and the
        // V090Data state.
        stats.getResources().removeEnergy(cost);
        data.fusionTechniqueCooldownEnd = now
                + V090Config.FUSION_TECHNIQUE_COOLDOWN_TICKS.get();
        data.fusionAbilityId = ability.id();
        data.fusionAbilityName = ability.name();
        V090Data.save(player, data);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        V090Network.sync(player, data);
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        player.m_213846_(Component.m_237113_("Fusion Ability: " + ability.name())
                .m_130940_(ChatFormatting.AQUA));
        // Sacrificed ticks are reported rounded up to seconds, so 41 ticks shows as 3.
        if (sacrificedTicks > 0L) {
            player.m_213846_(Component.m_237113_(
                            "Ultra sacrifice consumed "
                                    + ((sacrificedTicks + 19L) / 20L)
                                    + " second(s) of remaining Fusion time.")
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    /**
     * A non-empty mob id goes straight to resolveMob and takes precedence over the partner id. For
     * partners, keyword groups are tested in order and the first substring match wins, so an id
     * containing both "majin" and "vegeta" gets Regeneration before the Vegeta group is reached.
     * An unmatched non-empty id falls back to a beam Technique, and only an empty id yields NONE.
     */
    static Ability resolve(
            String partnerId,
            String partnerName,
            String mobEntityType) {
        final String mob = V090Data.normalizeId(mobEntityType);
        if (!mob.isEmpty()) {
            return resolveMob(mob);
        }
        final String id = V090Data.normalizeId(partnerId);
        final String name = partnerName == null || partnerName.isBlank()
                ? title(id) : partnerName.trim();
        if (contains(id, "hit", "whis", "angel")) {
            return new Ability("time_step", name + " Time Step", Kind.TELEPORT);
        }
        if (contains(id, "piccolo", "namek", "dende", "buu", "majin")) {
            return new Ability("regeneration", name + " Regeneration", Kind.RECOVERY);
        }
        if (contains(id, "broly", "jiren", "nappa", "recoome", "destroyer")) {
            return new Ability("shockwave", name + " Shockwave", Kind.SHOCKWAVE);
        }
        if (contains(id, "krillin", "roshi", "goku", "gohan", "trunks",
                "goten", "yamcha", "tien", "chaoz")) {
            return new Ability("focused_beam", name + " Focused Beam",
                    Kind.BEAM);
        }
        if (contains(id, "vegeta", "cabba", "frieza", "freezer", "cooler",
                "frost", "cell", "android")) {
            return new Ability("explosive_burst", name + " Explosive Burst",
                    Kind.EXPLOSIVE);
        }
        return id.isEmpty() ? new Ability("none", "No Ability", Kind.NONE)
                : new Ability("fighter_technique", name + " Technique", Kind.BEAM);
    }

    /**
     * The same first-match rule applies to the mob id. "ender_dragon" contains none of the ender
     * group's keywords, so it reaches Monster Fire through "dragon"; any unlisted mob gets NONE.
     */
    private static Ability resolveMob(String id) {
        if (contains(id, "enderman", "endermite", "chorus")) {
            return new Ability("ender_step", "Ender Step", Kind.TELEPORT);
        }
        if (contains(id, "blaze")) {
            return new Ability("blaze_fire", "Blaze Fire", Kind.FIREBALL);
        }
        if (contains(id, "ghast", "wither", "dragon")) {
            return new Ability("monster_fire", "Monster Fire",
                    Kind.EXPLOSIVE);
        }
        if (contains(id, "creeper")) {
            return new Ability("creeper_burst", "Creeper Burst",
                    Kind.EXPLOSIVE);
        }
        if (contains(id, "warden", "guardian")) {
            return new Ability("sonic_beam", "Sonic Beam", Kind.BEAM);
        }
        if (contains(id, "shulker")) {
            return new Ability("shulker_lift", "Shulker Lift",
                    Kind.LEVITATE);
        }
        if (contains(id, "witch", "poison", "spider")) {
            return new Ability("venom", "Venom Hex", Kind.POISON);
        }
        if (contains(id, "slime", "magma_cube", "breeze", "vex")) {
            return new Ability("burst_leap", "Burst Leap", Kind.LEAP);
        }
        return new Ability("none", "No Ability", Kind.NONE);
    }

    /**
     * Dispatches on kind and returns whether the effect happened. Levitate and poison deal 35% of
     * the damage, and only if that hit lands do they apply their effect, lasting 80 or 100 ticks
     * at amplifier 1.
     */
    private static boolean execute(
            ServerPlayer player,
            Ability ability,
            float damage) {
        return switch (ability.kind()) {
            case TELEPORT -> teleport(player);
            case FIREBALL -> fireball(player);
            case EXPLOSIVE -> explosive(player, damage);
            case BEAM -> targetEffect(player, damage, null);
            case LEVITATE -> targetEffect(player, damage * 0.35F,
                    new MobEffectInstance(MobEffects.f_19620_, 80, 1));
            case POISON -> targetEffect(player, damage * 0.35F,
                    new MobEffectInstance(MobEffects.f_19614_, 100, 1));
            case RECOVERY -> recovery(player);
            case SHOCKWAVE -> shockwave(player, damage);
            case LEAP -> leap(player);
            case RAINBOW_FINAL_EXPLOSION -> rainbowFinalExplosion(player, damage);
            case NONE -> false;
        };
    }

    /**
     * Takes its damage, colours and radius from UltraFinalExplosionPolicy, using ordinaryDamage as
     * the input. Unlike explosive, this effect enables block destruction.
     */
    private static boolean rainbowFinalExplosion(
            ServerPlayer player,
            float ordinaryDamage) {
        final KiExplosionEntity explosion =
                new KiExplosionEntity(player.m_284548_(), player);
        explosion.setTechniqueId("noea_ultra_rainbow_final_explosion");
        explosion.setupKiExplosion(player,
                UltraFinalExplosionPolicy.damage(ordinaryDamage),
                UltraFinalExplosionPolicy.COLOR_RED,
                UltraFinalExplosionPolicy.COLOR_BLUE,
                UltraFinalExplosionPolicy.COLOR_GREEN, 0);
        // The entity counts as created only if the level returns this same instance when queried
        // with its id. Otherwise nothing further is configured, and use charges nothing.
        if (player.m_284548_().m_6815_(explosion.m_19879_()) != explosion) {
            deny(player,
                    "Ultra Rainbow Final Explosion failed safely: DMZ could not create the explosion entity.");
            return false;
        }
        explosion.setMaxRadius(UltraFinalExplosionPolicy.RADIUS);
        explosion.setBlockDestructionEnabled(true);
        explosion.fireHability(80);
        return true;
    }

    private static boolean teleport(ServerPlayer player) {
        // The travel distance is the configured range, capped at 24 blocks.
        final double range = Math.min(
                24.0,
                V090Config.FUSION_TECHNIQUE_RANGE.get());
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20154_().m_82541_();
        final HitResult hit = player.m_9236_().m_45547_(new ClipContext(
                eye, eye.m_82549_(look.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss aims at the full-range point. A block hit pulls the target point 1.25 blocks back
        // along the look direction from the impact.
        final Vec3 far = hit.m_6662_() == HitResult.Type.MISS
                ? eye.m_82549_(look.m_82490_(range))
                : hit.m_82450_().m_82546_(look.m_82490_(1.25));
        final Vec3 origin = player.m_20182_();
        // Walk back from the farthest point toward the player until a free spot is found.
        for (int step = 0; step < 8; step++) {
            // Candidates run from the full offset, fraction 1.0, down to 0.125 in eighths; step 2,
            // for example, is 0.75 of the way. Each candidate must pass a level check on its block
            // position and a collision check of the player's box shifted by the same offset.
            final double fraction = 1.0 - step / 8.0;
            final Vec3 candidate = origin.m_82549_(far.m_82546_(origin)
                    .m_82490_(fraction));
            if (player.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(candidate))
                    && player.m_9236_().m_45756_(player,
                    player.m_20191_().m_82383_(candidate.m_82546_(origin)))) {
                player.m_284548_().m_8767_(ParticleTypes.f_123760_,
                        player.m_20185_(), player.m_20186_() + 1.0,
                        player.m_20189_(), 24, 0.35, 0.6, 0.35, 0.2);
                player.m_6021_(candidate.f_82479_, candidate.f_82480_,
                        candidate.f_82481_);
                player.m_284548_().m_8767_(ParticleTypes.f_123760_,
                        candidate.f_82479_, candidate.f_82480_ + 1.0,
                        candidate.f_82481_, 24, 0.35, 0.6, 0.35, 0.2);
                player.m_9236_().m_5594_(null, player.m_20183_(),
                        SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.0F);
                return true;
            }
        }
        deny(player, "Ender Step failed safely: no collision-free destination was found in range.");
        return false;
    }

    /**
     * The small fireball is aimed along the look vector and starts offset horizontally by that
     * vector from the player. If the level does not accept it, the attempt counts as a failure.
     */
    private static boolean fireball(ServerPlayer player) {
        final Vec3 look = player.m_20154_().m_82541_();
        final SmallFireball ball = new SmallFireball(player.m_284548_(), player,
                look.f_82479_, look.f_82480_, look.f_82481_);
        ball.m_6034_(player.m_20185_() + look.f_82479_,
                player.m_20188_() - 0.1,
                player.m_20189_() + look.f_82481_);
        if (!player.m_284548_().m_7967_(ball)) {
            deny(player, "Blaze Fire failed safely: the projectile could not be created.");
            return false;
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 0.9F);
        return true;
    }

    /**
     * Always succeeds. With no aimed target, the blast centres 8 blocks ahead of the eye. The
     * explosion has power 2.25 and uses ExplosionInteraction.NONE, so blocks are not broken, and
     * an aimed target also takes 75% of the damage directly.
     */
    private static boolean explosive(ServerPlayer player, float damage) {
        final LivingEntity target = aimedTarget(player);
        final Vec3 center = target == null
                ? player.m_146892_().m_82549_(player.m_20154_()
                .m_82541_().m_82490_(8.0))
                : target.m_20191_().m_82399_();
        player.m_284548_().m_8767_(ParticleTypes.f_123813_, center.f_82479_,
                center.f_82480_, center.f_82481_, 4, 0.35, 0.35, 0.35, 0.0);
        player.m_284548_().m_254849_(player, center.f_82479_, center.f_82480_,
                center.f_82481_, 2.25F, Level.ExplosionInteraction.NONE);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269075_(player),
                    damage * 0.75F);
        }
        return true;
    }

    /**
     * Shared by beam, levitate and poison, where a null effect means damage only. If the target
     * refuses the damage, it returns false without a message, so the caller skips cost and
     * cooldown.
     */
    private static boolean targetEffect(
            ServerPlayer player,
            float damage,
            MobEffectInstance effect) {
        final LivingEntity target = aimedTarget(player);
        if (target == null) {
            deny(player, "Fusion Ability requires a visible hostile target inside "
                    + Math.round(V090Config.FUSION_TECHNIQUE_RANGE.get())
                    + " blocks.");
            return false;
        }
        if (!target.m_6469_(player.m_269291_().m_269075_(player), damage)) {
            return false;
        }
        if (effect != null) {
            target.m_147207_(effect, player);
        }
        final Vec3 start = player.m_146892_();
        final Vec3 delta = target.m_20191_().m_82399_().m_82546_(start);
        // Twelve particles mark the line from the eye to the target's centre at fractions 1/12
        // through 12/12, so the last one sits on the target.
        for (int i = 1; i <= 12; i++) {
            final Vec3 point = start.m_82549_(delta.m_82490_(i / 12.0));
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, point.f_82479_,
                    point.f_82480_, point.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
        return true;
    }

    /**
     * Returning false at full health leaves Ki and the cooldown unspent. Otherwise it heals 16% of
     * max health with a minimum of 1, so a max of 20 heals 3.2.
     */
    private static boolean recovery(ServerPlayer player) {
        if (player.m_21223_() >= player.m_21233_()) {
            deny(player, "Regeneration is ready, but health is already full.");
            return false;
        }
        player.m_5634_(Math.max(1.0F, player.m_21233_() * 0.16F));
        player.m_284548_().m_8767_(ParticleTypes.f_123748_, player.m_20185_(),
                player.m_20186_() + 1.0, player.m_20189_(), 18,
                0.45, 0.75, 0.45, 0.0);
        return true;
    }

    /**
     * Searches the player's box grown by 7 blocks on every side and hits up to
     * MAX_SHOCKWAVE_TARGETS legal hostiles for 55% of the damage each. Every target that was hurt
     * takes knockback 1.8 along the player-minus-target offset. It fails only when no target was
     * hurt.
     */
    private static boolean shockwave(ServerPlayer player, float damage) {
        final java.util.List<LivingEntity> targets = player.m_284548_()
                .m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(7.0),
                        target -> V090CombatRules.legalHostile(player, target));
        int hit = 0;
        for (LivingEntity target : targets) {
            if (hit >= MAX_SHOCKWAVE_TARGETS) {
                break;
            }
            if (target.m_6469_(player.m_269291_().m_269075_(player),
                    damage * 0.55F)) {
                target.m_147240_(1.8,
                        player.m_20185_() - target.m_20185_(),
                        player.m_20189_() - target.m_20189_());
                hit++;
            }
        }
        if (hit == 0) {
            deny(player, "Shockwave requires a hostile target within 7 blocks.");
            return false;
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(),
                player.m_20186_() + 0.8, player.m_20189_(), 28,
                2.0, 0.4, 2.0, 0.08);
        return true;
    }

    /**
     * Always succeeds. Horizontal velocity is 1.65 times the look components, and vertical speed
     * is at least 0.72: looking level gives 0 * 1.2 + 0.45 = 0.45, which is raised to 0.72.
     */
    private static boolean leap(ServerPlayer player) {
        final Vec3 look = player.m_20154_().m_82541_();
        player.m_20334_(look.f_82479_ * 1.65,
                Math.max(0.72, look.f_82480_ * 1.2 + 0.45),
                look.f_82481_ * 1.65);
        player.f_19864_ = true;
        player.m_284548_().m_8767_(ParticleTypes.f_123796_, player.m_20185_(),
                player.m_20186_(), player.m_20189_(), 18,
                0.45, 0.15, 0.45, 0.05);
        return true;
    }

    /**
     * The search box is the player's box stretched along the look direction by range and grown by
     * 3, and at most 128 candidates are examined. Each candidate must be within range, within
     * roughly 15 degrees of the look direction (cosine 0.965) and pass the line-of-sight check.
     */
    private static LivingEntity aimedTarget(ServerPlayer player) {
        final double range = V090Config.FUSION_TECHNIQUE_RANGE.get();
        final Vec3 eye = player.m_146892_();
        final Vec3 look = player.m_20154_().m_82541_();
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        int checked = 0;
        for (LivingEntity candidate : player.m_284548_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(3.0),
                target -> V090CombatRules.legalHostile(player, target))) {
            if (++checked > 128) {
                break;
            }
            final Vec3 delta = candidate.m_20191_().m_82399_().m_82546_(eye);
            final double distance = delta.m_82553_();
            if (distance <= 0.0 || distance > range
                    || look.m_82526_(delta.m_82490_(1.0 / distance)) < 0.965
                    || !player.m_142582_(candidate)) {
                continue;
            }
            // The lower score wins, and angular error is weighted by range times 8. With range 16,
            // a target 10 blocks away at cosine 0.99 scores 11.28 and beats one 8 blocks away at
            // cosine 0.97, which scores 11.84.
            final double score = distance + (1.0
                    - look.m_82526_(delta.m_82490_(1.0 / distance))) * range * 8.0;
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Needles are matched as substrings of the lowercased value, and a null value matches nothing.
     */
    private static boolean contains(String value, String... needles) {
        final String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (normalized.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops everything up to the first colon, turns underscores and hyphens into spaces, and
     * capitalises the first letter, so "dmz:master_roshi" becomes "Master roshi". Blank input or
     * an empty result gives "Fusion".
     */
    private static String title(String id) {
        if (id == null || id.isBlank()) {
            return "Fusion";
        }
        final String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        final String clean = path.replace('_', ' ').replace('-', ' ').trim();
        return clean.isEmpty() ? "Fusion"
                : Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /**
     * The message is stored as fusionValidationError, then saved and synced before the red chat
     * line, so the latest rejection reason stays in V090Data.
     */
    private static void deny(ServerPlayer player, String message) {
        final V090Data data = V090Data.getOrMigrate(player);
        data.fusionValidationError = message;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        player.m_213846_(Component.m_237113_(message)
                .m_130940_(ChatFormatting.RED));
    }

    /**
     * NONE marks a resolved ability that cannot be used. use rejects it before any cost, and
     * execute returns false for it.
     */
    enum Kind { NONE, TELEPORT, FIREBALL, EXPLOSIVE, BEAM, LEVITATE, POISON, RECOVERY, SHOCKWAVE, LEAP, RAINBOW_FINAL_EXPLOSION }
    /**
     * id is written to V090Data by configure and after a successful use, while name appears in
     * chat and rejection messages.
     */
    record Ability(String id, String name, Kind kind) {}

    private FusionAbilityService() {}
}
