/*
 * Resolves where the fusion hair, band and potara attachments sit on a mob and how large they
 * render. The first lookup loads the bundled preset JSON into AUTHORED and the player's export
 * file into OVERRIDES. After that, each lookup returns the first match among overrides, authored
 * presets, the PROFILES table and DEFAULT. Editor calls preview an override in memory, or save or
 * reset it, and both save and reset rewrite the export file through a temporary file. Every
 * profile that enters either map passes through sanitize, so it has no null parts and its numbers
 * are clamped. The scale helpers combine entity width with the profile's multipliers.
 */
package com.dramenix.noeabosses.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-mob anchors for the fusion hair, band and potara attachments, with
 * authored presets and locally saved overrides layered over the built-in table.
 */
final class FusionMobAttachmentProfiles {
   /**
    * Highest document version accepted on load, and the version written on save. A document whose
    * version is below 1 or above this is ignored as a whole.
    */
   private static final int EXPORT_VERSION = 2;
   /**
    * Caps the entries read from each document and written to the export. Reading stops at the
    * first entry past the cap.
    */
   private static final int MAX_PROFILE_COUNT = 4096;
   /**
    * The 1 MiB limit is checked against the export file size before reading and against the
    * serialized bytes before writing.
    */
   private static final long MAX_EXPORT_BYTES = 1L << 20;
   private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
   /**
    * Player edits, keyed by normalized entity id and consulted before AUTHORED. The export sorts
    * the keys itself, so this map's insertion order is not what gets written.
    */
   private static final Map<String, Profile> OVERRIDES = new LinkedHashMap<>();
   /**
    * Presets from the bundled resources, keyed like OVERRIDES. A later resource in the list
    * replaces an earlier one for the same id.
    */
   private static final Map<String, Profile> AUTHORED = new LinkedHashMap<>();
   private static final String[] AUTHORED_RESOURCES = {
      "/data/noeabosses/fusion_attachment_presets/friends.json",
      "/data/noeabosses/fusion_attachment_presets/my.json"
   };
   /**
    * Set at the start of the first ensureLoaded call, before anything is read, so a failed load is
    * not retried while the game runs.
    */
   private static boolean loaded;
   /**
    * True after the export file failed to parse. The next write moves that file aside instead of
    * overwriting it.
    */
   private static boolean exportUnreadable;

   enum Anchor { HEAD, BODY, TAIL_BASE, RIGHT_LIMB, RIGHT_WING, SEGMENT_ZERO, SEGMENT_TWO }
   enum BandMode { LIMB, CENTERED_WRAP }

   record PoseTransform(double x, double y, double z, float xRot, float yRot, float zRot) {
      static final PoseTransform IDENTITY = new PoseTransform(0, 0, 0, 0, 0, 0);

      /**
       * Offsets first, then rotates about X, Y and Z in that order, so the rotations pivot around
       * the offset point. A zero angle skips its rotation call.
       */
      void apply(PoseStack poses) {
         poses.m_85837_(this.x, this.y, this.z);
         if (this.xRot != 0) poses.m_252781_(Axis.f_252529_.m_252977_(this.xRot));
         if (this.yRot != 0) poses.m_252781_(Axis.f_252436_.m_252977_(this.yRot));
         if (this.zRot != 0) poses.m_252781_(Axis.f_252403_.m_252977_(this.zRot));
      }
   }

   record HairPlacement(Anchor anchor, PoseTransform transform, float scaleMultiplier) {}
   record BandPlacement(
      Anchor anchor, BandMode mode, PoseTransform transform,
      float scaleX, float scaleY, float scaleZ
   ) {
      /**
       * The X scale is negated, which mirrors the band, and each axis is multiplied by the
       * caller's dynamic scale, such as limbScale.
       */
      void applyScale(PoseStack poses, float dynamicScale) {
         poses.m_85841_(-this.scaleX * dynamicScale, this.scaleY * dynamicScale,
            this.scaleZ * dynamicScale);
      }
   }
   record PotaraPlacement(
      Anchor anchor, PoseTransform transform, float scaleMultiplier,
      float spreadMultiplier
   ) {}
   record Profile(
      String name, HairPlacement hair, BandPlacement band, PotaraPlacement potara
   ) {
      /**
       * Three-part form for table entries that have no potara placement. It reads DEFAULT_POTARA
       * at call time, so that field must stay declared above PROFILES, or those entries would get
       * a null potara during static initialization.
       */
      Profile(String name, HairPlacement hair, BandPlacement band) {
         this(name, hair, band, DEFAULT_POTARA);
      }
   }

