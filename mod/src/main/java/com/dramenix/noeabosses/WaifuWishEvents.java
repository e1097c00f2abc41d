/*
 * Server-side Forge event handlers that turn right-clicks with the mod's wish items into effects:
 * spawning a random companion, rewriting Dragon Mine Z stats for the Gamma, Majin Android and Cell
 * Max progressions, granting bio-data, or opening a customizer. Each use goes through
 * handleHeldItem, which debounces with claimUse, consumes one item and sets a cooldown only when
 * the action reports success, and turns any thrown error into a chat message. Bonded companions
 * are stored as player tags under PLAYER_WAIFU_PREFIX, which the tick handler and
 * WaifuRecallService both read. Stat changes finish with sync so the client sees them.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class WaifuWishEvents {
    /**
     * Each bonded companion ID is kept as a player tag made of this prefix plus the ID;
     * WaifuRecallService strips the prefix to find the ID again.
     */
    public static final String PLAYER_WAIFU_PREFIX = "noeabosses.waifu.";
    /**
     * Persistent-data flag that stops the Cry for Help item from being handed out more than once
     * per player.
     */
    private static final String CRY_ITEM_GRANTED = "NoeaCryForHelpGranted";
    /**
     * Minimum gap in milliseconds between two accepted uses by the same player.
     */
    private static final long USE_GUARD_MS = 350L;
    /**
     * Time of each player's last use attempt, keyed by UUID; a concurrent map is used because the
     * handlers can reach it from separate event calls.
     */
    private static final ConcurrentHashMap<UUID, Long> LAST_USE = new ConcurrentHashMap<>();
    /**
     * Persistent-data flag that records a Cell Max unlock so repairCellMaxUnlock can apply it
     * again later.
     */
    public static final String CELL_MAX_UNLOCKED = "DragonBlockNoeaCellMaxUnlocked";
    private static final String[] GAMMA_COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    private WaifuWishEvents() {
    }

    /**
     * Runs only on the server, in the END phase, once every 40 ticks, and stops for good once the
     * grant flag is set. Players with at least one bonded tag get a Cry for Help item if they lack
     * one. The flag is set even when they already had one, so later checks end early.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || event.player.f_19797_ % 40 != 0
                || !(event.player instanceof ServerPlayer player)
                || player.getPersistentData().m_128471_(CRY_ITEM_GRANTED)) {
            return;
        }
        boolean hasBondedCompanion = player.m_19880_().stream()
                .anyMatch(tag -> tag.startsWith(PLAYER_WAIFU_PREFIX));
        if (!hasBondedCompanion) {
            return;
        }
        if (!player.m_150109_().m_36063_(new ItemStack(WaifuItems.CRY_FOR_HELP.get()))) {
            giveRegistryItem(player, WaifuItems.CRY_FOR_HELP.get(), 1);
        }
        player.getPersistentData().m_128379_(CRY_ITEM_GRANTED, true);
    }
    /**
     * The cancellation result is SUCCESS only when handleHeldItem claims the stack, which keeps
     * the normal item use from running as well.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack stack = event.getItemStack();
            if (handleHeldItem(player, stack)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                    }
                }
            }
    /**
     * Uses the same handling as right-clicking in the air, so a wish item works whether or not the
     * player aims at a block.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemStack stack = event.getItemStack();
            if (handleHeldItem(player, stack)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                    }
                }
            }
    /**
     * Right-clicking any companion with a Creeper Head removes that companion. The event is
     * cancelled, which is why the head is not used up.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof WaifuCompanionEntity companion) {
            ItemStack stack = event.getItemStack();
            Item creeperHead = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_("minecraft:creeper_head"));
                    if (creeperHead != null && stack != null && stack.m_41720_() == creeperHead) {
                        String waifuName = companion.getWaifuDisplayName();
                        companion.m_146870_();
                        message(player, waifuName + " ran away! Your Creeper Head was not consumed.");
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                    }
                }
            }
    /**
     * Public entry point for callers that already have a stack in hand. The debounce, consume and
     * cooldown rules are the same as for a click.
     */
    public static boolean handleDirectUse(ServerPlayer player, ItemStack stack) {
        return handleHeldItem(player, stack);
    }
    /**
     * Returns true whenever the stack is one of the handled items, even if the action failed or
     * was debounced, so the caller cancels the event. The stack shrinks by one and a 12-tick
     * cooldown starts only when the action returns true. A failed wish is therefore kept.
     */
    private static boolean handleHeldItem(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) {
            return false;
        }
        Item item = stack.m_41720_();
        try {
            if (item == WaifuItems.WAIFU_WISH.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                if (grantRandom(player)) {
                    stack.m_41774_(1);
                    player.m_36335_().m_41524_(item, 12);
                }
                return true;
            }
            if (item == WaifuItems.GAMMA_COMPLETION_WISH.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                if (completeGamma(player)) {
                    stack.m_41774_(1);
                    player.m_36335_().m_41524_(item, 12);
                }
                return true;
            }
            if (item == WaifuItems.MAJIN_ANDROID_WISH.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                if (completeMajinAndroid(player)) {
                    stack.m_41774_(1);
                    player.m_36335_().m_41524_(item, 12);
                }
                return true;
            }
            if (item == WaifuItems.CELL_MAX_WISH.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                if (completeCellMax(player)) {
                    stack.m_41774_(1);
                    player.m_36335_().m_41524_(item, 12);
                }
                return true;
            }
            if (item == WaifuItems.FRIEZA_BIO_DATA_WISH.get() || item == WaifuItems.PICCOLO_BIO_DATA_WISH.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                boolean frieza = item == WaifuItems.FRIEZA_BIO_DATA_WISH.get();
                if (BioAndroidDataEvents.grant(player, frieza)) {
                    stack.m_41774_(1);
                    player.m_36335_().m_41524_(item, 12);
                }
                return true;
            }
            // Opening the customizer consumes nothing and always starts a shorter 6-tick cooldown,
            // whether or not anything changes.
            if (item == WaifuItems.GAMMA_CUSTOMIZER.get()) {
                if (!claimUse(player)) {
                    return true;
                }
                customizeGamma(player);
                player.m_36335_().m_41524_(item, 6);
                return true;
            }
            return false;
        } catch (Throwable t) {
            fail(player, t);
            return true;
        }
    }
    // Debounces uses so that one click firing several interact events only acts once
    private static boolean claimUse(ServerPlayer player) {
        long now = System.currentTimeMillis();
        // The new time is stored even when the use is rejected. Clicks at 1000, 1300 and 1600 ms
        // are each within 350 ms of the one before, so the last two are both rejected and the
        // window keeps moving.
        Long previous = LAST_USE.put(player.m_20148_(), now);
        return previous == null || now - previous >= USE_GUARD_MS;
    }
    /**
     * Picks one registered companion type at random and spawns it 2 blocks from the player on X
     * and Z, unbonded. It gives 5 diamonds as the taming currency. Returns false, after a chat
     * message, if anything throws, so the wish is not consumed.
     */
    public static boolean grantRandom(ServerPlayer player) {
        if (player == null || WaifuEntities.ALL == null || WaifuEntities.ALL.isEmpty()) {
            return false;
        }
        try {
            List<RegistryObject<EntityType<WaifuCompanionEntity>>> entries = WaifuEntities.ALL;
                    RegistryObject<EntityType<WaifuCompanionEntity>> registry = entries.get(
                    ThreadLocalRandom.current().nextInt(entries.size()));
                    EntityType<WaifuCompanionEntity> type = registry.get();
                    Level level = player.m_9236_();
                    // A factory result that is not a companion is turned into an exception here,
                    // so the shared catch reports it as a failure instead of spawning the wrong
                    // entity.
                    Entity created = type.m_20615_(level);
                    if (!(created instanceof WaifuCompanionEntity companion)) {
                throw new IllegalStateException("entity factory did not create a waifu companion");
                    }
                    companion.m_6034_(player.m_20185_() + 2.0D, player.m_20186_() + 0.25D, player.m_20189_() + 2.0D);
                    if (!level.m_7967_(companion)) {
                throw new IllegalStateException("world rejected waifu entity");
                    }
                    // The custom name is set only after the level accepts the entity, and the
                    // diamonds are given only after that, so a rejected spawn gives out nothing.
                    companion.m_6593_(Component.m_237113_(companion.getWaifuDisplayName()));
                    giveItem(player, "minecraft:diamond", 5);
                    message(player, companion.getWaifuDisplayName() + " answered the wish, but she is not bonded yet.");
                    message(player, "You received 5 Diamonds. Give her one to tame her, or a Creeper Head to make her run away.");
                    return true;
                } catch (Throwable t) {
            fail(player, t);
                    return false;
                }
            }
    /**
     * Allowed for a Human who is android-upgraded with androidforms at level 2 or more, or for a
     * Bio-Android with superforms at level 4 or more. Any other case sends the same message and
     * returns false. On success it puts androidforms at level 5 with the gamma form active and
     * saves GammaData with the origin. It then gives the customizer and syncs.
     */
    private static boolean completeGamma(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return false;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        Skills skills = stats.getSkills();
        if (character == null || skills == null) {
            message(player, "Reach Fused Android as a Human, or maximum Bio-Android evolution, before completing the Gamma Protocol.");
        return false;
            }
        boolean bioAndroid;
        if ("human".equalsIgnoreCase(character.getRace())) {
            bioAndroid = false;
                if (!stats.getStatus().isAndroidUpgraded() || skills.getSkillLevel("androidforms") < 2) {
            message(player, "Reach Fused Android as a Human, or maximum Bio-Android evolution, before completing the Gamma Protocol.");
                    return false;
                }
            } else if ("bioandroid".equalsIgnoreCase(character.getRace())) {
            bioAndroid = true;
                if (skills.getSkillLevel("superforms") < 4) {
            message(player, "Reach Fused Android as a Human, or maximum Bio-Android evolution, before completing the Gamma Protocol.");
                    return false;
                }
            } else {
            message(player, "Reach Fused Android as a Human, or maximum Bio-Android evolution, before completing the Gamma Protocol.");
                return false;
            }
        // The level is set to 0 before the lookup, so the skill is fetched through the same call
        // that later raises it. The max level is raised to 5 before the level is set to 5.
        skills.setSkillLevel("androidforms", 0);
        Skill androidForms = skills.getSkill("androidforms");
        if (androidForms != null) {
            androidForms.setMaxLevel(5);
            }
        skills.setSkillLevel("androidforms", 5);
        character.clearPreviousFormRecord();
        character.clearActiveForm();
        character.setSelectedFormGroup("androidforms");
        character.setSelectedForm("gamma");
        character.setActiveForm("androidforms", "gamma");
        if (bioAndroid) {
            stats.getStatus().setTailVisible(true);
            }
        GammaData gamma = GammaData.getOrMigrate(player);
        gamma.gammaUnlocked = true;
        // The origin is saved as 0 for Human and 1 for Bio-Android, taken from the race branch
        // above.
        gamma.gammaOrigin = bioAndroid ? 1 : 0;
        GammaData.save(player, gamma);
        GammaNetwork.sync(player, gamma, false);
        // The customizer is given only on success, so the player can use GAMMA_CUSTOMIZER after
        // completing Gamma.
        giveRegistryItem(player, WaifuItems.GAMMA_CUSTOMIZER.get(), 1);
        sync(player);
        message(player, "Gamma Protocol complete. Your original Human or Bio-Android origin has been preserved.");
                return true;
    }

    private static void customizeGamma(ServerPlayer player) {
        GammaCustomization.open(player);
    }
    /**
     * Requires a Human, matched by race name or race ID, with androidforms at level 2 or more, and
     * no earlier Majin Android unlock in V090Data. Every early return gives a chat reason and
     * false, so nothing is consumed.
     */
    private static boolean completeMajinAndroid(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            message(player, "Majin Buu's DNA could not read your Dragon Mine Z character. Nothing was consumed.");
        return false;
            }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        String race = character.getRaceName();
        if (!"human".equalsIgnoreCase(race) && !"human".equalsIgnoreCase(character.getRace())) {
            message(player, "Only a Human who became an Android can integrate Majin Buu's DNA.");
        return false;
            }
        if (stats.getSkills().getSkillLevel("androidforms") < 2) {
            message(player, "Reach Fused Android before wishing for Majin Buu's DNA.");
            return false;
        }
        // Returning false when the unlock is already present is what stops a second wish from
        // being spent.
        V090Data data = V090Data.getOrMigrate(player);
        if (data.majinAndroidUnlocked) {
            message(player, "Your Android body already contains Majin Buu's DNA. The wish was not consumed.");
        return false;
            }
        stats.getSkills().setSkillLevel("majinandroidforms", 0);
        Skill skill = stats.getSkills().getSkill("majinandroidforms");
        if (skill == null) {
            message(player, "The Majin Android form configuration is unavailable. Nothing was consumed.");
        return false;
            }
        skill.setMaxLevel(Math.max(0, skill.getMaxLevel()));
        character.clearActiveForm();
        character.setSelectedFormGroup("majinandroidforms");
        character.setSelectedForm("majinandroid");
        character.setActiveForm("majinandroidforms", "majinandroid");
        stats.getStatus().setTailVisible(true);
        data.majinAndroidUnlocked = true;
        data.majinAndroidBerserk = false;
        data.majinAndroidBerserkEnd = 0L;
        // The first instability check is set 12000 ms, or 12 seconds, after the unlock. The
        // berserk state starts cleared.
        data.majinAndroidNextInstability = System.currentTimeMillis() + 12000L;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        sync(player);
        message(player, "Majin Buu's DNA merged with your Android body. Majin Android awakened.");
        return true;
            }
    /**
     * For Bio-Android characters only. It refuses when Cell Max is already unlocked. After
     * applying the unlock it checks again through TransformationsHelper, and it sets the flag and
     * selects the corruptedgiant form only if that check passes.
     */
    private static boolean completeCellMax(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            message(player, "Cell Max completion could not read your Dragon Mine Z character. Nothing was consumed.");
            return false;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        if (!"bioandroid".equalsIgnoreCase(character.getRace())) {
            message(player, "Only a Bio-Android / Cell character can use the Cell Max Completion Wish.");
            return false;
        }
        Skills skills = stats.getSkills();
        // If superforms is missing, the lookup is repeated after its level is set to 0. The wish
        // is refused if it is still missing.
        Skill superForms = skills.getSkill("superforms");
        if (superForms == null) {
            skills.setSkillLevel("superforms", 0);
            superForms = skills.getSkill("superforms");
        }
        if (superForms == null) {
            message(player, "Your Bio-Evolution skill is unavailable. Nothing was consumed.");
            return false;
        }
        if (isCellMaxUnlocked(stats)) {
            message(player, "Cell Max is already unlocked. The wish was not consumed.");
            return false;
        }
        applyCellMaxUnlock(stats);
        // The success check reads the unlocked-forms list instead of trusting applyCellMaxUnlock,
        // because that method returns nothing and can stop early.
        if (!isCellMaxUnlocked(stats)) {
            message(player, "Dragon Mine Z did not accept the Cell Max unlock. Nothing was consumed; install the complete v1.5.10 config and try again.");
            return false;
        }
        player.getPersistentData().m_128379_(CELL_MAX_UNLOCKED, true);
        character.setSelectedFormGroup("bioevolution");
        character.setSelectedForm("corruptedgiant");
        sync(player);
        message(player, "Cell Max unlocked. Your race remains Bio-Android and the form is selected in Bio-Evolution.");
        return true;
    }

    /**
     * Public hook that applies the Cell Max skill changes again for a Bio-Android who shows any
     * sign of the unlock. The signs are the persistent flag, the bioevolution/corruptedgiant
     * selection, or the form already being in the unlocked list. The flag is stored and stats are
     * synced only when the unlock checks out afterwards.
     */
    public static void repairCellMaxUnlock(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null
                || !"bioandroid".equalsIgnoreCase(stats.getCharacter().getRace())) {
            return;
        }
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        boolean legacyWishSelection = "bioevolution".equalsIgnoreCase(character.getSelectedFormGroup())
                && "corruptedgiant".equalsIgnoreCase(character.getSelectedForm());
        if (!player.getPersistentData().m_128471_(CELL_MAX_UNLOCKED)
                && !legacyWishSelection && !isCellMaxUnlocked(stats)) {
            return;
        }
        applyCellMaxUnlock(stats);
        if (isCellMaxUnlocked(stats)) {
            player.getPersistentData().m_128379_(CELL_MAX_UNLOCKED, true);
            sync(player);
        }
    }

    /**
     * Raises superforms to a max of at least 5 and a level of 5. It sets the bioevolution
     * ultraperfect mastery to at least 35: a mastery of 20 becomes 35, while 50 stays 50. It does
     * nothing if the skill cannot be found or created.
     */
    private static void applyCellMaxUnlock(StatsData stats) {
        Skill superForms = stats.getSkills().getSkill("superforms");
        if (superForms == null) {
            stats.getSkills().setSkillLevel("superforms", 0);
            superForms = stats.getSkills().getSkill("superforms");
        }
        if (superForms == null) {
            return;
        }
        superForms.setMaxLevel(Math.max(5, superForms.getMaxLevel()));
        superForms.setLevel(5);
        double ultraMastery = stats.getCharacter().getFormMasteries().getMastery("bioevolution", "ultraperfect");
        stats.getCharacter().getFormMasteries().setMastery("bioevolution", "ultraperfect", Math.max(35D, ultraMastery), 100D);
    }

    /**
     * True when corruptedgiant, matched ignoring case, is among the unlocked bioevolution forms of
     * the bioandroid race.
     */
    private static boolean isCellMaxUnlocked(StatsData stats) {
        return TransformationsHelper.getUnlockedForms(stats, "bioandroid", "bioevolution").stream()
                .anyMatch(form -> "corruptedgiant".equalsIgnoreCase(form.getName()));
    }

        private static boolean isShiftDown(Player player) {
        // Looked up reflectively under both the mapped and the SRG name
        for (String methodName : new String[]{"isShiftKeyDown", "m_6144_"}) {
            try {
                Method method = player.getClass().getMethod(methodName);
                if (method.invoke(player) instanceof Boolean value) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
    private static String pretty(String name) {
        String[] parts = name.split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.toString();
    }
    private static void ensureTag(Player player, String prefix, String value) {
        if (findTagValue(player.m_19880_(), prefix, null) == null) {
            replaceTag(player, prefix, value);
        }
    }
    private static String findTagValue(Set<String> tags, String prefix, String fallback) {
        if (tags != null) {
            for (String tag : tags) {
                if (tag.startsWith(prefix)) {
                    return tag.substring(prefix.length());
                }
            }
        }
        return fallback;
    }
    /**
     * Keeps at most one tag with the given prefix. All existing matches are removed, then prefix
     * plus value is added. A null player is ignored.
     */
    public static void replaceTag(Player player, String prefix, String value) {
        if (player == null) {
            return;
        }
        // The loop runs over a copy because removing tags from the set being iterated would break
        // the iteration.
        for (String tag : new ArrayList<>(player.m_19880_())) {
            if (tag.startsWith(prefix)) {
                player.m_20137_(tag);
            }
        }
        player.m_20049_(prefix + value);
    }
    /**
     * Unknown item IDs are skipped without a message.
     */
    private static void giveItem(ServerPlayer player, String itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(itemId));
        if (item != null) {
            giveRegistryItem(player, item, count);
        }
    }
    /**
     * Whatever does not fit in the inventory is dropped at the player, so a full inventory never
     * loses the item.
     */
    private static void giveRegistryItem(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        boolean inserted = player.m_150109_().m_36054_(stack);
        // The stack is checked as well as the boolean because the insert can take part of it; only
        // the remainder is dropped.
        if (!inserted || !stack.m_41619_()) {
            ItemEntity dropped = player.m_36176_(stack, false);
            if (dropped != null) {
                dropped.m_32061_();
            }
        }
    }
    /**
     * Adds the bonded tag for the companion. On the first bond only, a server player without a Cry
     * for Help item gets one plus a message. The grant flag is set in every server case, so the
     * tick handler does not hand out a second button.
     */
    public static void registerTamedCompanion(Player player, String companionId) {
        if (player == null || companionId == null) {
            return;
        }
        boolean firstBond = !player.m_19880_().contains(PLAYER_WAIFU_PREFIX + companionId);
        player.m_20049_(PLAYER_WAIFU_PREFIX + companionId);
        if (firstBond && player instanceof ServerPlayer serverPlayer
                && !serverPlayer.m_150109_().m_36063_(new ItemStack(WaifuItems.CRY_FOR_HELP.get()))) {
            giveRegistryItem(serverPlayer, WaifuItems.CRY_FOR_HELP.get(), 1);
            message(serverPlayer, "You received a Cry for Help button. Use it whenever a bonded companion gets lost.");
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.getPersistentData().m_128379_(CRY_ITEM_GRANTED, true);
        }
    }
    /**
     * Null players or texts are ignored, and send errors are swallowed, so a message can never cut
     * short the caller's work.
     */
    public static void message(Player player, String text) {
        if (player == null || text == null) {
            return;
        }
        try {
            player.m_5661_(Component.m_237113_(text), false);
        } catch (Throwable ignored) {
        }
    }
    /**
     * Sends the full Dragon Mine Z stats packet so client views pick up skill and form changes.
     * Send errors are ignored.
     */
    public static void sync(ServerPlayer player) {
        try {
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        } catch (Throwable ignored) {
        }
    }
    /**
     * Builds the text from the error's class name plus its message when there is one. For example,
     * "IllegalStateException: world rejected waifu entity".
     */
    private static void fail(Player player, Throwable error) {
        String description = error == null ? "unknown error" : error.getClass().getSimpleName();
        if (error != null && error.getMessage() != null && !error.getMessage().isEmpty()) {
            description += ": " + error.getMessage();
        }
        message(player, "The Noea item could not complete its action (" + description + "). Nothing was consumed.");
    }
}
