// Stand-in for Minecraft's animal: fed its food (wheat) by a player it falls in love for 600 ticks, and its breed goal has two in love breed: the child from its breed offspring, after Forge's baby spawn event.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /** registerGoals: each animal of the game registers its breed goal. */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(2, new BreedGoal(this, 1.0D));
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (m_146764_() != 0) inLove = 0;
        if (inLove > 0) inLove--;
    }

    /** isFood */
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42405_);
    }

    /** mobInteract: an adult that can fall in love eats the food held out and falls in love. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!m_6898_(stack)) return super.m_6071_(player, hand);
        if (!m_9236_().f_46443_ && m_146764_() == 0 && m_5957_()) {
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            m_27595_(player);
            return InteractionResult.SUCCESS;
        }
        return m_9236_().f_46443_ ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    public boolean m_5957_() {
        return inLove <= 0;
    }

    public void m_27595_(Player player) {
        inLove = 600;
    }

    public boolean m_27593_() {
        return inLove > 0;
    }

    public void m_27594_() {
        inLove = 0;
    }

    /** canMate: another in love of its kind (the stand-in's plain animals share one class, so its type too). */
    public boolean m_7848_(Animal other) {
        return other != this && other.getClass() == getClass() && other.m_6095_() == m_6095_() && m_27593_() && other.m_27593_();
    }

    /** getBreedOffspring: a young one of its own type. */
    public AgeableMob m_142606_(ServerLevel level, AgeableMob partner) {
        return (AgeableMob) m_6095_().m_20615_(level);
    }

    /** spawnChildFromBreeding: Forge's event first (cancelled, the parents only rest); the child is born a baby where this parent stands. */
    public void m_27563_(ServerLevel level, Animal partner) {
        BabyEntitySpawnEvent event = new BabyEntitySpawnEvent(this, m_142606_(level, partner));
        boolean cancelled = MinecraftForge.EVENT_BUS.post(event);
        AgeableMob child = event.getChild();
        if (cancelled || child != null) rest(partner);
        if (cancelled || child == null) return;
        child.m_6863_(true);
        child.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
        level.m_7967_(child);
    }

    /** Both parents wait 6000 ticks before they can breed again. */
    private void rest(Animal partner) {
        m_146762_(6000);
        partner.m_146762_(6000);
        m_27594_();
        partner.m_27594_();
    }
}
