/*
 * Marks a field with a prompt key; the compiler processor turns it into an assignment from the
 * bundle.
 */
package com.galrebex.dialoguemanager.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PromptTextConfig {
    String value();
}
