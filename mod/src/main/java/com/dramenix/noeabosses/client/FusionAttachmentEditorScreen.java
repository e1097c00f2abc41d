/*
 * Builds an in-game editor for where three fusion attachments (hair, arm band, potara) sit on one
 * mob type, with a live rendered preview of that mob. Each button edits the active attachment's
 * slice of the working profile by building a new Profile. It then passes that profile to
 * FusionMobAttachmentProfiles.preview, so other renders pick it up before anything is written.
 * Save and reset go through the same helper class and move the baseline forward. Closing with
 * unsaved edits pushes the baseline back through preview. All geometry is written in a 1040x600
 * design space and mapped to the real window by Layout.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;

/**
 * The button set depends on editing, fineControls and autoSpin, so any change to those calls
 * rebuild, which asks the screen to set itself up again at its current size.
 */
final class FusionAttachmentEditorScreen extends Screen {
    /**
     * Design-space extents that Layout scales down, never up, to fit the window.
     */
    private static final int DESIGN_WIDTH = 1040;
    private static final int DESIGN_HEIGHT = 600;

    /**
     * Position steps in model units. Fine mode gives 0.010 per click instead of 0.025.
     */
    private static final double NORMAL_POSITION_STEP = 0.025D;
    private static final double FINE_POSITION_STEP = 0.010D;
    /**
     * Rotation steps in degrees, shown with a " deg" suffix by drawSection.
     */
    private static final float NORMAL_ROTATION_STEP = 5.0F;
    private static final float FINE_ROTATION_STEP = 2.5F;

    /**
     * Scale steps are added straight to the multipliers, with no clamping in this class.
     */
    private static final float NORMAL_SCALE_STEP = 0.05F;
    private static final float FINE_SCALE_STEP = 0.025F;

    /**
     * The three editable attachments. Each carries the fusion type string written into
     * previewData.activeFusionType, so the preview shows the matching attachment.
     */
    private enum Attachment {
        HAIR("dance"),
        BAND("arm_band"),
        POTARA("potara");

        // Fusion type shown on the preview entity while this attachment is edited
        private final String fusionType;

        Attachment(String fusionType) {
            this.fusionType = fusionType;
        }
    }

    /**
     * Screen to return to when this one closes.
     */
    private final Screen previous;
    /**
     * Registry id of the mob being edited. It is used both to create the preview entity and as the
     * key for every profile call.
     */
    private final String entityId;
    /**
     * Last profile known to be saved or reset. Closing re-applies it if there are unsaved edits.
     */
    private FusionMobAttachmentProfiles.Profile baseline;
    /**
     * Working profile. Every edit replaces it with a newly built Profile rather than changing
     * parts of it.
     */
    private FusionMobAttachmentProfiles.Profile current;
    private Attachment editing = Attachment.HAIR;
    /**
     * Created lazily by ensurePreviewEntity and left null if creation failed.
     */
    private LivingEntity previewEntity;
    private V090Data previewData;
    private boolean fineControls;
    /**
     * Set by preview() and cleared only by a successful save or reset.
     */
    private boolean dirty;
    private boolean draggingPreview;
    private boolean autoSpin;
    /**
     * Sticky once set: it stops further creation attempts and turns the render into a placeholder
     * message.
     */
    private boolean previewFailed;
    private float previewYaw = 25.0F;
    private float previewPitch = -8.0F;
    /**
     * Multiplies the fitted render size. It is clamped to 0.45 to 2.25 by the scroll handler.
     */
    private float previewZoom = 1.0F;
    private String status = "Loading the live mob preview...";

    /**
     * Starts with current and baseline equal, so the screen is not dirty until the first edit.
     */
    FusionAttachmentEditorScreen(Screen previous, String entityId) {
        super(Component.m_237113_("Fusion Attachment Workshop"));
        this.previous = previous;
        this.entityId = entityId;
        this.current = FusionMobAttachmentProfiles.profileForId(entityId);
        this.baseline = this.current;
    }

