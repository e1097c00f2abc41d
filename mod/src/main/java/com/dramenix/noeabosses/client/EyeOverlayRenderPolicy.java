/*
 * Decides, for each eye texture drawn, whether the native texture should be hidden because an eye
 * overlay is active. suppressNativeEye gathers overlay sources from the synced render view, the
 * stats capability, EnhanceMixVisuals and AllRaceGodKiVisuals. It then requires FormEyeOverlay to
 * resolve an overlay and the texture path to pass the name filters below.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CustomFormService;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.MajinAndroidVisualPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;

/** Decides which native eye textures are hidden when an eye overlay replaces them. */
public final class EyeOverlayRenderPolicy {
    private static final String HUMAN_SAIYAN_FACES = "textures/entity/races/humansaiyan/faces/";

    private EyeOverlayRenderPolicy() {}

    public static boolean suppressNativeEye(AbstractClientPlayer player, String texturePath) {
        // Without stats the three flags below stay false, but eyeOverlayEnabled or the mix and god
        // ki checks can still allow suppression.
        V090Data data = player == null ? null : V090ClientState.renderView(player.m_20148_());
        boolean customForm = false;
        boolean majinTakeover = false;
        boolean majinIdentity = false;
        if (player != null && data != null) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats != null) {
                majinIdentity = MajinAndroidEvents.isActive(stats.getCharacter());
                customForm = CustomFormService.isActive(stats.getCharacter(), data);
                // Takeover combines the Majin state with the synced berserk flag through
                // MajinAndroidVisualPolicy.takeoverEyesEnabled.
                majinTakeover = MajinAndroidVisualPolicy.takeoverEyesEnabled(
                        MajinAndroidEvents.isActive(stats.getCharacter()), data.majinAndroidBerserk);
            }
        }
        // Returns false for a null player or render view, when player.m_20145_() is true, or when
        // none of the six overlay sources is on.
        if (player == null || player.m_20145_() || data == null
                || (!data.eyeOverlayEnabled && !customForm && !majinTakeover
                && !majinIdentity
                && !EnhanceMixVisuals.overridesEyes(player)
                && !AllRaceGodKiVisuals.isActive(player))) return false;
        // majinIdentity decides whether Majin eye layers may be swapped as well.
        return FormEyeOverlay.resolve(player) != null && isReplacementEyeTexture(texturePath, majinIdentity);
    }

    /** Eyebrows and HumanSaiyan "_3" eye layers are never replaced; Majin eye layers only when allowed. */
    public static boolean isReplacementEyeTexture(String texturePath, boolean allowMajinLens) {
        if (texturePath == null) return false;
        // Backslashes and case are normalized before matching; with no slash in the path, name is
        // the whole string.
        String path = texturePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Eyebrow files and layer-3 eye files such as "humansaiyan_eye_2_3.png" are kept, while
        // "humansaiyan_eye_2_1.png" under the HumanSaiyan faces folder is replaced.
        if (name.contains("eyebrow") || name.matches("humansaiyan_eye_\\d+_3\\.png")) return false;
        // Majin files must sit under the Majin faces folder and end in layer 0, 1 or 2:
        // "majin_eye_4_2.png" qualifies and "majin_eye_4_3.png" does not.
        return isHumanSaiyanEyeTexture(path)
                || (allowMajinLens
                && path.contains("textures/entity/races/majin/faces/")
                && name.matches("majin_eye_\\d+_[012]\\.png"));
    }

    public static boolean isHumanSaiyanEyeTexture(String texturePath) {
        if (texturePath == null || texturePath.isBlank()) return false;
        String path = texturePath.replace('\\', '/').toLowerCase(Locale.ROOT);
        int file = path.lastIndexOf('/') + 1;
        // Any file in the faces folder whose name contains "eye" matches, eyebrows included;
        // isReplacementEyeTexture screens those out first.
        return path.contains(HUMAN_SAIYAN_FACES) && path.substring(file).contains("eye");
    }

}
