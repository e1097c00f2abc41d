/*
 * Turns a boss-style entity into a companion that one player binds by offering a diamond. Once
 * bound, it follows, stays or roams near that player and targets whatever the player last hurt or
 * was hurt by. Owner and mode are kept both in fields and as prefixed strings in the set returned
 * by m_19880_, so parseOwnerTag and loadModeFromTags can rebuild them, and removeTagsWithPrefix
 * keeps a single string per prefix. The owner's persistent data holds one active UUID per waifuId,
 * and the tick logic calls m_146870_ on any copy whose UUID differs from it. Many engine calls go
 * through the reflective invoke helper, which tries two method names in turn and swallows most
 * failures.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.WaifuWishEvents;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Tameable waifu helper built on the boss entity base. Owner and mode are stored as entity tags.
 */
public final class WaifuCompanionEntity extends NoeaBossEntity {
    /**
     * Prefix of the tag that holds the owner's UUID as text; parseOwnerTag feeds whatever follows
     * it to UUID.fromString.
     */
    public static final String OWNER_PREFIX = "noeabosses.waifu_owner.";
    /**
     * Prefix of the tag that holds the mode as the lower-case enum name, e.g.
     * "noeabosses.waifu_mode.stay"; loadModeFromTags upper-cases the suffix before valueOf.
     */
    public static final String MODE_PREFIX = "noeabosses.waifu_mode.";

    /**
     * The declaration order FOLLOW, STAY, WANDER matches the cycle in cycleMode; label is the text
     * shown in chat messages.
     */
    public enum CompanionMode {
        FOLLOW("Follow"),
        STAY("Stay"),
        WANDER("Wander");

        private final String label;
        CompanionMode(String label) { this.label = label; }
        public String label() { return label; }
    }

    private static final int PINK = 0xFF72C8;
    private static final int WHITE = 0xFFF4FC;
    private static final int DARK = 0x8D2869;

    private final String waifuId;
    private final String displayName;
    /**
     * Cached owner id; it stays null until bindOwner runs, or until isOwnedBy or findOwner fill it
     * lazily from the owner tag.
     */
    private UUID ownerUuid;
    /**
     * Set from the owner's threat in the tick logic; while it is non-null, no follow or wander
     * movement is issued.
     */
    private LivingEntity currentThreat;
    private CompanionMode mode = CompanionMode.FOLLOW;
    /**
     * Counts ticks; the main logic runs on every fourth tick, scaleToOwner on every 20th and the
     * wander pick on every 40th.
     */
    private int helperTicks;

