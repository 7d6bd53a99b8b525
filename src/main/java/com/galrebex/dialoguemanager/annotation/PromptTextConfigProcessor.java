package com.galrebex.dialoguemanager.annotation;

import java.util.ResourceBundle;

public class PromptTextConfigProcessor {

    /**
     * Returns the text of the key from the prompt_text resource bundle on the classpath.
     */
    public static String getPromptText(String key) {

        return ResourceBundle.getBundle("prompt_text").getString(key);
    }
}
