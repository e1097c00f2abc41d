package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** Bridges Sparking's optional film systems through reflection. */
public final class SparkingCompatibility {

    /**
     * Class names are appended to this prefix; nested classes are named with '$', as in
     * StoryStatus$Status below.
     */
    private static final String STORY_PACKAGE = "com.yami.dmzsparking.story.";
    /**
     * Quest keys take the form saga, colon, chapter, for example "dmzsparking_s6_broly:3".
     */
    private static final String BROLY_SAGA = "dmzsparking_s6_broly";
    private static final String HERO_SAGA = "dmzsparking_s7_superhero";

    private SparkingCompatibility() {}

    /** The reflective bridges target Sparking 1.5.1 only. */
    public static boolean supportedVersion() {
        // Checked again on every call, with no caching. It is false when dmzsparking is not
        // loaded, and any version string other than exactly "1.5.1" also fails.
        return ModList.get().getModContainerById("dmzsparking")
                .map(mod -> "1.5.1".equals(mod.getModInfo().getVersion().toString()))
                .orElse(false);
    }

    /**
     * Accepts a known saga followed by exactly one chapter character from '1' to '5'. The saga ids
     * contain no colon, so indexOf finds the separator. "dmzsparking_s7_superhero:4" passes, while
     * ":12" fails the length test, and a bare "...:" gives chapterStart equal to the length, so
     * charAt is never reached.
     */
    public static boolean isFilmQuest(String quest) {
        if (quest == null
                || (!quest.startsWith(BROLY_SAGA + ":") && !quest.startsWith(HERO_SAGA + ":"))) {
            return false;
        }
        int chapterStart = quest.indexOf(':') + 1;
        return chapterStart == quest.length() - 1
                && quest.charAt(chapterStart) >= '1'
                && quest.charAt(chapterStart) <= '5';
    }

    /**
     * True for a film quest when Sparking's story, film and scene settings are all enabled.
     */
    public static boolean usesFilmParticipantPause(String quest) {
        // Cheap string and version checks run first, so non-film quests never touch reflection.
        if (!isFilmQuest(quest) || !supportedVersion()) return false;
        FilmControls controls = FilmControls.INSTANCE;
        if (controls == null) return false;
        try {
            // Each static setting must return Boolean.TRUE; a null or any other result counts as
            // off, and the chain stops at the first one that is not on.
            return Boolean.TRUE.equals(controls.story().invoke(null))
                    && Boolean.TRUE.equals(controls.films().invoke(null))
                    && Boolean.TRUE.equals(controls.scenes().invoke(null));
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn("Could not read Sparking's film settings", failure);
            return false;
        }
    }

    /**
     * Ready means ParticipantPause.of has no pause for the player and returns null. Unlike the
     * other entry points, it does not check the version itself; the callers in these files call
     * usesFilmParticipantPause first. A link or call failure gives false, which excludes the
     * player.
     */
    public static boolean filmParticipantReady(ServerPlayer player) {
        FilmOpening opening = FilmOpening.INSTANCE;
        if (opening == null) return false;
        try {
            return opening.participantPause().invoke(null, player) == null;
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn(
                    "Could not check Sparking's film participant for {}", player.m_6302_(), failure);
            return false;
        }
    }

