/*
 * The tests write a sample class into a temporary directory, compile it with the JDK compiler so
 * the annotation processor runs, and load the output through a class loader over that directory.
 * Each test then calls the generated initPromptText by reflection and checks field values, so
 * compile must come before init, and init before any field read.
 */
package com.galrebex.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.MissingResourceException;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles sample classes with the system compiler on this JVM's class path, so javac finds the
 * processor through META-INF/services as in a user's build.
 */
class PromptTextProcessorTest {

    /**
     * Each sample lands in package "sample" and can use the annotation by its simple name, which
     * is why the class names passed to init carry the "sample." prefix.
     */
    private static final String HEADER = "package sample;\n"
            + "import com.galrebex.dialoguemanager.annotation.PromptTextConfig;\n";

    /**
     * JUnit supplies a fresh directory for each test; it holds both the source file and the
     * compiled classes, so the loader returned by compile sees only this test's output.
     */
    @TempDir
    Path dir;

    private ClassLoader compile(String className, String source) throws Exception {
        // The file takes the class name because javac requires a public top-level class to sit in
        // a file of the same name.
        Path file = dir.resolve(className + ".java");
        Files.writeString(file, source);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
            // The running JVM's class path lets javac see the annotation and the processor; -d
            // writes classes into dir under package folders such as sample/.
            List<String> options = List.of("-classpath", System.getProperty("java.class.path"),
                    "-d", dir.toString());
            boolean compiled = compiler.getTask(null, files, diagnostics, options, null,
                    files.getJavaFileObjects(file)).call();
            // If compilation fails, the collected diagnostics become the assertion message.
            assertTrue(compiled, diagnostics.getDiagnostics().toString());
        }
        // Classes not found in dir, such as the annotation type, come from the test's own loader.
        return new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader());
    }

    private static Object init(ClassLoader loader, String className) throws Exception {
        Object instance = loader.loadClass(className).getDeclaredConstructor().newInstance();
        // getMethod finds only public methods, so this relies on the generated method being
        // public; any exception it throws reaches the caller wrapped in InvocationTargetException.
        instance.getClass().getMethod("initPromptText").invoke(instance);
        return instance;
    }

    private static Object field(Object instance, String name) throws Exception {
        // Without setAccessible this reads only public fields, which is why every sample field is
        // public.
        return instance.getClass().getDeclaredField(name).get(instance);
    }

    @Test
    void markedFieldsGetTheTextOfTheirOwnKeys() throws Exception {
        ClassLoader loader = compile("Greeter", HEADER + "public class Greeter {\n"
                + "  @PromptTextConfig(\"greeting\") public String hello;\n"
                + "  @PromptTextConfig(\"farewell\") public String bye;\n"
                + "}\n");
        Object greeter = init(loader, "sample.Greeter");
        assertEquals("Hello there", field(greeter, "hello"));
        assertEquals("See you soon", field(greeter, "bye"));
    }

    @Test
    void existingBodyIsReplacedAndNestedClassGetsItsOwnMethod() throws Exception {
        ClassLoader loader = compile("Screen", HEADER + "public class Screen {\n"
                + "  @PromptTextConfig(\"title\") public String title;\n"
                + "  public String other;\n"
                + "  public void initPromptText() { title = \"old\"; other = \"old\"; }\n"
                + "  public static class Dialog {\n"
                + "    @PromptTextConfig(\"farewell\") public String bye;\n"
                + "  }\n"
                + "}\n");
        Object screen = init(loader, "sample.Screen");
        assertEquals("Main menu", field(screen, "title"));
        // The hand-written body set this field to "old", so null shows that body was replaced
        // rather than kept.
        assertNull(field(screen, "other"));
        // The binary name with $ loads the nested class, which gets its own initPromptText.
        assertEquals("See you soon", field(init(loader, "sample.Screen$Dialog"), "bye"));
    }

    @Test
    void classWithNoPackageOrImportsGetsTheImportBeforeIt() throws Exception {
        // Without HEADER the class is in the default package, so the annotation is fully
        // qualified.
        ClassLoader loader = compile("Bare", "public class Bare {\n"
                + "  @com.galrebex.dialoguemanager.annotation.PromptTextConfig(\"title\")"
                + " public String title;\n"
                + "}\n");
        assertEquals("Main menu", field(init(loader, "Bare"), "title"));
    }

    @Test
    void keyMissingFromTheBundleThrows() throws Exception {
        ClassLoader loader = compile("Broken", HEADER + "public class Broken {\n"
                + "  @PromptTextConfig(\"absent\") public String text;\n"
                + "}\n");
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> init(loader, "sample.Broken"));
        // Unwrapping the cause shows the failure came from inside initPromptText when it looked up
        // "absent".
        assertInstanceOf(MissingResourceException.class, thrown.getCause());
    }
}
