/*
 * Finds a named anchor part (head, body, tail base, right limb, right wing or a segment) on any
 * entity model and applies that part's transforms to a PoseStack. translate is the entry point: it
 * tries the strategy for the requested anchor, then the body, then the model root. Each strategy
 * first searches a HierarchicalModel's part tree by normalized child name. It then falls back to
 * accessor interfaces for specific model shapes, and finally to reflection over ModelPart fields.
 * Found tree paths and reflected fields are kept in two static maps keyed by model class and
 * normalized names.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.mixin.client.AxolotlModelAccessor;
import com.dramenix.noeabosses.mixin.client.CamelModelAccessor;
import com.dramenix.noeabosses.mixin.client.EnderDragonModelAccessor;
import com.dramenix.noeabosses.mixin.client.ModelPartAccessor;
import com.dramenix.noeabosses.mixin.client.OcelotModelAccessor;
import com.dramenix.noeabosses.mixin.client.QuadrupedModelAccessor;
import com.dramenix.noeabosses.mixin.client.TadpoleModelAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

/** Locates common body anchors across different entity model types. */
final class FusionMobModelAnchors {
    /**
     * Caps on the tree search: MAX_DEPTH bounds how many levels findPath descends, and MAX_PARTS
     * bounds both the total findPath calls per search and how many parts pathBelongsTo scans.
     */
    private static final int MAX_DEPTH = 10;
    private static final int MAX_PARTS = 160;

    /**
     * Names are compared after normalize, so case and underscores are ignored, and entries are
     * tried in list order at each tree level.
     */
    private static final String[] HEAD_NAMES = {"center_head", "head", "head_parts", "head_main", "upper_head", "helmet", "lid"};
    private static final String[] BODY_NAMES = {"body", "bone", "root"};
    private static final String[] TAIL_NAMES = {"tail", "tail_base", "tail1"};
    /**
     * Pairs such as right_arm and rightarm normalize to the same key, so either spelling reaches
     * the same children.
     */
    private static final String[] LIMB_NAMES = {"right_arm", "rightarm", "arm_right", "right_front_leg", "rightfrontleg", "front_right_leg", "right_front_baby_leg", "right_wing", "rightwing"};

    /**
     * Both caches are static and shared by every model; a PATH_CACHE entry holds the ModelPart
     * objects of whichever instance filled it, which pathBelongsTo checks before reuse.
     */
    private static final Map<PathKey, List<ModelPart>> PATH_CACHE = new HashMap<>();
    /**
     * Maps a model class and normalized name to a reflected field; computeIfAbsent stores nothing
     * when findField returns null, so absent fields are looked up again on each call.
     */
    private static final Map<FieldKey, Field> FIELD_CACHE = new HashMap<>();

    private FusionMobModelAnchors() {
    }

    /**
     * Tries HeadedModel, the quadruped accessor and the dragon accessor in that order, then a
     * reflected field named like an entry of HEAD_NAMES; may return null.
     */
    static ModelPart head(EntityModel<?> model) {
        if (model instanceof HeadedModel headed) {
            return headed.m_5585_();
        }
        if (model instanceof QuadrupedModelAccessor accessor) {
            return accessor.noeabosses$getHead();
        }
        if (model instanceof EnderDragonModelAccessor accessor) {
            return accessor.noeabosses$getHead();
        }
        return reflectedPart(model, HEAD_NAMES);
    }

    /**
     * Same order as head, ending with a reflected field from LIMB_NAMES; returns null when nothing
     * matches.
     */
    static ModelPart rightLimb(EntityModel<?> model) {
        if (model instanceof HumanoidModel<?> humanoid) {
            return humanoid.f_102811_;
        }
        if (model instanceof QuadrupedModelAccessor accessor) {
            return accessor.noeabosses$getRightFrontLeg();
        }
        if (model instanceof EnderDragonModelAccessor accessor) {
            return accessor.noeabosses$getRightFrontLeg();
        }
        return reflectedPart(model, LIMB_NAMES);
    }

    /**
     * Returns true once some transform was applied. Example: TAIL_BASE on a model with no tail
     * falls to translateBody, then to translateRoot, so false comes back only when the model is
     * not hierarchical and every earlier step failed.
     */
    static boolean translate(PoseStack poses, EntityModel<?> model, FusionMobAttachmentProfiles.Anchor anchor) {
        boolean translated = switch (anchor) {
            case HEAD -> translateHead(poses, model);
            case BODY -> translateBody(poses, model);
            case TAIL_BASE -> translateTailBase(poses, model);
            case RIGHT_LIMB -> translateRightLimb(poses, model);
            case RIGHT_WING -> translateRightWing(poses, model);
            case SEGMENT_ZERO -> translateRootChild(poses, model, "segment0");
            case SEGMENT_TWO -> translateRootChild(poses, model, "segment2");
        };
        // BODY skips this retry because its own attempt has just failed.
        if (!translated && anchor != FusionMobAttachmentProfiles.Anchor.BODY) translated = translateBody(poses, model);
        if (!translated) translated = translateRoot(poses, model);
        return translated;
    }