    /**
     * Routes a film start to Sparking's opening first, then to its Whis lift; anything else
     * stays unhandled.
     */
    public static FilmStart handleFilmStart(ServerPlayer requester, String saga, String quest) {
        if (requester == null || !SparkingCompatibility.supportedVersion()) {
            return FilmStart.UNHANDLED;
        }
        if (!BROLY_SAGA.equals(saga) && !HERO_SAGA.equals(saga)) return FilmStart.UNHANDLED;

        FilmOpening opening = FilmOpening.INSTANCE;
        if (opening == null) return FilmStart.UNHANDLED;
        try {
            // Leaves the start to the normal flow when the requester is already paused, is not its
            // own controller (compared by identity), or already has a scene running under its id.
            if (opening.participantPause().invoke(null, requester) != null
                    || opening.controllerOf().invoke(null, requester) != requester
                    || Boolean.TRUE.equals(opening.sceneRunning().invoke(null, requester.m_20148_()))) {
                return FilmStart.UNHANDLED;
            }
            // An opening that fires on the press wins, and the Whis lift is not tried afterwards.
            if (Boolean.TRUE.equals(opening.arriveOnPress().invoke(null, requester, quest))) {
                return FilmStart.OPENING;
            }
            // Compares the requester's current dimension id as text.
            boolean atBrolyField = "dmzsparking:broly_field".equals(
                    requester.m_9236_().m_46472_().m_135782_().toString());
            // Broly chapters need a lift from anywhere except the Broly field, while Super Hero
            // needs one only for chapter 1 started on the field. For example,
            // "dmzsparking_s7_superhero:2" on the field gives needsLift false, so the start stays
            // UNHANDLED.
            boolean needsLift = BROLY_SAGA.equals(saga)
                    ? !atBrolyField
                    : atBrolyField && (HERO_SAGA + ":1").equals(quest);
            // The lift is ticked with a null status, and a non-null result is taken as the lift
            // having begun.
            if (needsLift && opening.whisLift().invoke(null, requester, quest, null) != null) {
                return FilmStart.TRAVEL;
            }
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn("Could not route Sparking's film start for {}", quest, failure);
        }
        return FilmStart.UNHANDLED;
    }

    // Moves a film quest enemy onto the spot of Sparking's waiting stand-in and removes the stand-in.
    public static void handOffFilmActor(ServerLevel level, LivingEntity enemy) {
        // Reads the quest key stored on the enemy; an enemy without a film key returns before any
        // reflection.
        CompoundTag data = enemy.getPersistentData();
        String quest = data.m_128461_("dmz_quest_key");
        if (!isFilmQuest(quest) || !supportedVersion()) return;
        UUID owner;
        // A malformed owner tag makes fromString throw, and the hand-off is skipped.
        try {
            owner = UUID.fromString(data.m_128461_("dmz_quest_owner"));
        } catch (IllegalArgumentException ignored) {
            return;
        }

        FilmActors actors = FilmActors.INSTANCE;
        if (actors == null) return;
        try {
            // Super Hero Gamma chapters build their key directly. Every other case asks
            // ClassicScenes.twin for a waiting figure that matches the owner, the type and the
            // enemy's position.
            String key = gammaStandInKey(quest, owner, enemy.m_6095_());
            if (key == null) {
                key = (String) actors.twin().invoke(
                        null, level, owner, enemy.m_6095_(), enemy.m_20182_());
            }
            // Only keys under this owner's "super.take." namespace are handed off, for example
            // "<owner>:super.take.foe_saga_super_gamma2"; anything else is left alone.
            if (key == null || !key.startsWith(owner + ":super.take.")) return;
            Entity standIn = (Entity) actors.figure().invoke(null, level, key);
            if (standIn == null || !standIn.m_6084_() || standIn == enemy
                    || standIn.m_6095_() != enemy.m_6095_()
                    || standIn.m_20280_(enemy) > 48.0 * 48.0) return;
            enemy.m_7678_(standIn.m_20185_(), standIn.m_20186_(), standIn.m_20189_(),
                    standIn.m_146908_(), 0.0F);
            // Removal goes by key, with the flag false, and only after the move.
            actors.remove().invoke(null, level, key, false);
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn("Could not hand off Sparking's waiting actor for {}", quest, failure);
        }
    }

    /**
     * Chapter 2 matches only saga_super_gamma2, and chapter 3 matches either Gamma. Other
     * chapters, other roles, or types outside the dmzsparking namespace give null, and the caller
     * then falls back to twin. For example, saga_super_gamma1 in chapter 2 returns null.
     */
    private static String gammaStandInKey(String quest, UUID owner, EntityType<?> type) {
        boolean bothGammas = (HERO_SAGA + ":3").equals(quest);
        if (!bothGammas && !(HERO_SAGA + ":2").equals(quest)) return null;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (id == null || !"dmzsparking".equals(id.m_135827_())) return null;
        String role = id.m_135815_();
        if (!"saga_super_gamma2".equals(role)
                && (!bothGammas || !"saga_super_gamma1".equals(role))) return null;

        // The stand-in key is built from the owner and the Gamma's entity role.
        return owner + ":super.take." + "foe_" + role;
    }