   private static final HairPlacement DEFAULT_HAIR = new HairPlacement(
      Anchor.HEAD, PoseTransform.IDENTITY, 1.0F
   );
   private static final BandPlacement DEFAULT_BAND = new BandPlacement(
      Anchor.RIGHT_LIMB, BandMode.LIMB, PoseTransform.IDENTITY, 1.0F, 1.0F, 1.0F
   );
   private static final PotaraPlacement DEFAULT_POTARA = new PotaraPlacement(
      Anchor.HEAD, PoseTransform.IDENTITY, 1.0F, 1.0F
   );
   /**
    * Fallback for any entity that has no override, preset or table entry.
    */
   private static final Profile DEFAULT = new Profile("animated_head_limb", DEFAULT_HAIR, DEFAULT_BAND, DEFAULT_POTARA);

   /**
    * Built-in table keyed by entity type; string ids reach it through typeForId. Map.ofEntries
    * throws at class initialization if two entries share a key.
    */
   private static final Map<EntityType<?>, Profile> PROFILES = Map.ofEntries(
      Map.entry(EntityType.f_20556_, new Profile(
         "cod", hair(Anchor.HEAD, 0, 0.065, 0, 0.85F),
         wrap(Anchor.BODY, 0, 0, 0.21875, 90, 0, 0, 0.55F, 0.5F, 0.85F),
         potara(Anchor.BODY, 0, 0, 0.2375, 90, 0, 0, 0.55F, 0.45F))),
      Map.entry(EntityType.f_217013_, new Profile(
         "tadpole", hair(Anchor.BODY, 0, 0.055, -0.015, 0.70F),
         wrap(Anchor.BODY, 0, 0, 0.1625, 90, 0, 0, 0.55F, 0.42F, 0.48F),
         potara(Anchor.BODY, 0, 0, 0.18125, 90, 0, 0, 0.42F, 0.36F))),
      Map.entry(EntityType.f_20553_, new Profile(
         "cat", hair(Anchor.HEAD, 0, 0.025, -0.015, 0.88F),
         wrap(Anchor.TAIL_BASE, 0, 0.25, 0, 0, 0, 0, 0.30F, 0.30F, 0.30F))),
      Map.entry(EntityType.f_147039_, new Profile(
         "axolotl", hair(Anchor.HEAD, 0, 0.05, -0.01, 0.75F),
         wrap(Anchor.RIGHT_LIMB, 0, 0.09375, 0, 0, 0, 0, 0.34F, 0.34F, 0.34F))),
      Map.entry(EntityType.f_20549_, new Profile(
         "bat", DEFAULT_HAIR,
         wrap(Anchor.RIGHT_WING, -0.1875, 0, 0, 0, 0, 90, 0.38F, 0.48F, 0.36F))),
      Map.entry(EntityType.f_20567_, new Profile(
         "endermite", hair(Anchor.SEGMENT_ZERO, 0, 0.045, -0.01, 0.75F),
         wrap(Anchor.SEGMENT_TWO, 0, 0.0625, 0, 90, 0, 0, 0.58F, 0.42F, 0.54F),
         potara(Anchor.SEGMENT_ZERO, 0, 0, 0.175, 90, 0, 0, 0.45F, 0.38F))),
      Map.entry(EntityType.f_20566_, new Profile(
         "enderman", hair(Anchor.HEAD, 0, -0.03, -0.02, 1.35F), DEFAULT_BAND)),
      Map.entry(EntityType.f_20507_, new Profile(
         "panda", hair(Anchor.HEAD, 0, 0.10, -0.02, 0.80F), limb(1.25F))),
      Map.entry(EntityType.f_20526_, new Profile(
         "slime", hair(Anchor.BODY, 0, 0.19, -0.025, 0.95F),
         wrap(Anchor.BODY, 0, 0, 0, 90, 0, 0, 0.90F, 0.72F, 0.90F),
         potara(Anchor.BODY, 0, 0.06, -0.34, 0, 0, 0, 0.82F, 1.20F))),
      Map.entry(EntityType.f_20480_, new Profile(
         "squid", hair(Anchor.BODY, 0, 0.12, -0.02, 0.90F),
         wrap(Anchor.RIGHT_LIMB, 0, 0.125, 0, 0, 0, 0, 0.45F, 0.62F, 0.45F),
         potara(Anchor.BODY, 0, 0.02, -0.28, 0, 0, 0, 0.65F, 0.90F))),
      Map.entry(EntityType.f_20517_, new Profile(
         "rabbit", hair(Anchor.HEAD, 0, 0.025, -0.015, 0.60F), limb(0.48F),
         potara(Anchor.HEAD, 0, 0.02, -0.03, 0, 0, 0, 0.52F, 0.65F))),
      Map.entry(EntityType.f_20482_, new Profile(
         "strider", hair(Anchor.BODY, 0, 0.17, -0.025, 1.05F), limb(0.72F),
         potara(Anchor.BODY, 0, 0.04, -0.36, 0, 0, 0, 0.86F, 1.15F))),
      Map.entry(EntityType.f_243976_, new Profile(
         "camel", hair(Anchor.HEAD, 0, -0.85, -0.60, 1.0F), limb(1.25F),
         potara(Anchor.HEAD, 0, -0.52, -0.48, 0, 0, 0, 1.05F, 1.10F)))
   );

