/*
 * Draws a living entity's model with the tint and shape variant that WildlifeAppearanceClient
 * holds for it. With no color it renders the model unchanged. Otherwise it multiplies the color
 * into the tint, snapshots the head, body and leg parts of quadruped or chicken models, bends them
 * for the chosen shape, renders, and may add a squid or crown mesh on the head. The finally block
 * restores every captured part and closes the pose entry, so the edits last for this one call
 * only. Both add-on meshes are built once when the class loads.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.mixin.client.ChickenModelAccessor;
import com.dramenix.noeabosses.mixin.client.QuadrupedModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public final class WildlifeMorphRenderer {

    // Snapshot of a model part's pose so it can be restored after rendering
    private record PartState(
            ModelPart p,
            float x,
            float y,
            float z,
            float sx,
            float sy,
            float sz,
            boolean visible
    ){
        /**
         * Copies the part's current offsets, scales and visibility; it must run before any shape
         * edits so restore puts back the untouched values.
         */
        PartState(ModelPart p){
            this(
                    p,
                    p.f_104200_,
                    p.f_104201_,
                    p.f_104202_,
                    p.f_233553_,
                    p.f_233554_,
                    p.f_233555_,
                    p.f_104207_
            );
        }

        /**
         * Writes the captured values back onto the same part object; without it, edits would stay
         * on the model and show up in later render calls.
         */
        void restore(){
            p.f_104200_=x;
            p.f_104201_=y;
            p.f_104202_=z;
            p.f_233553_=sx;
            p.f_233554_=sy;
            p.f_233555_=sz;
            p.f_104207_=visible;
        }
    }

    /**
     * Built once and reused for every entity; tentacle rotations are rewritten on each draw before
     * rendering.
     */
    private static final ModelPart SQUID
            = squid();

    private static final ModelPart CROWN
            = crown();

    private WildlifeMorphRenderer(){}

    public static void render(
            EntityModel<?> model,
            PoseStack pose,
            VertexConsumer v,
            int light,
            int overlay,
            float r,
            float g,
            float b,
            float a,
            LivingEntity entity,
            float partial
    ){
        int color =
                WildlifeAppearanceClient.color(entity);

        // A negative color means no appearance entry, so the model is drawn with the caller's tint
        // and no part is touched.
        if(color<0){
            model.m_7695_(
                    pose,
                    v,
                    light,
                    overlay,
                    r,
                    g,
                    b,
                    a
            );
            return;
        }

        // The color is packed as 0xRRGGBB; for 0xFF8000 the tint becomes r*1, g*128/255 (about
        // 0.5) and b*0, so the channels scale the incoming tint rather than replace it.
        r*=((color>>16)&255)/255f;
        g*=((color>>8)&255)/255f;
        b*=(color&255)/255f;

        int shape =
                WildlifeAppearanceClient.shape(entity);

        ArrayList<PartState> states =
                new ArrayList<>();

        ModelPart head=null;

        List<ModelPart> legs =
                List.of();

        List<ModelPart> raised =
                List.of();

        // Stays 0 for other model types, so shape 1 then moves nothing; shapes 2 to 4 also do
        // nothing there because head stays null.
        float legLength=0;

        if(model instanceof QuadrupedModelAccessor q){

            head=q.noeabosses$getHead();

            legs=List.of(
                    q.noea$leftFront(),
                    q.noeabosses$getRightFrontLeg(),
                    q.noea$leftHind(),
                    q.noea$rightHind()
            );

            raised=List.of(
                    head,
                    q.noeabosses$getBody()
            );

            // For shape 1 this gives an extension of 12*0.45 = 5.4 units; the chicken's 5 gives
            // 2.25.
            legLength=12;
        }

        else if(model instanceof ChickenModelAccessor c){

            head=c.noea$head();

            legs=List.of(
                    c.noea$leftLeg(),
                    c.noea$rightLeg()
            );

            raised=List.of(
                    head,
                    c.noea$body(),
                    c.noea$beak(),
                    c.noea$wattle(),
                    c.noea$leftWing(),
                    c.noea$rightWing()
            );

            legLength=5;
        }

        // Snapshots are taken before the m_6162_ check and the shape edits, so the finally block
        // can undo every change made below.
        for(ModelPart part:raised){
            states.add(
                    new PartState(part)
            );
        }

        for(ModelPart part:legs){
            states.add(
                    new PartState(part)
            );
        }

        pose.m_85836_();

        try{

            // When entity.m_6162_() is true the shape is forced to 0 and only the tint applies.
            if(entity.m_6162_()){
                shape=0;
            }

            if(shape==1){

                // Lengthen the legs and lift everything above them
                float extension=
                        legLength*.45f;

                // Moving head and body up by the same amount as the leg tops keeps them attached
                // to the stretched legs.
                for(ModelPart p:raised){
                    p.f_104201_-=extension;
                }

                for(ModelPart p:legs){
                    p.f_104201_-=extension;
                    // Scales the leg's value captured as sy by 1.45 so its length matches the 45%
                    // extension.
                    p.f_233554_*=1.45f;
                }
            }

            // Widens the head along the two scales captured as sx and sz, leaving its height
            // alone.
            if(shape==4&&head!=null){
                head.f_233553_*=1.2f;
                head.f_233555_*=1.12f;
            }

            // Hides the head so the squid mesh drawn after the model takes its place.
            if(shape==2&&head!=null){
                head.f_104207_=false;
            }

            model.m_7695_(
                    pose,
                    v,
                    light,
                    overlay,
                    r,
                    g,
                    b,
                    a
            );

            // The add-on is drawn in a nested pose entry after head.m_104299_(pose), so it is
            // placed relative to the head part and that change is dropped before the outer entry
            // closes.
            if(
                    head!=null
                            &&(shape==2||shape==3)
            ){

                pose.m_85836_();
                head.m_104299_(pose);

                if(shape==2){

                    for(int i=0;i<6;i++){

                        ModelPart t =
                                SQUID.m_171324_("t"+i);

                        // Each tentacle swings between 0.04 and 0.22 around 0.13; adding i offsets
                        // the phase so the six tentacles don't move together.
                        t.f_104203_=
                                .13f
                                        +(float)Math.sin(
                                        (entity.f_19797_
                                                +partial)*.12+i
                                )*.09f;
                    }

                    SQUID.m_104306_(
                            pose,
                            v,
                            light,
                            overlay,
                            r,
                            g,
                            b,
                            a
                    );
                }

                else{

                    if(model instanceof ChickenModelAccessor){
                        // Only chicken models get this -0.125 shift before the crown is drawn.
                        pose.m_85837_(0,-.125,0);
                    }

                    CROWN.m_104306_(
                            pose,
                            v,
                            light,
                            overlay,
                            r,
                            g,
                            b,
                            a
                    );
                }

                pose.m_85849_();
            }

        }

        finally{

            // Runs even when rendering throws, so no part is left moved, scaled or hidden.
            for(PartState state:states){
                state.restore();
            }

            pose.m_85849_();
        }
    }

    private static ModelPart squid(){

        MeshDefinition mesh =
                new MeshDefinition();

        PartDefinition root =
                mesh.m_171576_();

        // The mantle is an 8 by 8 by 8 box with a small 4 by 3 by 1 box on its -z face at z -8.
        root.m_171599_(
                "mantle",
                CubeListBuilder
                        .m_171558_()
                        .m_171514_(0,0)
                        .m_171481_(
                                -4,
                                -5,
                                -7,
                                8,
                                8,
                                8
                        )
                        .m_171514_(16,16)
                        .m_171481_(
                                -2,
                                -2,
                                -8,
                                4,
                                3,
                                1
                        ),
                PartPose.f_171404_
        );

        for(int i=0;i<6;i++){

            // Column i%3 gives x of -3.25, 0 or 3.25 and row i/3 gives z of -6 or -1, so six
            // tentacles sit in two rows of three, all hanging from y 3.
            float x=
                    -3.25f
                            +(i%3)*3.25f;

            float z=
                    -6
                            +(i/3)*5;

            root.m_171599_(
                    "t"+i,
                    CubeListBuilder
                            .m_171558_()
                            .m_171514_(0,16)
                            .m_171481_(
                                    -.75f,
                                    0,
                                    -.75f,
                                    1.5f,
                                    5,
                                    1.5f
                            ),
                    PartPose.m_171419_(
                            x,
                            3,
                            z
                    )
            );
        }

        // Both meshes use a 64 by 32 texture layout and are drawn into the caller's vertex
        // consumer.
        return LayerDefinition.m_171565_(
                mesh,
                64,
                32
        ).m_171564_();
    }

    private static ModelPart crown(){

        MeshDefinition mesh =
                new MeshDefinition();

        PartDefinition root =
                mesh.m_171576_();

        // Three crests sit 2.7 apart at x -2.7, 0 and 2.7; i%2 makes the middle one 4 tall and the
        // outer ones 3, all ending at y 0 of their box.
        for(int i=0;i<3;i++){

            root.m_171599_(
                    "crest"+i,
                    CubeListBuilder
                            .m_171558_()
                            .m_171514_(0,0)
                            .m_171481_(
                                    -.8f,
                                    -3-(i%2),
                                    0,
                                    1.6f,
                                    3+(i%2),
                                    2
                            ),
                    PartPose.m_171419_(
                            (i-1)*2.7f,
                            -4,
                            -3
                    )
            );
        }

        return LayerDefinition.m_171565_(
                mesh,
                64,
                32
        ).m_171564_();
    }
}
