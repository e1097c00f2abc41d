/*
 * Adds frame paths from a bundled list to the sets that BlinkFrames.load returns for the eye and
 * mouth indexes. The index name picks a prefix, and the list is read line by line. Lines
 * containing /faces/ plus that prefix are merged with the original set.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.NoeaBossesMod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Layers Noea's Sphinxian faces into DMZBlink/DMZMouth's existing frame lists.
 */
@Pseudo
@Mixin(targets = "com.gustavo.dmzblink.BlinkFrames", remap = false)
public abstract class SphinxianFaceAnimationsMixin {
    @Inject(method = "load(Ljava/lang/String;)Ljava/util/Set;", at = @At("RETURN"), cancellable = true, require = 0)
    private static void noea$addSphinxianFrames(String indexFile, CallbackInfoReturnable<Set<String>> callback) {
        // Only the two DMZ face indexes may receive Sphinxian frames.
        String prefix;
        switch (indexFile) {
            case "/dmzblink_index.txt" -> prefix = "sphinxian_eye_";
            case "/dmzmouth_index.txt" -> prefix = "sphinxian_mouth_";
            default -> prefix = null;
        }
        if (prefix == null) return;
        try (InputStream stream = NoeaBossesMod.class
                .getResourceAsStream("/META-INF/noea-face-animations.txt")) {
            // A missing resource returns early and keeps the original frames.
            if (stream == null) return;
            // Merging into a new HashSet leaves the returned set unmodified, and a path that is
            // already present is kept only once.
            Set<String> paths = new HashSet<>(callback.getReturnValue());
            // For the mouth index, a line such as a/faces/sphinxian_mouth_1.png is kept and eye
            // lines are dropped. The match is a substring anywhere in the line.
            new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines()
                    .filter(path -> path.contains("/faces/" + prefix))
                    .forEach(paths::add);
            callback.setReturnValue(paths);
        } catch (IOException | UncheckedIOException ignored) {
            // An unreadable frame list leaves the original frames unchanged.
        }
    }
}