   /**
    * When the type has no registry key, the table is read directly and no files are loaded.
    * Otherwise the id-based precedence of profileForId applies.
    */
   static Profile forEntity(LivingEntity entity) {
      ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
      return key == null ? PROFILES.getOrDefault(entity.m_6095_(), DEFAULT)
         : profileForId(key.toString());
   }

   /**
    * Precedence is override, then authored preset, then built-in table, then DEFAULT. An id that
    * fails to parse normalizes to "", matches nothing in either map, and typeForId returns null
    * for it, so the result is DEFAULT.
    */
   static Profile profileForId(String entityId) {
      ensureLoaded();
      String key = normalizeId(entityId);
      Profile override = OVERRIDES.get(key);
      if (override != null) return override;
      Profile authored = AUTHORED.get(key);
      if (authored != null) return authored;
      EntityType<?> type = typeForId(key);
      return PROFILES.getOrDefault(type, DEFAULT);
   }

   /**
    * Returns the shipped profile even when a local editor override exists.
    */
   static Profile builtInProfileForId(String entityId) {
      String key = normalizeId(entityId);
      ensureLoaded();
      Profile authored = AUTHORED.get(key);
      if (authored != null) return authored;
      EntityType<?> type = typeForId(key);
      return PROFILES.getOrDefault(type, DEFAULT);
   }

   /**
    * Stores the sanitized profile as an in-memory override, so the change shows at once without
    * touching disk. An id that fails to parse gives an empty key, and the sanitized profile is
    * then returned but not stored. A blank name becomes "custom:" plus the id.
    */
   static Profile preview(String entityId, Profile requested) {
      ensureLoaded();
      String key = normalizeId(entityId);
      Profile safe = sanitize(requested, "custom:" + key);
      if (!key.isEmpty()) OVERRIDES.put(key, safe);
      return safe;
   }

   static Profile save(String entityId, Profile requested) throws IOException {
      // The override is applied before writing, so if the write throws, the override still stays
      // in memory for this run.
      Profile safe = preview(entityId, requested);
      writeExport();
      return safe;
   }

   /**
    * Drops only this id's override, persists the remaining ones, then returns the same result
    * builtInProfileForId would give.
    */
   static Profile reset(String entityId) throws IOException {
      ensureLoaded();
      String key = normalizeId(entityId);
      OVERRIDES.remove(key);
      writeExport();
      Profile authored = AUTHORED.get(key);
      if (authored != null) return authored;
      EntityType<?> type = typeForId(key);
      return PROFILES.getOrDefault(type, DEFAULT);
   }