    /**
     * The Camel branch applies root, root's body child and the head in parent-to-child order, and
     * returns false without touching poses when root has no body child.
     */
    private static boolean translateHead(PoseStack poses, EntityModel<?> model) {
        if (translateNamedPath(poses, model, HEAD_NAMES)) return true;
        if (model instanceof CamelModelAccessor accessor) {
            ModelPart root = accessor.noeabosses$getRoot();
            if (!root.m_233562_("body")) return false;
            root.m_104299_(poses);
            root.m_171324_("body").m_104299_(poses);
            accessor.noeabosses$getHead().m_104299_(poses);
            return true;
        }
        if (model instanceof AxolotlModelAccessor accessor) {
            accessor.noeabosses$getBody().m_104299_(poses);
            accessor.noeabosses$getHead().m_104299_(poses);
            return true;
        }
        if (model instanceof OcelotModelAccessor accessor) {
            accessor.noeabosses$getHead().m_104299_(poses);
            return true;
        }
        // Generic fallback through head(); only a null result reaches the last line.
        ModelPart head = head(model);
        if (head != null) {
            head.m_104299_(poses);
            return true;
        }
        return translateNamedPath(poses, model, HEAD_NAMES);
    }

    private static boolean translateBody(PoseStack poses, EntityModel<?> model) {
        if (translateNamedPath(poses, model, BODY_NAMES)) return true;
        if (model instanceof CamelModelAccessor accessor) {
            ModelPart root = accessor.noeabosses$getRoot();
            if (!root.m_233562_("body")) return false;
            root.m_104299_(poses);
            root.m_171324_("body").m_104299_(poses);
            return true;
        }
        if (model instanceof AxolotlModelAccessor accessor) {
            accessor.noeabosses$getBody().m_104299_(poses);
            return true;
        }
        if (model instanceof OcelotModelAccessor accessor) {
            accessor.noeabosses$getBody().m_104299_(poses);
            return true;
        }
        if (model instanceof QuadrupedModelAccessor accessor) {
            accessor.noeabosses$getBody().m_104299_(poses);
            return true;
        }
        if (model instanceof TadpoleModelAccessor accessor) {
            // Only the root's body child is applied, not the root itself; a missing child yields
            // false.
            return translateChild(poses, accessor.noeabosses$getRoot(), "body");
        }
        ModelPart body = reflectedPart(model, BODY_NAMES);
        if (body == null) return false;
        body.m_104299_(poses);
        return true;
    }

    private static boolean translateTailBase(PoseStack poses, EntityModel<?> model) {
        if (translateNamedPath(poses, model, TAIL_NAMES)) return true;
        if (model instanceof OcelotModelAccessor accessor) {
            accessor.noeabosses$getTailBase().m_104299_(poses);
            return true;
        }
        if (model instanceof AxolotlModelAccessor accessor) {
            // The axolotl tail is applied after the body it hangs from.
            accessor.noeabosses$getBody().m_104299_(poses);
            accessor.noeabosses$getTail().m_104299_(poses);
            return true;
        }
        ModelPart tail = reflectedPart(model, TAIL_NAMES);
        if (tail == null) return false;
        tail.m_104299_(poses);
        return true;
    }

    private static boolean translateRightLimb(PoseStack poses, EntityModel<?> model) {
        if (translateNamedPath(poses, model, LIMB_NAMES)) return true;
        if (model instanceof AxolotlModelAccessor axolotl) {
            axolotl.noeabosses$getBody().m_104299_(poses);
            axolotl.noeabosses$getRightFrontLeg().m_104299_(poses);
            return true;
        }
        if (model instanceof OcelotModelAccessor ocelot) {
            ocelot.noeabosses$getRightFrontLeg().m_104299_(poses);
            return true;
        }
        ModelPart limb = rightLimb(model);
        if (limb != null) {
            limb.m_104299_(poses);
            return true;
        }
        // Models with no resolvable limb part use m_6002_ for the right arm, then shift y by
        // -0.67.
        if (model instanceof ArmedModel armed) {
            armed.m_6002_(HumanoidArm.RIGHT, poses);
            poses.m_85837_(0.0, -0.67, 0.0);
            return true;
        }
        return false;
    }

    private static boolean translateRightWing(PoseStack poses, EntityModel<?> model) {
        // Only the tree search is tried, so non-hierarchical models return false and translate
        // falls back to the body.
        return translateNamedPath(poses, model, "right_wing", "rightwing");
    }

    private static boolean translateRoot(PoseStack poses, EntityModel<?> model) {
        if (model instanceof HierarchicalModel<?> hierarchical) {
            hierarchical.m_142109_().m_104299_(poses);
            return true;
        }
        return false;
    }

    private static boolean translateRootChild(PoseStack poses, EntityModel<?> model, String child) {
        return translateNamedPath(poses, model, child);
    }

