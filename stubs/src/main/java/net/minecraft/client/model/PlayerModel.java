// Stand-in for the game's player model: the humanoid parts plus the outer layers
package net.minecraft.client.model;

import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableList;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;
    /**
     * Only stored in this stub; Minecraft's PlayerModel also uses it to shift slim arms when
     * placing a held item.
     */
    private final boolean slim;

    /**
     * This stub reads no ear or cloak part, though Minecraft's PlayerModel takes both.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
        this.f_103376_ = root.m_171324_("left_pants");
        this.f_103377_ = root.m_171324_("right_pants");
        this.f_103378_ = root.m_171324_("jacket");
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return Iterables.concat(super.m_5608_(), ImmutableList.of(this.f_103376_, this.f_103377_, this.f_103374_,
                this.f_103375_, this.f_103378_));
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        this.f_103376_.m_104315_(this.f_102814_);
        this.f_103377_.m_104315_(this.f_102813_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103378_.m_104315_(this.f_102810_);
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        this.f_103374_.f_104207_ = visible;
        this.f_103375_.f_104207_ = visible;
        this.f_103376_.f_104207_ = visible;
        this.f_103377_.f_104207_ = visible;
        this.f_103378_.f_104207_ = visible;
    }
}