   /**
    * Resolved again on every call from the running client instance, so it needs that instance to
    * exist.
    */
   static Path exportPath() {
      return Minecraft.m_91087_().f_91069_.toPath()
         .resolve("noeabosses-exports").resolve("fusion-attachments.json");
   }

   /**
    * Width divided by 0.9 is clamped to 0.7..1.5, multiplied by the hair multiplier, then clamped
    * to 0.32..2.1. For width 0.5, the ratio 0.556 rises to 0.7, and 0.7 times 0.85 gives 0.595.
    */
   static float hairScale(LivingEntity entity, Profile profile) {
      float base = clamp(entity.m_20205_() / 0.9F, 0.7F, 1.5F);
      return clamp(base * profile.hair().scaleMultiplier(), 0.32F, 2.1F);
   }

   /**
    * Only quadrupeds get a width-based base, width/0.9×0.75 clamped to 0.55..1.35; all others use
    * 1. The largest of the three band scales is the multiplier, and the result is clamped to
    * 0.25..1.55. Width 1.3 with limb(1.25) gives 1.083 × 1.25 = 1.354.
    */
   static float limbScale(LivingEntity entity, Profile profile, boolean quadruped) {
      float base = quadruped ? clamp(entity.m_20205_() / 0.9F * 0.75F, 0.55F, 1.35F) : 1.0F;
      float requested = Math.max(profile.band().scaleX(),
         Math.max(profile.band().scaleY(), profile.band().scaleZ()));
      return clamp(base * requested, 0.25F, 1.55F);
   }

   /**
    * Uses the same width base as hairScale, multiplied by the potara multiplier and clamped to
    * 0.20..3.00.
    */
   static float potaraScale(LivingEntity entity, Profile profile) {
      float base = clamp(entity.m_20205_() / 0.9F, 0.7F, 1.5F);
      return clamp(Math.max(0.6F, base) * profile.potara().scaleMultiplier(), 0.20F, 3.00F);
   }

   /**
    * Outward spread of the potara pair, scaled by entity width and the profile's
    * spread multiplier.
    */
   static double potaraSpread(LivingEntity entity, Profile profile) {
      // The spread multiplier is clamped to 0.10..4.00 first. Width 0.9 gives base 1, so a spread
      // of 1.15 yields 0.28 × 1 × 1.15 = 0.322.
      float base = clamp(entity.m_20205_() / 0.9F, 0.7F, 1.5F);
      return 0.28D * Math.max(0.6F, base)
         * clamp(profile.potara().spreadMultiplier(), 0.10F, 4.00F);
   }

   /**
    * Builds a hair placement with an offset only; the eight-argument overload below adds
    * rotations.
    */
   private static HairPlacement hair(Anchor anchor, double x, double y, double z, float scale) {
      return new HairPlacement(anchor, new PoseTransform(x, y, z, 0, 0, 0), scale);
   }

   private static HairPlacement hair(Anchor anchor, double x, double y, double z,
      float xRot, float yRot, float zRot, float scale) {
      return new HairPlacement(anchor, new PoseTransform(x, y, z, xRot, yRot, zRot), scale);
   }

   /**
    * Always uses CENTERED_WRAP mode with separate per-axis scales, unlike limb, which uses LIMB
    * mode and one uniform scale.
    */
   private static BandPlacement wrap(Anchor anchor, double x, double y, double z,
      float xRot, float yRot, float zRot, float scaleX, float scaleY, float scaleZ) {
      return new BandPlacement(anchor, BandMode.CENTERED_WRAP, new PoseTransform(x, y, z, xRot, yRot, zRot),
         scaleX, scaleY, scaleZ);
   }

   /**
    * Uses the RIGHT_LIMB anchor, LIMB mode, no offset and a single uniform scale.
    */
   private static BandPlacement limb(float scale) {
      return new BandPlacement(Anchor.RIGHT_LIMB, BandMode.LIMB, PoseTransform.IDENTITY, scale, scale, scale);
   }