    /**
     * Applies only the child's m_104299_, not the parent's; a null parent or missing child gives
     * false.
     */
    private static boolean translateChild(PoseStack poses, ModelPart parent, String child) {
        if (parent == null || !parent.m_233562_(child)) return false;
        parent.m_171324_(child).m_104299_(poses);
        return true;
    }

    /**
     * Applies the root, then each path part from the root's child down to the matched part, so
     * every ancestor precedes the target. Non-hierarchical models and empty paths leave poses
     * untouched.
     */
    private static boolean translateNamedPath(PoseStack poses, EntityModel<?> model, String... names) {
        if (!(model instanceof HierarchicalModel<?> hierarchical)) return false;
        List<ModelPart> path = cachedPath(model.getClass(), hierarchical.m_142109_(), names);
        if (path.isEmpty()) return false;
        hierarchical.m_142109_().m_104299_(poses);
        for (ModelPart part : path) part.m_104299_(poses);
        return true;
    }

    private static List<ModelPart> cachedPath(Class<?> modelClass, ModelPart root, String... requestedNames) {
        // The key joins the normalized names, e.g. BODY_NAMES gives body|bone|root, so lists that
        // differ only by case or underscores share an entry.
        PathKey key = new PathKey(modelClass, String.join("|", normalized(requestedNames)));
        List<ModelPart> cached = PATH_CACHE.get(key);
        // Reuses a cached path only when its first part lies under this root, because one model
        // class can have several instances with distinct parts; otherwise it searches again and
        // overwrites the entry.
        if (cached != null && pathBelongsTo(root, cached)) return cached;

        ArrayList<ModelPart> path = new ArrayList<>();
        int[] visited = new int[1];
        // A one-element array lets every recursive call share and advance the same counter.
        if (!findPath(root, requestedNames, 0, visited, path)) {
            path.clear();
        }
        // Only non-empty paths are cached; empty results are searched again on later calls.
        List<ModelPart> result = List.copyOf(path);
        if (!result.isEmpty()) PATH_CACHE.put(key, result);
        return result;
    }

    /**
     * Depth-first: at each level every wanted name, in order, is compared with all direct children
     * before any child is entered, so a match here beats deeper ones. path gathers the parts from
     * parent's child down to the match, excluding parent, and a failed branch removes its part
     * again.
     */
    private static boolean findPath(ModelPart parent, String[] wanted, int depth, int[] visited, List<ModelPart> path) {
        // The counter rises on every call, so one search inspects at most MAX_PARTS parts across
        // all branches; depth starts at 0 for the root, so matches can lie up to MAX_DEPTH levels
        // below it.
        if (parent == null || depth >= MAX_DEPTH || visited[0]++ >= MAX_PARTS) return false;
        // Reads the child map through the ModelPartAccessor mixin, which must be applied to
        // ModelPart.
        Map<String, ModelPart> children = ((ModelPartAccessor) parent).noeabosses$getChildren();
        for (String name : wanted) {
            for (var entry : children.entrySet()) {
                if (normalize(entry.getKey()).equals(normalize(name))) {
                    path.add(entry.getValue());
                    return true;
                }
            }
        }
        for (var entry : children.entrySet()) {
            path.add(entry.getValue());
            if (findPath(entry.getValue(), wanted, depth + 1, visited, path)) return true;
            path.remove(path.size() - 1);
        }
        return false;
    }

    private static boolean pathBelongsTo(ModelPart root, List<ModelPart> path) {
        if (path.isEmpty()) return true;
        // Compares by identity against the first MAX_PARTS entries of root.m_171331_().
        return root.m_171331_().limit(MAX_PARTS).anyMatch(part -> part == path.get(0));
    }

    /**
     * Tries each name in order and returns the first field whose value is a ModelPart; a null
     * value or an IllegalAccessException moves on to the next name.
     */
    private static ModelPart reflectedPart(EntityModel<?> model, String... names) {
        for (String name : names) {
            FieldKey key = new FieldKey(model.getClass(), normalize(name));
            Field field = FIELD_CACHE.computeIfAbsent(key, ignored -> findField(model.getClass(), name));
            if (field == null) continue;
            try {
                Object value = field.get(model);
                if (value instanceof ModelPart part) return part;
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * Walks declared fields from the class up through its superclasses, stopping before Object,
     * and accepts only fields of exact type ModelPart with a matching normalized name; if
     * setAccessible throws, it returns null rather than trying further classes.
     */
    private static Field findField(Class<?> type, String requested) {
        for (Class<?> cursor = type; cursor != null && cursor != Object.class; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (field.getType() != ModelPart.class) continue;
                if (!normalize(field.getName()).equals(normalize(requested))) continue;
                try {
                    field.setAccessible(true);
                    return field;
                } catch (RuntimeException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String[] normalized(String[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = normalize(values[i]);
        return out;
    }

    /**
     * Example: Right_Front_Leg becomes rightfrontleg; null maps to the empty string instead of
     * throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "");
    }

    /**
     * Records compare by value, so keys built from an equal class and string find the same map
     * entry.
     */
    private record PathKey(Class<?> modelClass, String names) {}

    private record FieldKey(Class<?> modelClass, String name) {}
}
