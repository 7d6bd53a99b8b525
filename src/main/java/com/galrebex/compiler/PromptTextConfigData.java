/*
 * Holds one annotated field's name and the prompt key read from its annotation.
 */
package com.galrebex.compiler;

public class PromptTextConfigData {
    public final String promptKey;
    public final String fieldName;

    public PromptTextConfigData(String promptKey, String fieldName) {
        this.promptKey = promptKey;
        this.fieldName = fieldName;
    }
}
