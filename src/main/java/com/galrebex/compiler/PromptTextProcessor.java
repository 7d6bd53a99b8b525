/*
 * Rewrites the javac syntax trees of classes whose fields carry PromptTextConfig so that each such
 * field is filled from the prompt text bundle. In each round, process groups the annotated fields
 * by their enclosing class and adds an import of PromptTextConfigProcessor to that class's
 * compilation unit. It then looks for the class's initPromptText method: a missing one is
 * generated and placed first among the members, and an existing one has its body replaced. The
 * javac helpers set in init are shared by all these steps, so init must run before process.
 */
package com.galrebex.compiler;

import com.google.auto.service.AutoService;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreePath;
import com.sun.tools.javac.api.JavacTrees;
import com.sun.tools.javac.code.Flags;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.processing.JavacProcessingEnvironment;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.ListBuffer;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;
import com.galrebex.dialoguemanager.annotation.PromptTextConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

@AutoService(Processor.class)
public class PromptTextProcessor extends AbstractProcessor {
    public static final String IMPORT_CLASS = "com.galrebex.dialoguemanager.annotation.PromptTextConfigProcessor";
    private Messager messager;
    /**
     * The javac-specific helpers below are set once in init and reused for every tree that is
     * read, built or named.
     */
    private JavacTrees trees;
    private TreeMaker treeMaker;
    private Names names;

    /**
     * Keyed by element identity, so all annotated fields of one class collect in a single list, in
     * the order the round reports them.
     */
    final Map<TypeElement, List<PromptTextConfigData>> typeElementListMap = new IdentityHashMap<>();

