/*
 * Defines a celestial body entity: a terrestrial planet, moon, gas giant, ringed planet or star,
 * set by id, seed, tier, palette, required power and kind. All of its state lives in synced entity
 * data. configure clamps the inputs, then derives faction, power label and display name from the
 * stored values. Loading from a tag calls configure again, then restores the detonation tick,
 * faction and claim state. On the server, every 20th f_19797_ value pulls claim status, owner and
 * title from DeepSpaceSavedData. While detonating, the body is handed to
 * CelestialDestructionService on every m_8119_ call. Entity size, render box and ki hit radius all
 * derive from getVisualRadius.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.CanonicalSolarSystem;
import com.dramenix.noeabosses.CelestialDestructionService;
import com.dramenix.noeabosses.DeepSpaceEncounterService;
import com.dramenix.noeabosses.DeepSpaceSavedData;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.PlanetSurfaceStyle;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class DeepSpacePlanetEntity extends Entity {
   /**
    * Body kind codes; configure clamps the kind to 0..4, so these five are the only values ever
    * stored in BODY_KIND.
    */
   public static final int TERRESTRIAL = 0;
   public static final int MOON = 1;
   public static final int GAS_GIANT = 2;
   public static final int RINGED_PLANET = 3;
   public static final int STAR = 4;
   public static final double TRAVEL_DISTANCE = 56.0;

   /**
    * Each accessor registers one synced slot and m_8097_ gives every slot its default.
    * REQUIRED_POWER is kept as a whole-number long, and getRequiredPower widens it back to double.
    */
   private static final EntityDataAccessor<Long> PLANET_ID = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_244073_);
   private static final EntityDataAccessor<Long> PLANET_SEED = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_244073_);
   private static final EntityDataAccessor<Integer> TIER = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> PALETTE = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<String> POWER_LABEL = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135030_);
   private static final EntityDataAccessor<Long> REQUIRED_POWER = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_244073_);
   private static final EntityDataAccessor<Integer> BODY_KIND = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> DETONATION_TICK = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> FACTION = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Integer> CLAIM_STATUS = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<String> OWNER_NAME = SynchedEntityData.m_135353_(DeepSpacePlanetEntity.class, EntityDataSerializers.f_135030_);

   public DeepSpacePlanetEntity(EntityType<? extends DeepSpacePlanetEntity> type, Level level) {
      super((EntityType)type, level);
      this.f_19794_ = true;
      this.f_19811_ = false;
   }

   /**
    * Shorthand that configures a terrestrial body (kind 0).
    */
   public void configure(long id, long seed, int tier, int palette, double power) {
      this.configure(id, seed, tier, palette, power, 0);
   }

    /**
     * Clamps before storing: tier at least 1, power rounded and at least 1, kind clamped to 0..4.
     * For example, tier 0, power 0.4 and kind 7 store tier 1, power 1 and a star.
     */
    public void configure(
          long id,
          long seed,
          int tier,
          int palette,
          double power,
          int bodyKind
    ) {
        this.f_19804_.m_135381_(PLANET_ID, id);
        this.f_19804_.m_135381_(PLANET_SEED, seed);
        this.f_19804_.m_135381_(TIER, Math.max(1, tier));
        // PlanetSurfaceStyle.normalize receives the raw bodyKind argument, not the clamped value
        // written two lines later.
        this.f_19804_.m_135381_(PALETTE, PlanetSurfaceStyle.normalize(bodyKind, palette));
        this.f_19804_.m_135381_(REQUIRED_POWER, Math.max(1L, Math.round(power)));
        this.f_19804_.m_135381_(BODY_KIND, Math.max(0, Math.min(4, bodyKind)));
        // Must run after BODY_KIND and PALETTE are written, because it reads the stored clamped
        // kind and the normalized palette.
        this.f_19804_.m_135381_(FACTION, DeepSpaceEncounterService.factionForBody(seed, this.f_19804_.m_135370_(BODY_KIND), id, this.getPalette()));
        // The label is formatted from the rounded, stored power rather than the raw argument.
        this.f_19804_.m_135381_(POWER_LABEL, DeepSpaceTravel.formatPower(this.getRequiredPower()));
        // Name priority is: a canonical solar-system name, then literal star text, then a
        // translation key chosen by kind. The star text uses the raw tier argument. For example,
        // tier 10 with normalized palette 3 gives "Tier 10 Blue Giant · " followed by the label.
        String canonicalName = com.dramenix.noeabosses.CanonicalSolarSystem.nameFor(id);
        if (canonicalName != null) {
            this.m_6593_(Component.m_237113_(canonicalName));
        } else if (this.isStar()) {
            this.m_6593_(Component.m_237113_("Tier " + tier + " " + getStellarClass() + " · " + this.f_19804_.m_135370_(POWER_LABEL)));
        } else {
            String nameKey = this.isMoon()
                    ? "entity.noeabosses.deep_space_moon.named"
                    : this.isGasGiant()
                    ? "entity.noeabosses.deep_space_gas_giant.named"
                    : this.isRinged()
                    ? "entity.noeabosses.deep_space_ringed_planet.named"
                    : this.isStar()
                    ? "entity.noeabosses.deep_space_star.named"
                    : "entity.noeabosses.deep_space_planet.named";
            this.m_6593_(Component.m_237110_(nameKey, new Object[]{tier, this.f_19804_.m_135370_(POWER_LABEL)}));
        }

        this.m_20340_(false);
        this.m_6210_();
    }

   /**
    * Runs for each changed synced key, on clients too. Kind, tier and palette feed
    * getVisualRadius, which m_6972_ turns into the entity size, so m_6210_ is re-run when any of
    * them (or the id) changes.
    */
   public void m_7350_(EntityDataAccessor<?> key) {
      super.m_7350_(key);
      if (key.equals(PLANET_ID) || key.equals(BODY_KIND) || key.equals(TIER) || key.equals(PALETTE)) {
         this.m_6210_();
      }

   }

   /**
    * Defaults: tier 1, a power of 1,000,000,000 labelled "1B", and DETONATION_TICK -1. The -1
    * keeps isDetonating false, because that check is >= 0.
    */
   protected void m_8097_() {
      this.f_19804_.m_135372_(PLANET_ID, 0L);
      this.f_19804_.m_135372_(PLANET_SEED, 0L);
      this.f_19804_.m_135372_(TIER, 1);
      this.f_19804_.m_135372_(PALETTE, 0);
      this.f_19804_.m_135372_(POWER_LABEL, "1B");
      this.f_19804_.m_135372_(REQUIRED_POWER, 1_000_000_000L);
      this.f_19804_.m_135372_(BODY_KIND, 0);
      this.f_19804_.m_135372_(DETONATION_TICK, -1);
      this.f_19804_.m_135372_(FACTION, 0);
      this.f_19804_.m_135372_(CLAIM_STATUS, 0);
      this.f_19804_.m_135372_(OWNER_NAME, "");
   }

   public void m_8119_() {
      super.m_8119_();
      this.m_20334_(0.0, 0.0, 0.0);
      // Server-only sync from saved data, on every 20th f_19797_ value. Claim state is only
      // written when status or owner differ, which avoids re-setting synced slots each time.
      if (!this.m_9236_().f_46443_ && this.f_19797_ % 20 == 0 && this.m_9236_() instanceof ServerLevel serverLevel) {
         DeepSpaceSavedData saved = DeepSpaceSavedData.get(serverLevel);
         int status = saved.getPlanetStatus(this.getPlanetId());
         String owner = saved.getPlanetOwner(this.getPlanetId());
         if (status != this.getClaimStatus() || !owner.equals(this.getOwnerName())) {
            this.setClaimState(status, owner);
         }

         // An empty saved title keeps the current name. Otherwise the name is replaced only when
         // m_7770_ is null or its text differs.
         String title = saved.getPlanetName(this.getPlanetId());
         if (!title.isEmpty() && (this.m_7770_() == null || !title.equals(this.m_7770_().getString()))) {
            this.m_6593_(Component.m_237113_(title));
         }
      }

      // begin is called on every qualifying call, not just once, and receives the current stored
      // detonation tick each time.
      if (!this.m_9236_().f_46443_ && this.isDetonating() && this.m_9236_() instanceof ServerLevel detonationLevel) {
         CelestialDestructionService.begin(detonationLevel, this, this.getDetonationTick());
      }

   }

   /**
    * The fluid-related overrides report false or do nothing.
    */
   protected boolean m_20073_() {
      return false;
   }

   public boolean m_204031_(TagKey<Fluid> tag, double force) {
      return false;
   }

   public void updateFluidHeightAndDoFluidPushing() {
   }

   public void updateFluidHeightAndDoFluidPushing(Predicate<FluidState> fluidCheck) {
   }

   public boolean m_6063_() {
      return false;
   }

   public boolean m_6087_() {
      return true;
   }

   public boolean m_5829_() {
      return true;
   }

   /**
    * Width and height are both twice the visual radius, capped at 96. A moon gives 32, while a gas
    * giant's 210 is capped to 96.
    */
   public EntityDimensions m_6972_(Pose pose) {
      float diameter = Math.min(96.0F, this.getVisualRadius() * 2.0F);
      return EntityDimensions.m_20398_(diameter, diameter);
   }

   /**
    * Box around the visual centre. Ringed bodies use 1.78 × radius (78 × 1.78 ≈ 138.8); every
    * other kind uses radius + 2, so a terrestrial body gets 70.
    */
   public AABB m_6921_() {
      Vec3 center = this.getVisualCenter();
      double radius = this.isRinged() ? this.getVisualRadius() * 1.78 : this.getVisualRadius() + 2.0;
      return new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius, center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
   }

    /**
     * Routes the saved fields back through configure, which re-clamps them and rebuilds the
     * faction, label and name.
     */
    protected void m_7378_(CompoundTag tag) {
        this.configure(
              tag.m_128454_("PlanetId"),
              tag.m_128454_("PlanetSeed"),
              tag.m_128451_("Tier"),
              tag.m_128451_("Palette"),
              tag.m_128459_("RequiredPower"),
              tag.m_128451_("BodyKind")
        );
        // Presence checks decide the fallbacks: no DetonationTick means -1 (not detonating), and
        // no Faction recomputes it with the same formula configure uses.
        this.f_19804_.m_135381_(DETONATION_TICK, tag.m_128441_("DetonationTick") ? tag.m_128451_("DetonationTick") : -1);
        this.f_19804_.m_135381_(FACTION, tag.m_128441_("Faction")
                ? tag.m_128451_("Faction")
                : DeepSpaceEncounterService.factionForBody(this.getPlanetSeed(), this.getBodyKind(), this.getPlanetId(), this.getPalette()));
        this.setClaimState(tag.m_128451_("ClaimStatus"), tag.m_128461_("OwnerName"));
    }

    /**
     * Writes every synced slot under the keys read back on load; RequiredPower is stored as a
     * double.
     */
    protected void m_7380_(CompoundTag tag) {
        tag.m_128356_("PlanetId", this.getPlanetId());
        tag.m_128356_("PlanetSeed", this.getPlanetSeed());
        tag.m_128405_("Tier", this.getTier());
        tag.m_128405_("Palette", this.getPalette());
        tag.m_128347_("RequiredPower", this.getRequiredPower());
        tag.m_128405_("BodyKind", this.getBodyKind());
        tag.m_128405_("DetonationTick", this.getDetonationTick());
        tag.m_128405_("Faction", this.getFaction());
        tag.m_128405_("ClaimStatus", this.getClaimStatus());
        tag.m_128359_("OwnerName", this.getOwnerName());
    }

   public Packet<ClientGamePacketListener> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   public long getPlanetId() {
      return this.f_19804_.m_135370_(PLANET_ID);
   }

   public long getPlanetSeed() {
      return this.f_19804_.m_135370_(PLANET_SEED);
   }

   public int getTier() {
      return this.f_19804_.m_135370_(TIER);
   }

   public int getPalette() {
      return this.f_19804_.m_135370_(PALETTE);
   }

   public double getRequiredPower() {
      return (double)this.f_19804_.m_135370_(REQUIRED_POWER);
   }

   public int getBodyKind() {
      return this.f_19804_.m_135370_(BODY_KIND);
   }

   public boolean isMoon() {
      return this.getBodyKind() == MOON;
   }

   public boolean isGasGiant() {
      return this.getBodyKind() == GAS_GIANT;
   }

   public boolean isRinged() {
      return this.getBodyKind() == RINGED_PLANET;
   }

   public boolean isStar() {
      return this.getBodyKind() == STAR;
   }

   public boolean isHomeEarth() {
      return this.getPlanetId() == DeepSpaceTravel.HOME_EARTH_ID;
   }

   public boolean isHomeMoon() {
      return this.getPlanetId() == DeepSpaceTravel.HOME_MOON_ID;
   }

   public boolean isNamek() {
      return this.getPlanetId() == com.dramenix.noeabosses.CanonicalSolarSystem.NAMEK_ID;
   }

   /**
    * Gas giants and stars return false; every other kind returns true.
    */
   public boolean canLand() {
      return !this.isGasGiant() && !this.isStar();
   }

    /**
     * Palettes 6 and 7 on non-moon, non-star, non-gas-giant bodies win over the Namek and kind
     * checks. Plain planets are then labelled by tier: 3 or less is small, 6 or more is big, and
     * tier 5 gives "Planet".
     */
    public String getBodyLabel() {
        if (!this.isMoon() && !this.isStar() && !this.isGasGiant() && this.getPalette() == 6) {
            return "Stained-glass Planet";
        } else if (!this.isMoon() && !this.isStar() && !this.isGasGiant() && this.getPalette() == 7) {
            return "Toxic Planet";
        } else if (this.isNamek()) {
            return "Planet Namek";
        } else if (this.isMoon()) {
            return "Moon";
        } else if (this.isGasGiant()) {
            return "Gas Giant";
        } else if (this.isRinged()) {
            return "Ringed Planet";
        } else if (this.isStar()) {
            return this.getStellarClass();
        } else {
            return this.getTier() <= 3 ? "Small Planet" : (this.getTier() >= 6 ? "Big Planet" : "Planet");
        }
    }

   /**
    * floorMod keeps negative palettes in 0..5, so palette -1 maps to 5, "Orange Hypergiant".
    * Values 0 and 1 give "Star", and non-stars get an empty string.
    */
   public String getStellarClass() {
      if (!this.isStar()) {
         return "";
      } else {
         String stellarClass;
         switch (Math.floorMod(this.getPalette(), 6)) {
            case 2:
               stellarClass = "White Dwarf";
               break;
            case 3:
               stellarClass = "Blue Giant";
               break;
            case 4:
               stellarClass = "Red Giant";
               break;
            case 5:
               stellarClass = "Orange Hypergiant";
               break;
            default:
               stellarClass = "Star";
         }

         return stellarClass;
      }
   }

    /**
     * Non-star radii are fixed per kind. A star's base is 132 plus 8 per tier above 9, capped at
     * four steps (132..164), then scaled by class. Tier 12 with palette 4 gives (132 + 24) × 1.55
     * = 241.8.
     */
    public float getVisualRadius() {
        if (this.isMoon()) {
            return 16.0F;
        } else if (this.isGasGiant()) {
            return 105.0F;
        } else if (this.isRinged()) {
            return 78.0F;
        } else if (!this.isStar()) {
            return 68.0F;
        } else {
            float base = 44.0F * 3.0F + Math.min(4, Math.max(0, this.getTier() - 9)) * 8.0F;
            float radius;
            switch (Math.floorMod(this.getPalette(), 6)) {
                case 2:
                    radius = base * 0.78F;
                    break;      // white dwarf
                case 3:
                    radius = base * 1.18F;
                    break;      // blue giant
                case 4:
                    radius = base * 1.55F;
                    break;      // red giant
                case 5:
                    radius = base * 1.28F;
                    break;      // orange hypergiant
                default:
                    radius = base;
            }
            return radius;
        }
    }

   /**
    * Moons add 8 and other kinds add 18, so a moon's radius is 24 and a terrestrial planet's is
    * 86.
    */
   public float getKiHitRadius() {
      return this.getVisualRadius() + (float)(this.isMoon() ? 8 : 18);
   }

   /**
    * Raises the position by half of m_20206_ to reach the middle of the body.
    */
   public Vec3 getVisualCenter() {
      return this.m_20182_().m_82520_(0.0, (double)(this.m_20206_() * 0.5F), 0.0);
   }

   public int getDetonationTick() {
      return this.f_19804_.m_135370_(DETONATION_TICK);
   }

   public boolean isDetonating() {
      return this.getDetonationTick() >= 0;
   }

   public int getFaction() {
      return this.f_19804_.m_135370_(FACTION);
   }

   public int getClaimStatus() {
      return this.f_19804_.m_135370_(CLAIM_STATUS);
   }

   public String getOwnerName() {
      return this.f_19804_.m_135370_(OWNER_NAME);
   }

   /**
    * Status is clamped to 0..2 and a null owner is stored as an empty string, matching the format
    * read from DeepSpaceSavedData.
    */
   public void setClaimState(int status, String ownerName) {
      this.f_19804_.m_135381_(CLAIM_STATUS, Math.max(0, Math.min(2, status)));
      this.f_19804_.m_135381_(OWNER_NAME, ownerName == null ? "" : ownerName);
   }

   /**
    * Ignored if already detonating. Otherwise it starts at tick 0 and calls the destruction
    * service right away on a server level; after that, m_8119_ keeps calling it.
    */
   public void beginDetonation() {
      if (!this.isDetonating()) {
         this.f_19804_.m_135381_(DETONATION_TICK, 0);
         this.m_20340_(false);
         if (this.m_9236_() instanceof ServerLevel server) {
            CelestialDestructionService.begin(server, this, 0);
         }

      }
   }

   /**
    * Negative ages are raised to 0, so this setter always leaves the body detonating and cannot
    * restore the -1 sentinel.
    */
   public void setDetonationClock(int age) {
      this.f_19804_.m_135381_(DETONATION_TICK, Math.max(0, age));
   }
}