    /**
     * Creates the preview entity here rather than in the constructor, because creation needs
     * f_96541_ and its level. Both are null-checked, and repeat calls do nothing once the entity
     * exists or has failed. Button positions come from the shared Layout, so they stay aligned
     * with the text drawn in m_88315_.
     */
    @Override
    protected void m_7856_() {
        m_169413_();
        ensurePreviewEntity();

        Layout layout = layout();
        int tabWidth = 122;
        m_142416_(new DmzTextButton(layout.x(530), layout.y(52), layout.size(tabWidth), layout.size(25), Component.m_237113_("Hair"), () -> setEditing(Attachment.HAIR), () -> editing == Attachment.HAIR));
        m_142416_(new DmzTextButton(layout.x(658), layout.y(52), layout.size(tabWidth), layout.size(25), Component.m_237113_("Arm Band"), () -> setEditing(Attachment.BAND), () -> editing == Attachment.BAND));
        m_142416_(new DmzTextButton(layout.x(786), layout.y(52), layout.size(tabWidth), layout.size(25), Component.m_237113_("Potara"), () -> setEditing(Attachment.POTARA), () -> editing == Attachment.POTARA));

        m_142416_(new DmzTextButton(layout.x(545), layout.y(104), layout.size(34), layout.size(23), Component.m_237113_("<"), () -> cycleAnchor(-1)));
        m_142416_(new DmzTextButton(layout.x(859), layout.y(104), layout.size(34), layout.size(23), Component.m_237113_(">"), () -> cycleAnchor(1)));
        // The fit toggle exists only on the band tab, which is one reason switching tabs rebuilds
        // the screen.
        if (editing == Attachment.BAND) {
            m_142416_(new DmzTextButton(layout.x(640), layout.y(135), layout.size(160), layout.size(23), Component.m_237113_("Toggle Band Fit"), this::cycleBandMode));
        }
        m_142416_(new DmzTextButton(layout.x(816), layout.y(135), layout.size(92), layout.size(23), Component.m_237113_(fineControls ? "Fine" : "Normal"), this::toggleFine, () -> fineControls));

        // Position rows sit at y 191, 223 and 255. The section title is at 174, so drawSection's
        // rows land at 197 plus 32 per row and line up with these buttons.
        for (int axis = 0; axis < 3; axis++) {
            // Copied into a new local so each lambda captures its own axis number instead of the
            // loop variable.
            int selectedAxis = axis;
            int y = 191 + axis * 32;
            // The step is read when the button is clicked, not when it is created.
            addValuePair(layout, y, () -> changePosition(selectedAxis, -positionStep()), () -> changePosition(selectedAxis, positionStep()));
        }
        for (int axis = 0; axis < 3; axis++) {
            int selectedAxis = axis;
            int y = 313 + axis * 32;
            addValuePair(layout, y, () -> changeRotation(selectedAxis, -rotationStep()), () -> changeRotation(selectedAxis, rotationStep()));
        }
        // Row counts match what drawSection shows: hair has one uniform scale, potara has size and
        // spread, and band has X, Y and Z.
        int scaleRows = editing == Attachment.POTARA ? 2 : editing == Attachment.HAIR ? 1 : 3;
        for (int axis = 0; axis < scaleRows; axis++) {
            int selectedAxis = axis;
            int y = 435 + axis * 32;
            addValuePair(layout, y, () -> changeScale(selectedAxis, -scaleStep()), () -> changeScale(selectedAxis, scaleStep()));
        }

        m_142416_(new DmzTextButton(layout.x(72), layout.y(500), layout.size(170), layout.size(28), Component.m_237113_("Save + Export"), this::save));
        m_142416_(new DmzTextButton(layout.x(250), layout.y(500), layout.size(150), layout.size(28), Component.m_237113_("Reset Built-in"), this::reset));
        m_142416_(new DmzTextButton(layout.x(408), layout.y(500), layout.size(170), layout.size(28), Component.m_237113_(autoSpin ? "Auto Spin: On" : "Auto Spin: Off"), this::toggleAutoSpin, () -> autoSpin));
        m_142416_(new DmzTextButton(layout.x(748), layout.y(535), layout.size(160), layout.size(27), Component.m_237113_("Back"), this::m_7379_));
    }

    /**
     * Puts a minus button at design x 650 and a plus button at 858, with the value label centred
     * between them at 771.
     */
    private void addValuePair(Layout layout, int y, Runnable decrease, Runnable increase) {
        m_142416_(new DmzTextButton(layout.x(650), layout.y(y), layout.size(34), layout.size(24), Component.m_237113_("-"), decrease));
        m_142416_(new DmzTextButton(layout.x(858), layout.y(y), layout.size(34), layout.size(24), Component.m_237113_("+"), increase));
    }