   private static PotaraPlacement potara(
      Anchor anchor, double x, double y, double z, float xRot, float yRot, float zRot,
      float scale, float spread
   ) {
      return new PotaraPlacement(anchor, new PoseTransform(x, y, z, xRot, yRot, zRot), scale, spread);
   }

   private static float clamp(float value, float min, float max) {
      return Math.max(min, Math.min(max, value));
   }

   private static double clamp(double value, double min, double max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * Authored presets are read before the export file. Any I/O or parse failure on the export
    * discards every override read so far, leaving presets and the table in effect, and marks the
    * file unreadable. A missing or oversized export is skipped without that mark, so the next save
    * simply overwrites it.
    */
   private static void ensureLoaded() {
      if (loaded) return;
      loaded = true;
      for (String resource : AUTHORED_RESOURCES) loadAuthoredResource(resource);
      Path path = exportPath();
      try {
         if (!Files.isRegularFile(path) || Files.size(path) > MAX_EXPORT_BYTES) return;
         AttachmentDocument document = GSON.fromJson(Files.readString(path,
            java.nio.charset.StandardCharsets.UTF_8), AttachmentDocument.class);
         if (document == null || document.version() < 1 || document.version() > EXPORT_VERSION
            || document.profiles() == null) return;
         int count = 0;
         for (Map.Entry<String, Profile> entry : document.profiles().entrySet()) {
            // The check reads count before incrementing it: the 4097th entry sees 4096 and ends
            // the load, keeping the first 4096 entries processed.
            if (count++ >= MAX_PROFILE_COUNT) return;
            String key = normalizeId(entry.getKey());
            // Keeps only ids that parse and resolve to a registered entity type; all other entries
            // are dropped silently.
            if (!key.isEmpty() && typeForId(key) != null) {
               OVERRIDES.put(key, sanitize(entry.getValue(), "custom:" + key));
            }
         }
      } catch (IOException | RuntimeException ignored) {
         OVERRIDES.clear();
         exportUnreadable = true;
      }
   }

   /**
    * A missing resource, a bad version or malformed JSON skips only this resource. Entries already
    * added from it before a failure stay in AUTHORED.
    */
   private static void loadAuthoredResource(String resource) {
      try (var stream = FusionMobAttachmentProfiles.class.getResourceAsStream(resource)) {
         if (stream == null) return;
         AttachmentDocument document = GSON.fromJson(new java.io.InputStreamReader(stream,
            java.nio.charset.StandardCharsets.UTF_8), AttachmentDocument.class);
         if (document == null || document.version() < 1 || document.version() > EXPORT_VERSION
            || document.profiles() == null) return;
         int count = 0;
         for (Map.Entry<String, Profile> entry : document.profiles().entrySet()) {
            if (count++ >= MAX_PROFILE_COUNT) return;
            String key = normalizeId(entry.getKey());
            if (!key.isEmpty() && typeForId(key) != null) {
               AUTHORED.put(key, sanitize(entry.getValue(), "authored:" + key));
            }
         }
      } catch (IOException | RuntimeException ignored) {
         // Built-in profiles remain usable if a preset resource is missing or malformed.
      }
   }

   private static void writeExport() throws IOException {
      Path target = exportPath();
      Files.createDirectories(target.getParent());
      // A file that failed to load is renamed with a millisecond timestamp suffix, so its contents
      // survive the rewrite.
      if (exportUnreadable && Files.exists(target)) {
         Files.move(target, target.resolveSibling(target.getFileName() + ".unreadable-"
            + System.currentTimeMillis()));
      }
      exportUnreadable = false;
      LinkedHashMap<String, Profile> ordered = new LinkedHashMap<>();
      // Keys are sorted so the file order is stable between saves, and only the first 4096 keys in
      // that order are written.
      OVERRIDES.entrySet().stream().sorted(Map.Entry.comparingByKey())
         .limit(MAX_PROFILE_COUNT)
         .forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
      byte[] bytes = GSON.toJson(new AttachmentDocument(EXPORT_VERSION, ordered))
         .getBytes(java.nio.charset.StandardCharsets.UTF_8);
      // The size is checked before the target is touched, so an oversized export leaves the
      // previous file in place.
      if (bytes.length > MAX_EXPORT_BYTES) {
         throw new IOException("Fusion attachment export exceeds the 1 MiB safety limit");
      }
      // The new content goes to a sibling temporary file that is then moved over the target, so
      // readers see either the old file or the complete new one. Where atomic moves are
      // unsupported, a plain replacing move is used instead.
      Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
      Files.write(temporary, bytes);
      try {
         Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
         Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
      }
   }

   /**
    * A null profile or part is replaced by the matching default. A null anchor or mode becomes
    * HEAD, RIGHT_LIMB or LIMB, and every scale and spread is clamped to 0.10..4.0. A blank name
    * takes fallbackName, and a name longer than 96 characters is cut to 96.
    */
   private static Profile sanitize(Profile profile, String fallbackName) {
      Profile source = profile == null ? DEFAULT : profile;
      HairPlacement sourceHair = source.hair() == null ? DEFAULT_HAIR : source.hair();
      BandPlacement sourceBand = source.band() == null ? DEFAULT_BAND : source.band();
      PotaraPlacement sourcePotara = source.potara() == null ? DEFAULT_POTARA : source.potara();
      PoseTransform hairTransform = sanitize(sourceHair.transform());
      PoseTransform bandTransform = sanitize(sourceBand.transform());
      PoseTransform potaraTransform = sanitize(sourcePotara.transform());
      HairPlacement hair = new HairPlacement(
         sourceHair.anchor() == null ? Anchor.HEAD : sourceHair.anchor(),
         hairTransform, clamp(sourceHair.scaleMultiplier(), 0.10F, 4.0F));
      BandPlacement band = new BandPlacement(
         sourceBand.anchor() == null ? Anchor.RIGHT_LIMB : sourceBand.anchor(),
         sourceBand.mode() == null ? BandMode.LIMB : sourceBand.mode(),
         bandTransform,
         clamp(sourceBand.scaleX(), 0.10F, 4.0F),
         clamp(sourceBand.scaleY(), 0.10F, 4.0F),
         clamp(sourceBand.scaleZ(), 0.10F, 4.0F));
      PotaraPlacement potara = new PotaraPlacement(
         sourcePotara.anchor() == null ? Anchor.HEAD : sourcePotara.anchor(),
         potaraTransform, clamp(sourcePotara.scaleMultiplier(), 0.10F, 4.0F),
         clamp(sourcePotara.spreadMultiplier(), 0.10F, 4.0F));
      String name = source.name() == null || source.name().isBlank() ? fallbackName : source.name();
      return new Profile(name.substring(0, Math.min(96, name.length())), hair, band, potara);
   }

   /**
    * Offsets are clamped to ±4 and angles to ±180. Angles are clamped rather than wrapped, so 270
    * becomes 180.
    */
   private static PoseTransform sanitize(PoseTransform transform) {
      PoseTransform source = transform == null ? PoseTransform.IDENTITY : transform;
      return new PoseTransform(
         clamp(source.x(), -4.0D, 4.0D), clamp(source.y(), -4.0D, 4.0D),
         clamp(source.z(), -4.0D, 4.0D), clamp(source.xRot(), -180.0F, 180.0F),
         clamp(source.yRot(), -180.0F, 180.0F), clamp(source.zRot(), -180.0F, 180.0F));
   }

   /**
    * Parsing puts ids into canonical form, so "cod" and "minecraft:cod" share one key. Null or
    * unparseable input becomes "", which callers treat as no key.
    */
   private static String normalizeId(String entityId) {
      if (entityId == null) return "";
      try { return ResourceLocation.parse(entityId).toString(); }
      catch (RuntimeException ignored) { return ""; }
   }

   /**
    * Returns null for an empty or unparseable id; otherwise returns whatever the registry gives
    * for that id.
    */
   private static EntityType<?> typeForId(String entityId) {
      if (entityId == null || entityId.isEmpty()) return null;
      try { return ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(entityId)); }
      catch (RuntimeException ignored) { return null; }
   }

   /**
    * Shared shape of the preset resources and the export file: a version number plus profiles
    * keyed by entity id.
    */
   private record AttachmentDocument(int version, Map<String, Profile> profiles) {}

   private FusionMobAttachmentProfiles() {}
}
