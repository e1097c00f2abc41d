/*
 * Keeps the local player's DragonMineZ appearance and race in memory and in an NBT file under the
 * config directory, then applies them to the player entity in Essential's title-screen preview.
 * The client tick handler drives both halves: in a world it saves every 100 ticks, and on the
 * title screen it reaches Essential's preview widget by reflection. applyToPreview also records
 * the preview entity and its stats in thread-locals, so activePreviewStats can return those stats
 * while that entity renders, until finishPreview clears them. Disk and reflection failures are
 * swallowed.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Caches the player's DragonMineZ appearance on disk and copies it onto Essential's
 * title-screen player preview.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class EssentialHairCompatibility {
    /**
     * One fixed file in the Forge config directory, so a saved look is available on the next
     * launch before any world is joined.
     */
    private static final Path CACHE = FMLPaths.CONFIGDIR.get()
            .resolve("noeabosses-last-menu-appearance.nbt");
    /**
     * In-memory copy; once it is non-null, loadCache no longer reads the file.
     */
    private static CompoundTag cachedAppearance;
    private static String cachedRace = "";
    /**
     * Tick counter for the in-world save; it resets to 0 each time a save runs.
     */
    private static int saveCooldown;
    /**
     * Set when Essential's preview class or field is missing, which stops every later reflection
     * attempt.
     */
    private static boolean reflectionUnavailable;
    /**
     * Per-thread, so the preview marking is seen only on the thread that called applyToPreview.
     */
    private static final ThreadLocal<Player> ACTIVE_PREVIEW = new ThreadLocal<>();
    private static final ThreadLocal<StatsData> ACTIVE_PREVIEW_STATS = new ThreadLocal<>();

    private EssentialHairCompatibility() {}

    /**
     * In a world, saves the player's appearance every 100 ticks; on the title screen with
     * Essential loaded, applies the saved appearance to Essential's preview entity.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each client tick counts once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // When both fields are set, the handler saves on schedule and returns early, so preview
        // work never runs in that state.
        if (minecraft.f_91074_ != null && minecraft.f_91073_ != null) {
            if (++saveCooldown >= 100) {
                saveCooldown = 0;
                remember(minecraft.f_91074_);
            }
            return;
        }

        // The flag is checked first, so after reflection has failed neither the mod lookup nor the
        // restore runs again.
        if (minecraft.f_91080_ instanceof TitleScreen && !reflectionUnavailable
                && ModList.get().isLoaded("essential")) restoreOntoEssentialPreview();
    }

    private static void remember(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats or a character, the previous cache and file stay as they were.
        if (data == null || data.getCharacter() == null) return;
        CompoundTag appearance = new CompoundTag();
        // The render flag, hair id and four hair slots are stored next to the saveAppearance
        // output because applyToPreview restores each of them separately.
        data.getCharacter().saveAppearance(appearance);
        appearance.m_128379_("RenderHairBase", data.getCharacter().isRenderHairBase());
        appearance.m_128405_("HairId", data.getCharacter().getHairId());
        appearance.m_128365_("HairBase", data.getCharacter().getHairBase().save());
        appearance.m_128365_("HairSSJ", data.getCharacter().getHairSSJ().save());
        appearance.m_128365_("HairSSJ2", data.getCharacter().getHairSSJ2().save());
        appearance.m_128365_("HairSSJ3", data.getCharacter().getHairSSJ3().save());
        cachedAppearance = appearance;
        // A null race is stored as an empty string, which applyToPreview treats as leaving the
        // race alone.
        cachedRace = data.getCharacter().getRace() == null ? "" : data.getCharacter().getRace();

        CompoundTag disk = new CompoundTag();
        disk.m_128365_("Appearance", appearance);
        disk.m_128359_("Race", cachedRace);
        // Write errors are ignored; the in-memory cache was already updated, so the preview still
        // works this session.
        try {
            Files.createDirectories(CACHE.getParent());
            try (OutputStream output = Files.newOutputStream(CACHE)) { NbtIo.m_128947_(disk, output); }
        } catch (Exception ignored) {}
    }

    private static void restoreOntoEssentialPreview() {
        // Loading the file first lets the preview be filled on a fresh launch before any in-world
        // save.
        loadCache();
        if (cachedAppearance == null) return;
        try {
            Class<?> uiPlayerClass = Class.forName("gg.essential.gui.common.UI3DPlayer");
            // Reads the static field "current" and calls getPlayer on its value; a missing class
            // or field disables reflection, while any other failure is ignored and retried next
            // tick.
            Field currentField = uiPlayerClass.getDeclaredField("current");
            currentField.setAccessible(true);
            Object widget = currentField.get(null);
            if (widget == null) return;
            Method getPlayer = uiPlayerClass.getMethod("getPlayer");
            Object rendered = getPlayer.invoke(widget);
            // A null widget or a non-Player result is skipped quietly.
            if (rendered instanceof Player preview) applyToPreview(preview);
        } catch (ClassNotFoundException | NoSuchFieldException missingEssential) {
            reflectionUnavailable = true;
        } catch (Throwable ignored) { /* Essential's private menu internals may change. */ }
    }

    /** Apply the cached DragonMineZ appearance directly to an Essential preview entity. */
    public static void applyToPreview(Player preview) {
        loadCache();
        if (cachedAppearance == null || preview == null) return;

        // Without a stats capability, a fresh StatsData is built for the preview so the cached
        // look still has a target.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, preview).orElse(null);
        if (data == null) data = new StatsData(preview);
        if (data == null || data.getCharacter() == null) return;

        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // A blank cached race keeps whatever race the preview data already has.
        if (!cachedRace.isBlank()) character.setRace(cachedRace);
        character.loadAppearance(cachedAppearance.m_6426_());
        character.setRenderHairBase(cachedAppearance.m_128471_("RenderHairBase"));
        character.setHairId(cachedAppearance.m_128451_("HairId"));
        // Each hair slot comes from loadHair, so a slot missing from the cache becomes a default
        // CustomHair.
        character.setHairBase(loadHair("HairBase"));
        character.setHairSSJ(loadHair("HairSSJ"));
        character.setHairSSJ2(loadHair("HairSSJ2"));
        character.setHairSSJ3(loadHair("HairSSJ3"));
        data.getStatus().setHasCreatedCharacter(true);

        // Both thread-locals are set together, after the data is filled in, so activePreviewStats
        // sees a matching pair.
        ACTIVE_PREVIEW.set(preview);
        ACTIVE_PREVIEW_STATS.set(data);
    }

    /**
     * The stored stats are returned only for the identical preview entity on the current thread;
     * any other entity, or null, gets null.
     */
    public static StatsData activePreviewStats(Entity entity) {
        return entity != null && entity == ACTIVE_PREVIEW.get() ? ACTIVE_PREVIEW_STATS.get() : null;
    }

    /**
     * Clears both thread-locals; until this runs, the same entity keeps resolving to the stored
     * stats on this thread.
     */
    public static void finishPreview() {
        ACTIVE_PREVIEW.remove();
        ACTIVE_PREVIEW_STATS.remove();
    }

    private static CustomHair loadHair(String key) {
        CustomHair hair = new CustomHair();
        if (cachedAppearance != null && cachedAppearance.m_128441_(key))
            hair.load(cachedAppearance.m_128469_(key));
        return hair;
    }

    private static void loadCache() {
        // Reads only when nothing is cached and the file exists; after a read error
        // cachedAppearance stays null, so the next call tries again.
        if (cachedAppearance != null || !Files.isRegularFile(CACHE)) return;
        try (InputStream input = Files.newInputStream(CACHE)) {
            CompoundTag disk = NbtIo.m_128939_(input);
            // A file without an "Appearance" entry is ignored, and the race is left untouched too.
            if (disk != null && disk.m_128441_("Appearance")) {
                cachedAppearance = disk.m_128469_("Appearance");
                cachedRace = disk.m_128461_("Race");
            }
        } catch (Exception ignored) {}
    }

}
