/*
 * Rewrites GLSL shader source text to blend custom celestial lighting uniforms into its light
 * colours, sun direction, lightmap and sky. patch() acts only on sources that contain certain
 * identifiers and lack the marker. It applies regex and literal substitutions in turn, then
 * inserts the marked uniform block before the first uniform line. If nothing changed, or no
 * uniform line exists, the original string is returned untouched.
 */
package com.dramenix.noeabosses.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ComplementaryLightingPatch {
    /**
     * Its presence makes patch() return the source unchanged, so a patched shader is never patched
     * twice.
     */
    private static final String MARKER = "// NOEA_STELLAR_LIGHTING_V1";
    private static final String UNIFORMS = MARKER + "\n"
            + "uniform float noeaCelestialActive;\n"
            + "uniform float noeaEclipse;\n"
            + "uniform float noeaSpace;\n"
            + "uniform vec3 noeaDirectLight;\n"
            + "uniform vec3 noeaAmbientLight;\n"
            + "uniform vec3 noeaSunDirection;\n"
            + "uniform vec3 noeaAtmosphereColor;\n";
    /**
     * Group 1 is the declaration up to "=", group 2 the initializer up to the first semicolon.
     */
    private static final Pattern DIRECT =
            Pattern.compile("(vec3\\s+lightColor\\s*=)([^;]+);");
    private static final Pattern AMBIENT =
            Pattern.compile("(vec3\\s+ambientColor\\s*=)([^;]+);");
    private static final Pattern SUN =
            Pattern.compile("(\\bsunVec\\s*=)([^;]+);");

    public static String patch(String source) {
        if (source == null || source.contains(MARKER)
                || !source.contains("overworldAngleRaw")
                || !source.contains("GetLuminance")) return source;

        String result = source;
        // The colour rewrite uses sunVisibility2 in its output, so it runs only when the source
        // has both identifiers.
        if (source.contains("noonClearLightColor") && source.contains("sunVisibility2")) {
            result = multiply(DIRECT, result, "noeaDirectLight");
            result = multiply(AMBIENT, result, "noeaAmbientLight");
        }

        Matcher sun = SUN.matcher(result);
        StringBuffer transformed = new StringBuffer();
        while (sun.find()) {
            String value = sun.group(2);
            String replacement;
            // Only sun assignments built from both identifiers are blended; all others are written
            // back verbatim.
            if (!value.contains("overworldAngle")
                    || !value.contains("gbufferModelView")) replacement = sun.group();
            else replacement = sun.group(1) + " mix((" + value
                    + "), normalize(mat3(gbufferModelView) * noeaSunDirection), "
                    + "noeaCelestialActive);";
            // quoteReplacement stops "$" or "\" in shader text from being read as group
            // references.
            sun.appendReplacement(transformed, Matcher.quoteReplacement(replacement));
        }
        sun.appendTail(transformed);
        result = transformed.toString();
        result = result.replace(
                "float lightmapY2 = pow2(lightmap.y);",
                "lightmap.y = mix(lightmap.y, 1.0, noeaSpace); float lightmapY2 = pow2(lightmap.y);"
        );
        // The sun-disk test is disabled while noeaCelestialActive is at least 0.5.
        result = result.replaceAll(
                "if\\s*\\(absVdotS\\s*>\\s*sunSizeFactor1\\)",
                "if (noeaCelestialActive < 0.5 && absVdotS > sunSizeFactor1)"
        );
        result = result.replace(
                "return finalSky;",
                "return mix(finalSky, mix(finalSky, vec3(GetLuminance(finalSky)) * noeaAtmosphereColor, 0.72) "
                        + "* noeaAmbientLight, noeaCelestialActive * (1.0 - noeaSpace));"
        );
        // The max() guard keeps pow away from zero or negative input, and the result dims toward
        // black as eclipse and active both reach 1.
        result = result.replace(
                "normalize(pow(lightColor, vec3(0.37)))",
                "(normalize(pow(max(lightColor, vec3(0.000001)), vec3(0.37))) "
                        + "* (1.0 - noeaCelestialActive * noeaEclipse))"
        );

        // Without any substitution no uniforms are added.
        if (result.equals(source)) return source;
        // Uniform declarations go in front of the shader's first uniform
        Matcher declaration = Pattern.compile("(?m)^\\s*uniform\\s").matcher(result);
        // With no uniform line to anchor the block, all edits are dropped, since they would refer
        // to undeclared uniforms.
        if (!declaration.find()) return source;
        return result.substring(0, declaration.start()) + UNIFORMS
                + result.substring(declaration.start());
    }

    /**
     * Turns each initializer X into mix(X * mix(1, U, active * sunVisibility2), U * k, noeaSpace)
     * with k = 1.35 for direct light and 0.22 for ambient; with noeaSpace 0 and full activity this
     * is X * U, and with noeaSpace 1 it is U * k.
     */
    private static String multiply(Pattern pattern, String text, String uniform) {
        Matcher matcher = pattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    matcher.group(1) + " mix((" + matcher.group(2)
                            + ") * mix(vec3(1.0), " + uniform
                            + ", noeaCelestialActive * sunVisibility2), " + uniform
                            + (uniform.equals("noeaDirectLight") ? " * 1.35" : " * 0.22")
                            + ", noeaSpace);"
            ));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private ComplementaryLightingPatch() {}
}