    /**
     * Classes whose compilation unit already got the import, so later rounds do not insert it
     * again.
     */
    final List<Element> mTypeElements = new ArrayList<>();


    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        // The cast needs javac's own environment; under another compiler it throws
        // ClassCastException.
        Context context = ((JavacProcessingEnvironment) processingEnv).getContext();
        messager = processingEnv.getMessager();
        trees = JavacTrees.instance(processingEnv);
        treeMaker = TreeMaker.instance(context);
        names = Names.instance(context);
        log("PromptTextProcessor : %s", " ................ int ...................");
    }


    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        log("process : %s", "  called...");

        Set<? extends Element> set = roundEnv.getElementsAnnotatedWith(PromptTextConfig.class);
        for (Element element : set) {
            // The annotation targets fields only, so the enclosing element is the declaring class
            // or interface.
            TypeElement clzElement = (TypeElement) element.getEnclosingElement();
            if (clzElement == null) continue;
            List<PromptTextConfigData> promptTextConfigDataList = typeElementListMap.get(clzElement);
            if (promptTextConfigDataList == null) {
                promptTextConfigDataList = new ArrayList<>();
            }
            log("%s  is processing ...", clzElement.getSimpleName());
            PromptTextConfig promptTextConfig = element.getAnnotation(PromptTextConfig.class);
            String value = promptTextConfig.value();
            String fieldName = element.getSimpleName().toString();
            log("PromptTextConfig value :%s filed : %s", value, fieldName);
            promptTextConfigDataList.add(new PromptTextConfigData(value, fieldName));
            typeElementListMap.put(clzElement, promptTextConfigDataList);
        }
        for (Map.Entry<TypeElement, List<PromptTextConfigData>> entry : typeElementListMap.entrySet()) {
            // The import runs before the tree change, because the generated statements use the
            // simple name PromptTextConfigProcessor.
            importPackage(entry.getKey(), IMPORT_CLASS);
            JCTree jcTree = trees.getTree(entry.getKey());
            if (jcTree != null) {
                jcTree.accept(new TreeTranslator() {
                    @Override
                    public void visitClassDef(JCTree.JCClassDecl jcClassDecl) {
                        // Only the class declaration whose simple name matches the entry's element
                        // is rewritten.
                        if (jcClassDecl != null && entry.getKey().getSimpleName().equals(jcClassDecl.name) && (jcClassDecl.defs != null)) {
                            log("visitClassDef %s", jcClassDecl.name);
                            JCTree.JCMethodDecl jcMethodDecl = null;
                            // Takes the first member named initPromptText, whatever its
                            // parameters.
                            for (JCTree jcTree : jcClassDecl.defs) {
                                if (!jcTree.getKind().equals(Tree.Kind.METHOD)) continue;
                                JCTree.JCMethodDecl methodDecl = (JCTree.JCMethodDecl) jcTree;
                                if (methodDecl.name.toString().equals("initPromptText")) {
                                    jcMethodDecl = methodDecl;
                                    break;
                                }


                            }
                            if (jcMethodDecl == null) {
                                jcMethodDecl = makeMethodDecl(entry.getValue());
                                log("jcMethodDecl : %s", jcMethodDecl);
                                // Prepending places the generated method before all existing
                                // members.
                                jcClassDecl.defs = jcClassDecl.defs.prepend(jcMethodDecl);
                                return;
                            }

                            // The existing body is discarded and replaced by the generated
                            // assignments.
                            modifyMethodDecl(jcMethodDecl, entry.getValue());


                        }
                    }
                });
            }


        }
        // Returning true claims PromptTextConfig, so no later processor is asked to handle it.
        return true;
    }

    private void log(String tag, Object... msg) {
        // Messages are emitted as NOTE diagnostics, with tag used as a String.format pattern
        // filled from msg.
        messager.printMessage(Diagnostic.Kind.NOTE, String.format(tag, msg));
    }

    /**
     * Rewrites the compilation unit's top-level list so the single-type import sits right after
     * the package clause, or first when the unit has none.
     */
    public void importPackage(Element jcaClass, String importClass) {
        // Element equality here decides whether this class's unit was already handled.
        if (mTypeElements.contains(jcaClass)) {
            return;
        }
        log("importPackage : %s", jcaClass.getSimpleName());
        TreePath path = trees.getPath(jcaClass);

        if (path != null) {
            CompilationUnitTree unit = path.getCompilationUnit();

            if ((unit != null) && (unit instanceof JCTree.JCCompilationUnit)) {
                JCTree.JCCompilationUnit compilationUnit = (JCTree.JCCompilationUnit) unit;

                // Splits the qualified name at its last dot, for example into
                // com.galrebex.dialoguemanager.annotation and PromptTextConfigProcessor, and
                // selects the class name on the package part.
                JCTree.JCFieldAccess fieldAccess = treeMaker.Select(treeMaker.Ident(names.fromString(importClass.substring(0, importClass.lastIndexOf(".")))), names.fromString(importClass.substring(importClass.lastIndexOf(".") + 1)));
                // False makes this a normal, not a static, import.
                JCTree.JCImport jcImport = treeMaker.Import(fieldAccess, false);
                ListBuffer<JCTree> imports = new ListBuffer<JCTree>();

                // insert the import after the package clause, or before the first definition
                if (compilationUnit.defs != null) {
                    for (int i = 0; i < compilationUnit.defs.size(); i++) {
                        if (i == 0 && compilationUnit.getPackage() == null) {
                            imports.append(jcImport);
                        }
                        imports.append(compilationUnit.defs.get(i));
                        if (i == 0 && compilationUnit.getPackage() != null) {
                            imports.append(jcImport);
                        }
                    }
                }

                // When the unit has no definitions, the rebuilt list is empty and no import is
                // added.
                compilationUnit.defs = imports.toList();
                mTypeElements.add(jcaClass);
            }
        }
    }

    /**
     * For a field title annotated with value welcome, the generated body holds this.title =
     * PromptTextConfigProcessor.getPromptText("welcome"), one statement per list entry in list
     * order.
     */
    private JCTree.JCMethodDecl makeMethodDecl(List<PromptTextConfigData> list) {
        log("makeMethodDecl");
        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();
        for (PromptTextConfigData entry : list) {
            // The Exec wrapper is dropped below; only its call expression becomes the right-hand
            // side of the assignment.
            JCTree.JCExpressionStatement printStatement = treeMaker.Exec(treeMaker.Apply(
                    com.sun.tools.javac.util.List.nil(),
                    treeMaker.Select(treeMaker.Ident(getNameFrom("PromptTextConfigProcessor")), getNameFrom("getPromptText")),
                    com.sun.tools.javac.util.List.of(treeMaker.Literal(entry.promptKey))
                    )
            );
            // The field is selected on this, so the generated method must stay an instance method.
            JCTree.JCExpressionStatement statement = treeMaker.Exec(treeMaker.Assign(treeMaker.Select(treeMaker.Ident(names.fromString("this")), getNameFrom(entry.fieldName)), printStatement.expr));

            statements.append(statement);

        }

        // Flag 0 gives a plain block, not a static initializer.
        JCTree.JCBlock body = treeMaker.Block(0, statements.toList());
        // Builds public void initPromptText() with no type parameters, parameters or thrown types,
        // and no default value.
        return treeMaker.MethodDef(
                treeMaker.Modifiers(Flags.PUBLIC),
                getNameFrom("initPromptText"),
                treeMaker.TypeIdent(TypeTag.VOID),
                com.sun.tools.javac.util.List.nil(),
                com.sun.tools.javac.util.List.nil(),
                com.sun.tools.javac.util.List.nil(),
                body,
                null);
    }

    /**
     * Builds the same assignments as makeMethodDecl, but installs them into a method that already
     * exists.
     */
    private void modifyMethodDecl(JCTree.JCMethodDecl jcMethodDecl, List<PromptTextConfigData> list) {
        log("modifyMethodDecl");
        ListBuffer<JCTree.JCStatement> statements = new ListBuffer<>();

        for (PromptTextConfigData entry : list) {


            JCTree.JCExpressionStatement printStatement = treeMaker.Exec(treeMaker.Apply(
                    com.sun.tools.javac.util.List.nil(),
                    treeMaker.Select(treeMaker.Ident(getNameFrom("PromptTextConfigProcessor")), getNameFrom("getPromptText")),
                    com.sun.tools.javac.util.List.of(treeMaker.Literal(entry.promptKey))
                    )
            );
            JCTree.JCExpressionStatement statement = treeMaker.Exec(treeMaker.Assign(treeMaker.Select(treeMaker.Ident(names.fromString("this")), getNameFrom(entry.fieldName)), printStatement.expr));

            statements.append(statement);

        }
        JCTree.JCBlock body = treeMaker.Block(0, statements.toList());
        // Swapping in the new block keeps the method's modifiers, name and parameters.
        jcMethodDecl.body = body;


    }

    private Name getNameFrom(String name) {
        // Converts the string to a name in javac's name table, the form every tree builder call
        // here expects.
        return names.fromString(name);
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        //指出该Processor为哪个注解服务，这里只为PromptTextConfig服务
        Set<String> strings = new HashSet<>();
        strings.add(PromptTextConfig.class.getCanonicalName());
        return strings;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declaring the latest version keeps javac from warning that the processor supports an
        // older source level.
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedOptions() {
        //可以指定注解处理器的配置参数
        return super.getSupportedOptions();
    }

}
