// Stand-in for Minecraft's player: game profile and name, inventory backing the hand and armour slots, abilities, food, item cooldowns, menus, experience level; on the server it walks, jumps and falls by its client's movement input, or flies by its client's flight (the client follows the server).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.Optional;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData f_36097_ = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private Component displayname;
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    // The open menu under its mapped name, as one caller reads it; copied from f_36096_ each tick.
    public AbstractContainerMenu containerMenu;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    /** The ticks before the player may jump again. */
    private int jumpDelay;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        this.f_19820_ = gameProfile.getId();
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        this.containerMenu = f_36096_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    /** giveExperiencePoints: the points raise the progress to the next level, and the level as it fills. */
    public void m_6756_(int points) {
        f_36079_ += points;
        f_36080_ += (float) points / m_36323_();
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * m_36323_();
            f_36078_++;
            f_36080_ /= m_36323_();
        }
    }

    /** getXpNeededForNextLevel */
    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions size) {
        return pose == Pose.STANDING ? 1.62F : super.m_6380_(pose, size);
    }

    public GameProfile getGameProfile() {
        return m_36316_();
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public void m_6885_() {
    }

    public FoodData m_36324_() {
        return f_36097_;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public ItemCooldowns getCooldowns() {
        return m_36335_();
    }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    public boolean m_7099_(Player other) {
        return true;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void awardStat(Stat<?> stat) {
        m_36246_(stat);
    }

    public void m_36246_(Stat<?> stat) {
    }

    // ---- slots: hands and armour live in the inventory ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            case FEET -> inventory.f_35975_.set(0, stack);
            case LEGS -> inventory.f_35975_.set(1, stack);
            case CHEST -> inventory.f_35975_.set(2, stack);
            case HEAD -> inventory.f_35975_.set(3, stack);
        }
    }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return inventory.f_35975_;
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_() == null) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) item.m_32052_(m_20148_());
        Vec3 look = m_20154_();
        item.m_20334_(look.f_82479_ * 0.3D, look.f_82480_ * 0.3D + 0.1D, look.f_82481_ * 0.3D);
        if (captureDrops() != null) captureDrops().add(item);
        else m_9236_().m_7967_(item);
        return item;
    }

    // On death the whole inventory falls out, unless the keepInventory rule is on.
    @Override
    protected void m_5907_() {
        super.m_5907_();
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        for (List<ItemStack> compartment : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            for (int i = 0; i < compartment.size(); i++) {
                ItemStack stack = compartment.get(i);
                if (stack.m_41619_()) continue;
                m_36176_(stack, true);
                compartment.set(i, ItemStack.f_41583_);
            }
        }
    }

    // No respawn blocks are kept by the stand-in host, so no bed or anchor gives a position.
    public static Optional<Vec3> m_36130_(ServerLevel level, BlockPos pos, float angle, boolean forced, boolean keepInventory) {
        return Optional.empty();
    }

    /** interactOn: Forge's entity-interact event, then the entity's own interaction. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return target.m_6096_(this, hand);
    }

    // A melee hit with the attack damage attribute, after Forge's attack event.
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6097_()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (damage > 0.0F && target.m_6469_(m_269291_().m_269075_(this), damage)) m_21335_(target);
    }

    public void attack(Entity target) {
        m_5706_(target);
    }

    // ---- damage ----
    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) return true;
        return abilities.f_35934_ && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_);
    }

    // Touches what it stands in: items are picked up this way.
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_21224_() || m_5833_() || m_9236_() == null) return;
        for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D), entity -> !entity.m_213877_())) {
            entity.m_6123_(this);
        }
    }

    /**
     * The client's player follows the server's: the server moves its player by the moves its client sends, as the client
     * would. Walking, the movement input pushes it along its facing at its movement speed on the ground (faster sprinting,
     * a little in the air), jump lifts it off the ground, and it falls; flying, it goes by its client's flight motion.
     */
    @Override
    public void m_7023_(Vec3 input) {
        if (m_9236_() == null || m_9236_().f_46443_ || m_5833_()) return;
        if (abilities.f_35935_ || flownByClient()) {
            if (flownByClient()) {
                m_20256_(clientFlightMotion());
            } else {
                // The game's own flight: jump climbs, sneak sinks, the input moves it at the flying speed, and the air slows it.
                m_20256_(m_20184_().m_82520_(0.0D, (f_20899_ ? 0.15D : 0.0D) - (m_6144_() ? 0.15D : 0.0D), 0.0D));
                m_19920_(abilities.m_35942_() * (m_20142_() ? 2.0F : 1.0F), input);
            }
            f_19789_ = 0.0F;
            m_6478_(MoverType.SELF, m_20184_());
            f_19789_ = 0.0F;
            if (!flownByClient()) m_20256_(m_20184_().m_82542_(0.91D, 0.6D, 0.91D));
            return;
        }
        boolean grounded = m_20096_();
        if (jumpDelay > 0) jumpDelay--;
        if (f_20899_ && grounded && jumpDelay == 0) {
            m_6135_();
            jumpDelay = 10;
        }
        float sprint = m_20142_() ? 1.3F : 1.0F;
        m_19920_(grounded ? (float) m_21133_(Attributes.f_22279_) * sprint : 0.02F * sprint, input);
        super.m_7023_(input);
    }

    /** Whether the player's own client flies it (DragonMineZ's flight sets only the client's abilities). */
    protected boolean flownByClient() {
        return false;
    }

    /** The motion the player's client flies it by. */
    protected Vec3 clientFlightMotion() {
        return Vec3.f_82478_;
    }

    public void travel(Vec3 input) {
        m_7023_(input);
    }

    // ---- save ----
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("foodLevel", f_36097_.m_38702_());
        tag.m_128350_("foodSaturationLevel", f_36097_.m_38722_());
        CompoundTag abilityTag = new CompoundTag();
        abilityTag.m_128379_("flying", abilities.f_35935_);
        abilityTag.m_128379_("mayfly", abilities.f_35936_);
        abilityTag.m_128379_("instabuild", abilities.f_35937_);
        abilityTag.m_128379_("invulnerable", abilities.f_35934_);
        tag.m_128365_("abilities", abilityTag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        if (tag.m_128441_("foodLevel")) {
            f_36097_.m_38705_(tag.m_128451_("foodLevel"));
            f_36097_.m_38717_(tag.m_128457_("foodSaturationLevel"));
        }
        if (tag.m_128441_("abilities")) {
            CompoundTag abilityTag = tag.m_128469_("abilities");
            abilities.f_35935_ = abilityTag.m_128471_("flying");
            abilities.f_35936_ = abilityTag.m_128471_("mayfly");
            abilities.f_35937_ = abilityTag.m_128471_("instabuild");
            abilities.f_35934_ = abilityTag.m_128471_("invulnerable");
        }
    }

    /** A sneaking rider gets off its vehicle on the server, as the game's rider tick lets it, and stops sneaking. */
    @Override
    public void m_8119_() {
        if (m_20159_() && m_6144_() && !m_9236_().f_46443_) {
            m_8127_();
            m_20260_(false);
        }
        super.m_8119_();
        cooldowns.m_41518_();
        if (f_36096_ != null && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) f_36096_ = f_36095_;
        containerMenu = f_36096_;
    }

    /** canEat: the invulnerable eat anything, others food that may always be eaten, or any food when hungry. */
    public boolean m_36391_(boolean canAlwaysEat) {
        return abilities.f_35934_ || canAlwaysEat || f_36097_.m_38702_() < 20;
    }

    /** eat: the food fills the player's hunger first. */
    @Override
    public ItemStack m_5584_(Level level, ItemStack food) {
        FoodProperties properties = food.m_41720_().m_41473_();
        f_36097_.m_38707_(properties.m_38744_(), properties.m_38745_());
        return super.m_5584_(level, food);
    }

    public boolean isCreative() {
        return m_7500_();
    }

    // The mapped reader of instant build goes through here, so the copy is made when it is read.
    public Abilities getAbilities() {
        abilities.instabuild = abilities.f_35937_;
        return m_150110_();
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        m_5661_(message, actionBar);
    }

    // Forge's reach: the block reach attribute when registered, else the survival default.
    public double getBlockReach() {
        double reach = m_21204_().m_22171_(ForgeMod.BLOCK_REACH.get()) ? m_21133_(ForgeMod.BLOCK_REACH.get()) : 4.5D;
        return m_7500_() ? reach + 0.5D : reach;
    }

    // Forge asks for the display name again: its name-format listeners decide it anew.
    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, m_7755_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.getDisplayname();
    }

    /** getDisplayName: the name Forge's name-format listeners gave, worked out when first asked for. */
    @Override
    public Component m_5446_() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }
}
