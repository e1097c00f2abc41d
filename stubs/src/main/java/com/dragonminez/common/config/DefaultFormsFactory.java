// Stand-in for the host mod's built-in form defaults: the host's default form data is not part of the stand-in, so it adds none
package com.dragonminez.common.config;

import java.nio.file.Path;
import java.util.Map;

public class DefaultFormsFactory {
    public void createDefaultStackForms(Path folder, Map<String, FormConfig> forms) {
    }

    public void createDefaultFormsForRace(String race, Path folder, Map<String, FormConfig> forms) {
    }
}