    /**
     * Result of handleFilmStart: UNHANDLED leaves the start to the caller, OPENING means
     * Sparking's opening took it, and TRAVEL means the Whis lift began.
     */
    public enum FilmStart {
        UNHANDLED, OPENING, TRAVEL
    }

    private record FilmOpening(Method participantPause, Method controllerOf, Method sceneRunning,
                               Method arriveOnPress, Method whisLift) {

        /**
         * Resolved when this record is first initialised. A failure stays null for the rest of the
         * run and is never retried.
         */
        private static final FilmOpening INSTANCE = resolve();

        private static FilmOpening resolve() {
            try {
                // These two are looked up as public methods; the SuperTakes and WhisLift ones go
                // through storyMethod, which also finds non-public declared methods.
                Method pause = Class.forName(STORY_PACKAGE + "ParticipantPause")
                        .getMethod("of", ServerPlayer.class);
                Method controller = Class.forName(STORY_PACKAGE + "Stages")
                        .getMethod("controllerOf", ServerPlayer.class);
                Method running = storyMethod("SuperTakes", "running", UUID.class);
                Method arrive = storyMethod("SuperTakes", "arriveOnPress", ServerPlayer.class, String.class);
                // The status parameter's type is loaded by name as well, so if it is absent,
                // linking fails the same way as for the rest.
                Method lift = storyMethod("WhisLift", "tick", ServerPlayer.class, String.class,
                        Class.forName(STORY_PACKAGE + "StoryStatus$Status"));
                return new FilmOpening(pause, controller, running, arrive, lift);
            } catch (ReflectiveOperationException | LinkageError failure) {
                LogUtils.getLogger().warn("Could not link Sparking's film opener", failure);
                return null;
            }
        }
    }

    /**
     * Reflected ClassicScenes calls for finding a waiting figure by owner and type, reading it
     * back by key, and removing it.
     */
    private record FilmActors(Method twin, Method figure, Method remove) {
        private static final FilmActors INSTANCE = resolve();

        private static FilmActors resolve() {
            try {
                Class<?> scenes = Class.forName(STORY_PACKAGE + "ClassicScenes");
                return new FilmActors(
                        scenes.getMethod("twin", ServerLevel.class, UUID.class, EntityType.class, Vec3.class),
                        scenes.getMethod("figure", ServerLevel.class, String.class),
                        scenes.getMethod("removeFigure", ServerLevel.class, String.class, boolean.class));
            } catch (ReflectiveOperationException | LinkageError failure) {
                LogUtils.getLogger().warn("Could not link Sparking's film actors", failure);
                return null;
            }
        }
    }

    /**
     * The three static on/off settings read by usesFilmParticipantPause.
     */
    private record FilmControls(Method story, Method films, Method scenes) {

        private static final FilmControls INSTANCE = resolve();

        private static FilmControls resolve() {
            try {
                Class<?> modules = Class.forName(STORY_PACKAGE + "StoryModules");
                Class<?> scenes = Class.forName(STORY_PACKAGE + "ClassicScenes");
                return new FilmControls(modules.getMethod("story"), modules.getMethod("films"),
                        scenes.getMethod("scenesOn"));
            } catch (ReflectiveOperationException | LinkageError failure) {
                LogUtils.getLogger().warn("Could not link Sparking's film settings", failure);
                return null;
            }
        }
    }

    /**
     * getDeclaredMethod sees only methods declared on that class, public or not. If access cannot
     * be granted, an IllegalAccessException is thrown, so the resolving record's catch treats it
     * like any other link failure.
     */
    private static Method storyMethod(String owner, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        Method method = Class.forName(STORY_PACKAGE + owner).getDeclaredMethod(name, parameters);
        if (!method.trySetAccessible()) {
            throw new IllegalAccessException(owner + "." + name);
        }
        return method;
    }
}