    /**
     * The starting 25,000,000 battle power and 1,000,000 ki blast damage are the same floors that
     * scaleToOwner clamps to later; waifuId also names the owner's active-UUID key.
     */
    public WaifuCompanionEntity(EntityType<? extends Monster> entityType, Level level, String waifuId, String displayName) {
        super(entityType, level);
        this.waifuId = waifuId;
        this.displayName = displayName;

        setAddonModelName("waifu_player");
        setAuraType("god");
        setAuraColor(PINK);
        setSkillColors(PINK, WHITE, DARK);
        setBattlePower(25_000_000);
        setAiTierById(2);
        setScaleVal(1.0F);
        setKiBlastDamage(1_000_000.0F);
        configureMobility(0.42D, 8.0D, 0.92D, 4.8F);
        setAllowedCombos(7, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC,
            DBSagasEntity.ComboType.AIR,
            DBSagasEntity.ComboType.RAPID_KICKS,
            DBSagasEntity.ComboType.METEOR_COMBINATION,
            DBSagasEntity.ComboType.KI_CHARGE_ATTACK});
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 8, 1.8F, PINK, WHITE, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 18, 2.4F, PINK, WHITE, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 28, 4.8F, PINK, WHITE, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 36, 3.2F, PINK, WHITE, DARK);
        setEvade(true, 4);
        setWildSense(true, 5);
        setZanzoken(true, 5);
        setTransformationDisabled(true);
    }

    public String getWaifuId() { return waifuId; }
    public String getWaifuDisplayName() { return displayName; }
    public CompanionMode getCompanionMode() { return mode; }

    /**
     * A null player does nothing. Otherwise it replaces the owner, registers the tame with
     * WaifuWishEvents, records this entity as the active one for its waifuId and resets the mode
     * to FOLLOW.
     */
    public void bindOwner(Player player) {
        if (player == null) {
            return;
        }
        // Clearing first keeps a single owner tag, since parseOwnerTag returns the first match it
        // finds.
        removeTagsWithPrefix(OWNER_PREFIX);
        ownerUuid = player.m_20148_();
        m_20049_(OWNER_PREFIX + ownerUuid.toString());
        WaifuWishEvents.registerTamedCompanion(player, waifuId);
        // The owner remains the same player, but each waifu keeps its own active UUID.
        player.getPersistentData().m_128362_(activeUuidKey(), m_20148_());
        setMode(CompanionMode.FOLLOW);
    }

    /**
     * Restores ownerUuid from the tags when needed; returns false for a null id or when no owner
     * is recorded.
     */
    public boolean isOwnedBy(UUID playerId) {
        if (ownerUuid == null) {
            ownerUuid = parseOwnerTag();
        }
        return playerId != null && playerId.equals(ownerUuid);
    }

    /** Moves this tame to the owner's current dimension and places it beside the owner. */
    public WaifuCompanionEntity recallTo(ServerPlayer owner, int index) {
        // Returns null when the caller isn't the owner, or when m_5489_ does not yield a
        // WaifuCompanionEntity; otherwise it returns the instance that ends up beside the owner,
        // which may differ from this.
        if (owner == null || !isOwnedBy(owner.m_20148_())) return null;
        WaifuCompanionEntity target = this;
        if (m_9236_() != owner.m_284548_()) {
            Entity moved = m_5489_(owner.m_284548_());
            if (!(moved instanceof WaifuCompanionEntity waifu)) return null;
            target = waifu;
        }
        target.setMode(CompanionMode.FOLLOW);
        // The index spreads several recalled companions along x: index 0 lands 1.5 blocks off on x
        // and z, index 2 lands 2.7 off on x.
        target.m_7678_(owner.m_20185_() + 1.5D + index * 0.6D,
            owner.m_20186_() + 0.25D,
            owner.m_20189_() + 1.5D,
            owner.m_146908_(), 0.0F);
        // Re-points the active key at the returned instance so the tick check does not treat it as
        // a stale copy.
        owner.getPersistentData().m_128362_(target.activeUuidKey(), target.m_20148_());
        return target;
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        Player existingOwner = findOwner();
        // Both checks are needed because findOwner also returns null when the owner is not among
        // the level's players; a non-null ownerUuid then still blocks re-taming.
        if (existingOwner == null && ownerUuid == null) {
            if (isDiamondInHand(player, hand)) {
                // The diamond is taken before binding, and a failure in consumeHeldItem is
                // swallowed, so binding goes ahead regardless.
                consumeHeldItem(player, hand);
                bindOwner(player);
                WaifuWishEvents.message(player, displayName + " has been tamed! She is now following you.");
                return InteractionResult.SUCCESS;
            }
            WaifuWishEvents.message(player, "Offer " + displayName + " a diamond to tame her.");
            return InteractionResult.SUCCESS;
        }

        if (!isOwnedBy(player.m_20148_())) {
            WaifuWishEvents.message(player, displayName + " is already bonded to another player.");
            return InteractionResult.SUCCESS;
        }

        if (isShiftDown(player)) {
            cycleMode();
            WaifuWishEvents.message(player, displayName + " mode: " + mode.label());
            return InteractionResult.SUCCESS;
        }

        WaifuWishEvents.message(player, displayName + " is in " + mode.label() + " mode. Shift + Right Click to change it.");
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        helperTicks++;
        if ((helperTicks & 3) != 0) {
            return;
        }

        loadModeFromTags();
        Player owner = findOwner();
        if (owner == null) {
            return;
        }
        String activeKey = activeUuidKey();
        // The first instance seen claims the key; any instance whose UUID differs from the stored
        // one calls m_146870_ and skips the rest of the tick, leaving one active copy per waifuId
        // per owner.
        if (!owner.getPersistentData().m_128403_(activeKey)) {
            owner.getPersistentData().m_128362_(activeKey, m_20148_());
        } else if (!m_20148_().equals(owner.getPersistentData().m_128342_(activeKey))) {
            m_146870_();
            return;
        }
        scaleToOwner(owner);

        LivingEntity ownerThreat = ownerThreat(owner);
        // A threat is adopted only if it passes m_6084_, isn't the owner and isn't another
        // companion; ownerThreat has already excluded players.
        if (ownerThreat != null && ownerThreat != owner
            && !(ownerThreat instanceof WaifuCompanionEntity)
            && ownerThreat.m_6084_()) {
            currentThreat = ownerThreat;
            m_6710_(ownerThreat);
        } else if (currentThreat != null && !currentThreat.m_6084_()) {
            currentThreat = null;
            m_6710_(null);
        }

        double offsetX = owner.m_20185_() - m_20185_();
        double offsetY = owner.m_20186_() - m_20186_();
        double offsetZ = owner.m_20189_() - m_20189_();
        double distSq = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
        double vertical = Math.abs(offsetY);

        if (currentThreat != null) {
            return;
        }

        if (mode == CompanionMode.STAY) {
            stopNavigation();
            return;
        }

        if (mode == CompanionMode.FOLLOW) {
            // Example: an owner 21 blocks away horizontally gives distSq 441 > 400, so the
            // companion is placed beside the owner. At 11 blocks (121) it walks at 1.55, at 5
            // blocks (25) it walks at 1.20, and at 4 blocks or less no move is issued.
            if (distSq > 400.0D || vertical > 12.0D) {
                m_6034_(owner.m_20185_() + 1.5D, owner.m_20186_() + 0.25D, owner.m_20189_() + 1.5D);
            } else if (distSq > 16.0D) {
                moveToward(owner, distSq > 100.0D ? 1.55D : 1.20D);
            }
            return;
        }

        // Wander mode: roam around the player.
        if (distSq > 576.0D || vertical > 16.0D) {
            m_6034_(owner.m_20185_() + 2.0D, owner.m_20186_() + 0.25D, owner.m_20189_() + 2.0D);
        } else if (distSq > 196.0D) {
            moveToward(owner, 1.20D);
        } else if (helperTicks % 40 == 0) {
            // Each offset is uniform in [-9, 9) blocks around the owner, taken at the owner's y.
            double dx = (Math.random() - 0.5D) * 18.0D;
            double dz = (Math.random() - 0.5D) * 18.0D;
            moveTo(owner.m_20185_() + dx, owner.m_20186_(), owner.m_20189_() + dz, 1.0D);
        }
    }

    @Override
    public boolean m_7307_(Entity entity) {
        if (entity == this || entity instanceof WaifuCompanionEntity) {
            return true;
        }
        if (entity instanceof Player player && isOwnedBy(player.m_20148_())) {
            return true;
        }
        return super.m_7307_(entity);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Steps FOLLOW to STAY to WANDER and back to FOLLOW; each step rewrites the mode tag through
     * setMode.
     */
    private void cycleMode() {
        if (mode == CompanionMode.FOLLOW) {
            setMode(CompanionMode.STAY);
        } else if (mode == CompanionMode.STAY) {
            setMode(CompanionMode.WANDER);
        } else {
            setMode(CompanionMode.FOLLOW);
        }
    }

    /**
     * Keeps the field and the tag in step: the old mode tag is removed and null becomes FOLLOW.
     * Entering STAY halts navigation at once instead of waiting for the next fourth tick.
     */
    private void setMode(CompanionMode newMode) {
        removeTagsWithPrefix(MODE_PREFIX);
        mode = newMode == null ? CompanionMode.FOLLOW : newMode;
        m_20049_(MODE_PREFIX + mode.name().toLowerCase());
        if (mode == CompanionMode.STAY) {
            stopNavigation();
        }
    }

    /**
     * Re-reads the mode every fourth tick, so a changed tag takes effect. The first mode tag in
     * iteration order wins, and an unknown suffix sets the field to FOLLOW but leaves the tag.
     * With no mode tag it writes a FOLLOW tag, and any other exception is swallowed.
     */
    private void loadModeFromTags() {
        try {
            Set<String> tags = m_19880_();
            if (tags == null) {
                return;
            }
            for (String tag : tags) {
                if (tag.startsWith(MODE_PREFIX)) {
                    String id = tag.substring(MODE_PREFIX.length()).toUpperCase();
                    try {
                        mode = CompanionMode.valueOf(id);
                        return;
                    } catch (Throwable ignored) {
                        mode = CompanionMode.FOLLOW;
                        return;
                    }
                }
            }
            setMode(CompanionMode.FOLLOW);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches are collected first and removed afterwards, so the set being iterated isn't modified
     * inside its own loop.
     */
    private void removeTagsWithPrefix(String prefix) {
        try {
            ArrayList<String> remove = new ArrayList<>();
            for (String tag : m_19880_()) {
                if (tag.startsWith(prefix)) {
                    remove.add(tag);
                }
            }
            for (String tag : remove) {
                m_20137_(tag);
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Searches only the players returned by the level's players or m_6907_ method, so an owner
     * elsewhere yields null, as does any reflection failure.
     */
    private Player findOwner() {
        if (ownerUuid == null) ownerUuid = parseOwnerTag();
        if (ownerUuid == null) return null;
        try {
            Object players = invoke(m_9236_(), "players", "m_6907_");
            if (players instanceof Collection<?> list) {
                for (Object object : list) {
                    if (object instanceof Player player && ownerUuid.equals(player.m_20148_())) return player;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A malformed suffix makes UUID.fromString throw, and the method then returns null without
     * checking later tags.
     */
    private UUID parseOwnerTag() {
        try {
            for (String tag : m_19880_()) {
                if (tag.startsWith(OWNER_PREFIX)) return UUID.fromString(tag.substring(OWNER_PREFIX.length()));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A separate key per waifuId lets one player keep one active companion of each waifuId.
     */
    private String activeUuidKey() {
        return "NoeaWaifuActive." + waifuId;
    }

    /**
     * The result of getLastHurtByMob takes priority over that of getLastHurtMob. Each must be a
     * LivingEntity, not a Player, and must pass m_6084_; otherwise the method returns null.
     */
    private LivingEntity ownerThreat(Player owner) {
        Object result = invokeQuiet(owner, "getLastHurtByMob", "m_21232_");
        if (result instanceof LivingEntity living && !(living instanceof Player) && living.m_6084_()) {
            return living;
        }
        result = invokeQuiet(owner, "getLastHurtMob", "m_21214_");
        if (result instanceof LivingEntity living && !(living instanceof Player) && living.m_6084_()) {
            return living;
        }
        return null;
    }

    /**
     * Battle power becomes 1.25 times the owner's exact value, with a floor of 25,000,000 and a
     * cap of Integer.MAX_VALUE before the int cast: 40,000,000 gives 50,000,000, while 10,000,000
     * gives the floor. Ki blast damage is 1.15 times the owner's, clamped to [1,000,000,
     * 250,000,000]. With no stats present, nothing changes.
     */
    private void scaleToOwner(Player owner) {
        if (helperTicks % 20 != 0) {
            return;
        }
        try {
            var capability = StatsCapability.INSTANCE;
            var optional = StatsProvider.get(capability, owner);
            StatsData stats = optional.orElse(null);
            if (stats == null) {
                return;
            }
            double boss = Math.max(25_000_000D, stats.getBattlePowerExact() * 1.25D);
            setBattlePower(boss >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) boss);
            setKiBlastDamage((float) Math.min(250_000_000D, Math.max(1_000_000D, stats.getKiDamage() * 1.15D)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A non-Boolean result or a failed call counts as false.
     */
    private static boolean isShiftDown(Player player) {
        Object result = invokeQuiet(player, "isShiftKeyDown", "m_6144_");
        return result instanceof Boolean bool && bool;
    }

    /**
     * Compares the text of the held item's registry key with "minecraft:diamond"; a missing key or
     * any exception gives false.
     */
    private static boolean isDiamondInHand(Player player, InteractionHand hand) {
        try {
            Object stack = invoke(player, "getItemInHand", "m_21120_", hand);
            Object item = invoke(stack, "getItem", "m_41720_");
            if (!(item instanceof Item)) {
                return false;
            }
            ResourceLocation id = ForgeRegistries.ITEMS.getKey((Item) item);
            return id != null && "minecraft:diamond".equals(id.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shrinks the held stack by one; errors are swallowed.
     */
    private static void consumeHeldItem(Player player, InteractionHand hand) {
        try {
            Object stack = invoke(player, "getItemInHand", "m_21120_", hand);
            invoke(stack, "shrink", "m_41774_", 1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calls the first public navigation method that takes an Entity subtype and a double.
     * Class.getMethods returns methods in no specified order, so if several overloads match, which
     * one runs is not fixed.
     */
    private void moveToward(Entity target, double speed) {
        try {
            Object navigation = invoke(this, "getNavigation", "m_21573_");
            if (navigation == null) return;
            for (Method method : navigation.getClass().getMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 2 && Entity.class.isAssignableFrom(p[0]) && p[1] == double.class) {
                    method.invoke(navigation, target, speed);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the same lookup as moveToward, but matches four double parameters: x, y, z and speed.
     */
    private void moveTo(double x, double y, double z, double speed) {
        try {
            Object navigation = invoke(this, "getNavigation", "m_21573_");
            if (navigation == null) return;
            for (Method method : navigation.getClass().getMethods()) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 4 && p[0] == double.class && p[1] == double.class && p[2] == double.class && p[3] == double.class) {
                    method.invoke(navigation, x, y, z, speed);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * STAY relies on this both on entry through setMode and on every fourth tick.
     */
    private void stopNavigation() {
        try {
            Object navigation = invoke(this, "getNavigation", "m_21573_");
            if (navigation == null) return;
            invoke(navigation, "stop", "m_26573_");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Turns any exception from invoke into null, so callers only need to check the result's type.
     */
    private static Object invokeQuiet(Object target, String mojName, String srgName) {
        try {
            return invoke(target, mojName, srgName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries each public method named mojName, then srgName, whose parameter count equals
     * args.length. An IllegalArgumentException from mismatched argument types moves on to the next
     * candidate, while other errors propagate. A null target or no match returns null, which looks
     * the same as a null result.
     */
    private static Object invoke(Object target, String mojName, String srgName, Object... args) throws Exception {
        if (target == null) return null;
        Class<?> clazz = target.getClass();
        for (String name : new String[]{mojName, srgName}) {
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        return method.invoke(target, args);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return null;
    }


    @Override
    public void m_6710_(LivingEntity target) {
        // Companions may react to non-player attackers, but should never seek out or target the player themselves.
        if (target instanceof Player) {
            // A player target clears any previous target rather than leaving it in place.
            super.m_6710_(null);
            return;
        }
        super.m_6710_(target);
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Never attacks players.
        if (target instanceof Player) {
            return false;
        }
        return super.m_7327_(target);
    }

}
