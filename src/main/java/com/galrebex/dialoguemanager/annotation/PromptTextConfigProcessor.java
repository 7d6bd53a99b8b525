package com.galrebex.dialoguemanager.annotation;

public class PromptTextConfigProcessor {

    /**
     * Returns a fixed string, whatever key is given.
     */
    public static String getPromptText(String key) {

        return "xxx";
    }
}