    /**
     * Looks up the entity type by id and creates one instance in the client level. The instance is
     * kept only if it is a LivingEntity. previewData marks the entity for the fusion preview path
     * with recovery on, the mob type and three tints. Any RuntimeException from parsing or
     * creation sets previewFailed, so the attempt is not retried.
     */
    private void ensurePreviewEntity() {
        if (previewEntity != null || previewFailed || f_96541_ == null || f_96541_.f_91073_ == null) {
            return;
        }
        try {
            ResourceLocation key = ResourceLocation.m_135820_(entityId);
            // A parse that yields null skips the registry lookup and ends in the "no living model"
            // branch.
            EntityType<?> type = key == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(key);
            Entity created = type == null ? null : type.m_20615_(f_96541_.f_91073_);
            if (created instanceof LivingEntity living) {
                previewEntity = living;
                previewData = new V090Data();
                previewData.fusionRecovery = true;
                previewData.fusionMobEntityType = entityId;
                previewData.fusionPrimaryTint = 0xFFFFFF;
                previewData.fusionSecondaryTint = 0xFFFFFF;
                previewData.fusionAccentTint = 0xFFFFFF;
                updatePreviewMethod();
                status = "Drag to rotate, scroll to zoom, then Save + Export.";
            } else {
                // A created entity that is not living is released through m_146870_, the same call
                // used for the preview entity on close.
                if (created != null) {
                    created.m_146870_();
                }
                previewFailed = true;
                status = "This registry entry has no living model preview.";
            }
        } catch (RuntimeException creationFailure) {
            previewFailed = true;
            status = "This mob renderer could not create a safe workshop preview.";
        }
    }

    /**
     * Bumps the preview entity's f_19797_ counter once per call. Auto spin adds 0.35 degrees per
     * call, so a full turn takes about 1029 calls, and it pauses while the user drags.
     */
    @Override
    public void m_86600_() {
        if (previewEntity != null) {
            previewEntity.f_19797_++;
            if (autoSpin && !draggingPreview) {
                previewYaw = wrapDegrees(previewYaw + 0.35F);
            }
        }
    }

    /**
     * Selecting the tab that is already active does nothing, which avoids a needless rebuild.
     */
    private void setEditing(Attachment attachment) {
        if (editing == attachment) {
            return;
        }
        editing = attachment;
        updatePreviewMethod();
        rebuild();
    }

    /**
     * Keeps the preview's fusion type in step with the selected tab. It is skipped while
     * previewData does not exist yet.
     */
    private void updatePreviewMethod() {
        if (previewData != null) {
            previewData.activeFusionType = editing.fusionType;
        }
    }

    private void toggleFine() {
        fineControls = !fineControls;
        rebuild();
    }

    private void toggleAutoSpin() {
        autoSpin = !autoSpin;
        rebuild();
    }

    private double positionStep() {
        return fineControls ? FINE_POSITION_STEP : NORMAL_POSITION_STEP;
    }

    private float rotationStep() {
        return fineControls ? FINE_ROTATION_STEP : NORMAL_ROTATION_STEP;
    }

    private float scaleStep() {
        return fineControls ? FINE_SCALE_STEP : NORMAL_SCALE_STEP;
    }

    /**
     * Steps through the Anchor enum with wrap-around. With n anchors, stepping back from ordinal 0
     * gives floorMod(-1, n) = n-1, the last anchor. Only the active attachment's anchor changes,
     * and every other field is copied across.
     */
    private void cycleAnchor(int direction) {
        FusionMobAttachmentProfiles.Anchor[] values = FusionMobAttachmentProfiles.Anchor.values();
        FusionMobAttachmentProfiles.Anchor existing = activeAnchorValue();
        FusionMobAttachmentProfiles.Anchor next = values[Math.floorMod(existing.ordinal() + direction, values.length)];
        current = switch (editing) {
            case HAIR -> new FusionMobAttachmentProfiles.Profile(current.name(),
                    new FusionMobAttachmentProfiles.HairPlacement(next, current.hair().transform(), current.hair().scaleMultiplier()),
                    current.band(), current.potara());
            case BAND -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(),
                    new FusionMobAttachmentProfiles.BandPlacement(next, current.band().mode(), current.band().transform(),
                    current.band().scaleX(), current.band().scaleY(), current.band().scaleZ()), current.potara());
            case POTARA -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(), current.band(),
                    new FusionMobAttachmentProfiles.PotaraPlacement(next, current.potara().transform(), current.potara().scaleMultiplier(), current.potara().spreadMultiplier()));
        };
        preview();
    }

    /**
     * Flips between LIMB and CENTERED_WRAP. Any mode other than LIMB goes to LIMB. Anchor,
     * transform and the three scales are kept.
     */
    private void cycleBandMode() {
        FusionMobAttachmentProfiles.BandMode mode = current.band().mode() == FusionMobAttachmentProfiles.BandMode.LIMB
                ? FusionMobAttachmentProfiles.BandMode.CENTERED_WRAP : FusionMobAttachmentProfiles.BandMode.LIMB;
        current = new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(),
                new FusionMobAttachmentProfiles.BandPlacement(current.band().anchor(), mode, current.band().transform(),
                current.band().scaleX(), current.band().scaleY(), current.band().scaleZ()), current.potara());
        preview();
    }

    /**
     * Adds the amount to one axis only. For example, axis 1 with -0.025 lowers y by 0.025 and
     * leaves x, z and all rotations unchanged.
     */
    private void changePosition(int axis, double amount) {
        FusionMobAttachmentProfiles.PoseTransform transform = activeTransform();
        replaceTransform(new FusionMobAttachmentProfiles.PoseTransform(transform.x() + (axis == 0 ? amount : 0.0D),
                transform.y() + (axis == 1 ? amount : 0.0D), transform.z() + (axis == 2 ? amount : 0.0D),
                transform.xRot(), transform.yRot(), transform.zRot()));
    }

    /**
     * Rotation values are plain sums and are not wrapped, so repeated clicks can go past 360
     * degrees.
     */
    private void changeRotation(int axis, float amount) {
        FusionMobAttachmentProfiles.PoseTransform transform = activeTransform();
        replaceTransform(new FusionMobAttachmentProfiles.PoseTransform(transform.x(), transform.y(), transform.z(),
                transform.xRot() + (axis == 0 ? amount : 0.0F), transform.yRot() + (axis == 1 ? amount : 0.0F),
                transform.zRot() + (axis == 2 ? amount : 0.0F)));
    }

    /**
     * Puts the new transform into whichever placement the active tab edits and keeps that
     * placement's other fields. It then pushes the result to the live preview.
     */
    private void replaceTransform(FusionMobAttachmentProfiles.PoseTransform transform) {
        current = switch (editing) {
            case HAIR -> new FusionMobAttachmentProfiles.Profile(current.name(),
                    new FusionMobAttachmentProfiles.HairPlacement(current.hair().anchor(), transform, current.hair().scaleMultiplier()),
                    current.band(), current.potara());
            case BAND -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(),
                    new FusionMobAttachmentProfiles.BandPlacement(current.band().anchor(), current.band().mode(), transform,
                    current.band().scaleX(), current.band().scaleY(), current.band().scaleZ()), current.potara());
            case POTARA -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(), current.band(),
                    new FusionMobAttachmentProfiles.PotaraPlacement(current.potara().anchor(), transform,
                    current.potara().scaleMultiplier(), current.potara().spreadMultiplier()));
        };
        preview();
    }

    /**
     * Hair ignores the axis and adds the step to its single multiplier. For potara, axis 0 changes
     * size and axis 1 changes spread. For band, the axis picks scaleX, Y or Z. Nothing here stops
     * a value from reaching zero or going negative.
     */
    private void changeScale(int axis, float amount) {
        current = switch (editing) {
            case HAIR -> new FusionMobAttachmentProfiles.Profile(current.name(),
                    new FusionMobAttachmentProfiles.HairPlacement(current.hair().anchor(), current.hair().transform(),
                    current.hair().scaleMultiplier() + amount), current.band(), current.potara());
            case BAND -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(),
                    new FusionMobAttachmentProfiles.BandPlacement(current.band().anchor(), current.band().mode(), current.band().transform(),
                    current.band().scaleX() + (axis == 0 ? amount : 0.0F), current.band().scaleY() + (axis == 1 ? amount : 0.0F),
                    current.band().scaleZ() + (axis == 2 ? amount : 0.0F)), current.potara());
            case POTARA -> new FusionMobAttachmentProfiles.Profile(current.name(), current.hair(), current.band(),
                    new FusionMobAttachmentProfiles.PotaraPlacement(current.potara().anchor(), current.potara().transform(),
                    current.potara().scaleMultiplier() + (axis == 0 ? amount : 0.0F),
                    current.potara().spreadMultiplier() + (axis == 1 ? amount : 0.0F)));
        };
        preview();
    }

    /**
     * Gives the transform of the placement on the active tab. Edits and the position and rotation
     * display both read it.
     */
    private FusionMobAttachmentProfiles.PoseTransform activeTransform() {
        return switch (editing) {
            case HAIR -> current.hair().transform();
            case BAND -> current.band().transform();
            case POTARA -> current.potara().transform();
        };
    }

    private FusionMobAttachmentProfiles.Anchor activeAnchorValue() {
        return switch (editing) {
            case HAIR -> current.hair().anchor();
            case BAND -> current.band().anchor();
            case POTARA -> current.potara().anchor();
        };
    }

    /**
     * Stores whatever profile the helper returns as current, so later edits build on the helper's
     * result and not on the raw input.
     */
    private void preview() {
        current = FusionMobAttachmentProfiles.preview(entityId, current);
        dirty = true;
        status = "Live preview updated (not exported yet).";
    }

    /**
     * On IOException, current, baseline and dirty are left unchanged, so the edits stay pending
     * and the status shows the error text.
     */
    private void save() {
        try {
            current = FusionMobAttachmentProfiles.save(entityId, current);
            baseline = current;
            dirty = false;
            status = "Saved + exported: " + FusionMobAttachmentProfiles.exportPath();
        } catch (IOException exception) {
            status = "Could not export: " + exception.getMessage();
        }
    }

    /**
     * Replaces the working profile with the one reset returns, and treats that as saved by moving
     * the baseline and clearing dirty.
     */
    private void reset() {
        try {
            current = FusionMobAttachmentProfiles.reset(entityId);
            baseline = current;
            dirty = false;
            status = "Built-in placement restored and export updated.";
        } catch (IOException exception) {
            status = "Could not reset export: " + exception.getMessage();
        }
    }

    private void rebuild() {
        if (f_96541_ != null) {
            m_6575_(f_96541_, f_96543_, f_96544_);
        }
    }

    /**
     * Any pending unsaved edits are undone by sending the baseline through preview. The preview
     * entity is then dropped, and the previous screen is shown again.
     */
    @Override
    public void m_7379_() {
        // Unsaved edits are reverted to the last saved profile
        if (dirty) {
            FusionMobAttachmentProfiles.preview(entityId, baseline);
        }
        if (previewEntity != null) {
            previewEntity.m_146870_();
        }
        previewEntity = null;
        if (f_96541_ != null) {
            f_96541_.m_91152_(previous);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: panels, then text and the entity, and the base class call last, so
        // the buttons are painted on top.
        m_280273_(graphics);
        Layout layout = layout();
        TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.BACKING_PANEL,
                layout.x(38), layout.y(20), layout.size(964), layout.size(556), 466, 702);
        TournamentSelectorSprites.blitScaled(graphics, TournamentSelectorSprites.CHARACTER_PANEL_FFA,
                layout.x(60), layout.y(82), layout.size(390), layout.size(392), 440, 362);

        drawCentered(graphics, "FUSION ATTACHMENT WORKSHOP", layout.x(520), layout.y(30), 0xFF62E4FF,
                layout.scale());
        // The text scale is never allowed below a floor such as 0.52, so labels stay legible in
        // small windows even when the layout scale is lower.
        drawCentered(graphics, entityId, layout.x(255), layout.y(60), 0xFFFFFFFF,
                Math.max(0.52F, layout.scale()));
        drawCentered(graphics, "LIVE MOB PREVIEW", layout.x(255), layout.y(92), 0xFFFFD45C,
                Math.max(0.52F, layout.scale()));
        renderPreviewEntity(graphics, layout, partialTick);
        drawCentered(graphics, "Drag: rotate   Wheel: zoom", layout.x(255), layout.y(455), 0xFFA8F0B0,
                Math.max(0.48F, layout.scale()));

        drawCentered(graphics, "Anchor: " + activeAnchorValue(), layout.x(719), layout.y(108),
                0xFFFFD45C, Math.max(0.50F, layout.scale()));
        if (editing == Attachment.BAND) {
            drawCentered(graphics, "Fit: " + current.band().mode(), layout.x(604), layout.y(139),
                    0xFFA8F0B0, Math.max(0.46F, layout.scale()));
        } else if (editing == Attachment.POTARA) {
            drawCentered(graphics, "Pair scale + ear spread are saved", layout.x(675), layout.y(139),
                    0xFFA8F0B0, Math.max(0.46F, layout.scale()));
        } else {
            drawCentered(graphics, "Hair uses uniform scale", layout.x(675), layout.y(139),
                    0xFFA8F0B0, Math.max(0.46F, layout.scale()));
        }

        // Reads the active tab's values on every frame, so edits show up without rebuilding the
        // screen.
        FusionMobAttachmentProfiles.PoseTransform transform = activeTransform();
        drawSection(graphics, layout, "POSITION", 174,
                new double[]{transform.x(), transform.y(), transform.z()}, false, "X", "Y", "Z");
        drawSection(graphics, layout, "ROTATION", 296,
                new double[]{transform.xRot(), transform.yRot(), transform.zRot()}, true, "X", "Y", "Z");
        if (editing == Attachment.HAIR) {
            drawSection(graphics, layout, "SCALE", 418,
                    new double[]{current.hair().scaleMultiplier()}, false, "Uniform");
        } else if (editing == Attachment.BAND) {
            drawSection(graphics, layout, "SCALE", 418,
                    new double[]{current.band().scaleX(), current.band().scaleY(), current.band().scaleZ()}, false, "X", "Y", "Z");
        } else {
            drawSection(graphics, layout, "POTARA FIT", 418,
                    new double[]{current.potara().scaleMultiplier(), current.potara().spreadMultiplier()}, false, "Size", "Spread");
        }

        drawCentered(graphics, status, layout.x(490), layout.y(568), 0xFFE6E6E6,
                Math.max(0.42F, layout.scale()));
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Works out the render size from a base of at least 18, fitted to the entity's width and
     * height by PreviewScalePolicy and then multiplied by zoom, with a floor of 3. For example, a
     * fitted 60 at zoom 0.45 rounds to 27. Any RuntimeException during drawing sets previewFailed,
     * so later frames show the placeholder instead of trying again.
     */
    private void renderPreviewEntity(GuiGraphics graphics, Layout layout, float partialTick) {
        if (previewEntity == null || previewFailed || f_96541_ == null) {
            drawCentered(graphics, "Preview unavailable", layout.x(255), layout.y(284), 0xFFFF7777,
                    Math.max(0.55F, layout.scale()));
            return;
        }
        AbstractClientPlayer player = f_96541_.f_91074_;
        int base = Math.max(18, layout.size(96));
        int fitted = PreviewScalePolicy.fitWorkshop(entityId, base,
                previewEntity.m_20205_(), previewEntity.m_20206_());
        int scale = Math.max(3, Math.round(fitted * previewZoom));
        // Every rotation field the entity has is set to the same yaw, so none of them is left
        // behind the others when the model is drawn.
        previewEntity.f_20883_ = previewYaw;
        previewEntity.f_20884_ = previewYaw;
        previewEntity.m_146922_(previewYaw);
        previewEntity.f_19859_ = previewYaw;
        previewEntity.f_20885_ = previewYaw;
        previewEntity.f_20886_ = previewYaw;

        // Clips drawing to the preview box, which uses the same bounds as insidePreview. The clip
        // is ended in the outer finally, even if rendering throws.
        graphics.m_280588_(layout.x(66), layout.y(100), layout.x(444), layout.y(447));
        // endAttachmentPreview is called only when begin returned true, so the two calls stay
        // paired. Without a player, begin is never called.
        boolean context = player != null
                && FusionMobRenderEvents.beginAttachmentPreview(previewEntity, previewData, player);
        try {
            graphics.m_280168_().m_85836_();
            try {
                // Moves the model 150 units forward along z before it is drawn.
                graphics.m_280168_().m_85837_(0.0D, 0.0D, 150.0D);
                // Rotates the pose half a turn about Z and then multiplies in the pitch rotation.
                // The pitch-only quaternion is also passed on as the camera rotation.
                Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
                Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(previewPitch));
                pose.mul(camera);
                InventoryScreen.m_280432_(graphics, layout.x(255), layout.y(424),
                        scale, pose, camera, previewEntity);
            } finally {
                // The inner finally pops the pose even if the draw throws, so the stack stays
                // balanced before the outer catch runs.
                graphics.m_280168_().m_85849_();
            }
        } catch (RuntimeException renderFailure) {
            previewFailed = true;
            status = "Renderer quarantined: use gameplay fallback or another mob model.";
        } finally {
            if (context) {
                FusionMobRenderEvents.endAttachmentPreview(previewEntity);
            }
            graphics.m_280618_();
        }
    }

    /**
     * Writes one labelled line per value, 23 units below the title and then 32 apart. labels needs
     * at least values.length entries, and every call in this class passes exactly that many.
     */
    private void drawSection(GuiGraphics graphics, Layout layout, String title, int titleY,
                             double[] values, boolean degrees, String... labels) {
        drawCentered(graphics, title, layout.x(719), layout.y(titleY), 0xFFFFFFFF,
                layout.scale());
        for (int index = 0; index < values.length; index++) {
            int y = titleY + 23 + index * 32;
            String suffix = degrees ? " deg" : "";
            drawCentered(graphics, labels[index] + "  " + format(values[index]) + suffix,
                    layout.x(771), layout.y(y + 5), 0xFFFFFFFF, layout.scale());
        }
    }

    /**
     * A left press inside the preview box starts a rotate drag and is consumed. Other presses
     * reach the buttons through the base class.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && insidePreview(mouseX, mouseY)) {
            draggingPreview = true;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Ends the drag on any left release, even outside the box, so rotation never stays stuck on.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Horizontal drag turns yaw at 0.8 degrees per unit, and vertical drag tilts pitch at 0.6. For
     * example, a drag of (10, 10) adds 8 to yaw and takes 6 from pitch, and pitch stays within -35
     * to 35.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingPreview) {
            previewYaw = wrapDegrees(previewYaw + (float) dragX * 0.8F);
            previewPitch = Math.max(-35.0F, Math.min(35.0F, previewPitch - (float) dragY * 0.6F));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Each scroll unit changes zoom by 0.08, but only while the cursor is over the preview box.
     * One notch up from 1.0 gives 1.08.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (insidePreview(mouseX, mouseY)) {
            previewZoom = Math.max(0.45F, Math.min(2.25F, previewZoom + (float) delta * 0.08F));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    private boolean insidePreview(double mouseX, double mouseY) {
        Layout layout = layout();
        return mouseX >= layout.x(66) && mouseX <= layout.x(444)
                && mouseY >= layout.y(100) && mouseY <= layout.y(447);
    }

    /**
     * Brings any angle into 0 to 360. For example, -10 stays -10 after the remainder and becomes
     * 350, and 370 becomes 10.
     */
    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        return wrapped < 0.0F ? wrapped + 360.0F : wrapped;
    }

    /**
     * Locale.ROOT keeps the dot as the decimal separator whatever the user's locale, so 5 shows as
     * 5.000.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Scales the pose and divides the anchor point by the same factor, so the text is centred at
     * the intended screen point. For example, x 400 at scale 0.5 is drawn at 800 in scaled space,
     * which lands back at 400. The scale has a floor of 0.35 to avoid dividing by tiny numbers.
     */
    private void drawCentered(GuiGraphics graphics, String text, int x, int y, int color,
                              float scale) {
        float safe = Math.max(0.35F, scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(safe, safe, 1.0F);
        graphics.m_280137_(f_96547_, text, Math.round(x / safe), Math.round(y / safe), color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Fits the design space into the window without ever scaling above 1 and centres it. For
     * example, 1280x720 gives min(1.23, 1.2), capped to 1.0, so left is 120 and top is 60. At
     * 520x300 the scale is 0.5 and the offsets are 0.
     */
    private Layout layout() {
        float scale = Math.max(0.01F, Math.min(1.0F, Math.min(
                f_96543_ / (float) DESIGN_WIDTH, f_96544_ / (float) DESIGN_HEIGHT)));
        int w = Math.max(1, Math.round(DESIGN_WIDTH * scale));
        int h = Math.max(1, Math.round(DESIGN_HEIGHT * scale));
        return new Layout((f_96543_ - w) / 2, (f_96544_ - h) / 2, scale);
    }

    /**
     * Turns design coordinates into screen pixels. Positions add the centring offset, and sizes
     * are kept at 1 pixel or more so no widget collapses.
     */
    private record Layout(int left, int top, float scale) {
        int x(float value) { return left + Math.round(value * scale); }
        int y(float value) { return top + Math.round(value * scale); }
        int size(float value) { return Math.max(1, Math.round(value * scale)); }
    }
}
