/*
 * Reads mixin bytecode through a ClassSource and compares each mixin against the target classes it
 * names, returning a readable reason it does not fit, or null when it does. problem() checks the
 * mixin's own handlers first, then recursively each partner listed in requires, using a set of
 * names already visited so that cycles end. Both the per-mixin results and the target ClassNodes
 * are cached in plain HashMaps, including null results, and the synchronized public entry points
 * guard those maps. For each handler annotation, Inject, Redirect and ModifyConstant look up the
 * selected target methods and, when the injector is required, verify the called methods and int
 * constants. Accessor and Invoker only check that the named field or method exists.
 */
package mobius.seedrenderer.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Checks, before a DH mixin is applied, that this build of Distant Horizons has what the mixin
 * targets - the same classes, fields and methods, with the same arguments, calls and constants.
 */
public final class DhMixinCompatibility {

    /**
     * Descriptors exactly as they appear in AnnotationNode.desc, which is what the switch in check
     * compares against.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String MODIFY_CONSTANT =
            "Lorg/spongepowered/asm/mixin/injection/ModifyConstant;";
    private static final String REDIRECT = "Lorg/spongepowered/asm/mixin/injection/Redirect;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
    private static final String CALLBACK_INFO =
            "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;";
    private static final String CALLBACK_INFO_RETURNABLE =
            "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;";

    /**
     * Any Exception or LinkageError from this source counts as the class being absent or
     * uncheckable.
     */
    private final ClassSource classes;

    /**
     * Prefixed to the simple partner names from requires to build the full class name the
     * recursion checks.
     */
    private final String mixinPackage;

    /** Per mixin simple name, the simple names of the mixins it only works together with. */
    private final Map<String, List<String>> requires;

    /**
     * A null value here records that the mixin fits, so lookups use containsKey rather than
     * treating a null from get as unchecked.
     */
    private final Map<String, String> ownProblems = new HashMap<>();

    /**
     * Absent classes are cached as null too, so a missing target is only attempted once.
     */
    private final Map<String, ClassNode> targets = new HashMap<>();

    public DhMixinCompatibility(final ClassSource classes, final String mixinPackage,
            final Map<String, List<String>> requires) {
        this.classes = classes;
        this.mixinPackage = mixinPackage;
        this.requires = requires;
    }

    /** {@code null} when the mixin may be applied, otherwise the reason it may not. */
    public synchronized String problem(final String mixinClassName) {
        // Each top-level call starts with an empty visited set, so cycle detection does not leak
        // between calls.
        return problem(mixinClassName, new HashSet<>());
    }

    /**
     * Goes through the same cache as the mixin checks, so a class asked about here and also
     * targeted by a mixin is read only once.
     */
    public synchronized boolean hasClass(final String className) {
        return target(className) != null;
    }

    /**
     * If the mixin is already in the visited set, its own result is returned without revisiting
     * partners, so a cycle is not a failure. For example, if A requires B and B requires A,
     * problem(A) visits B, B revisits A, A's own result null comes back, and both fit if their own
     * checks pass.
     */
    private String problem(final String mixinClassName, final Set<String> checking) {
        String own = ownProblem(mixinClassName);
        if (own != null || !checking.add(mixinClassName)) {
            return own;
        }
        // Only the direct partner's name is reported, even when the failure lies deeper in the
        // chain.
        for (String partner : requires.getOrDefault(simpleName(mixinClassName), List.of())) {
            if (problem(mixinPackage + "." + partner, checking) != null) {
                return "it only works together with " + partner + ", which does not fit";
            }
        }
        return null;
    }

    /** The running Distant Horizons' version, or "unknown". */
    public String distantHorizonsVersion() {
        try {
            // A String field with a constant value has FieldNode.value set, which is how the
            // version is read without loading the class.
            ClassNode info = classes.read("com.seibel.distanthorizons.coreapi.ModInfo");
            for (FieldNode field : info.fields) {
                if ("VERSION".equals(field.name) && field.value instanceof String version) {
                    return version;
                }
            }
        } catch (Exception | LinkageError ignored) {
            // Falls through to "unknown".
        }
        return "unknown";
    }

    /**
     * Caches the result of the mixin's own check, which ignores its partners.
     */
    private String ownProblem(final String mixinClassName) {
        if (ownProblems.containsKey(mixinClassName)) {
            return ownProblems.get(mixinClassName);
        }
        String problem;
        try {
            problem = check(classes.read(mixinClassName));
        } catch (Exception | LinkageError unreadable) {
            // Unable to check is treated as unable to fit.
            problem = "it could not be checked (" + unreadable + ")";
        }
        ownProblems.put(mixinClassName, problem);
        return problem;
    }

    /**
     * Every handler's annotations are checked against every target, and the first problem found is
     * returned.
     */
    private String check(final ClassNode mixin) {
        for (String targetName : targetNames(mixin)) {
            ClassNode target = target(targetName);
            if (target == null) {
                return "this build has no " + simpleName(targetName);
            }
            for (MethodNode handler : mixin.methods) {
                for (AnnotationNode annotation : annotations(
                        handler.visibleAnnotations, handler.invisibleAnnotations)) {
                    String problem = check(annotation, handler, target);
                    if (problem != null) {
                        return problem;
                    }
                }
            }
        }
        return null;
    }

    private String check(final AnnotationNode annotation, final MethodNode handler,
            final ClassNode target) {
        // An injector without a require value counts as required.
        boolean required = required(annotation);
        switch (annotation.desc) {
            // A missing selector fails only for a required injector; otherwise that selector is
            // skipped.
            case INJECT -> {
                for (String selector : strings(annotation, "method")) {
                    List<MethodNode> methods = methods(target, selector);
                    if (methods.isEmpty()) {
                        if (required) {
                            return missing(target, selector);
                        }
                        continue;
                    }
                    // A handler that captures target arguments must match every overload the
                    // selector picked.
                    if (!capturesFit(handler, methods)) {
                        return describe(target, selector)
                                + " takes different arguments in this build";
                    }
                    String problem = checkCalls(annotation, methods, target, selector, required);
                    if (problem != null) {
                        return problem;
                    }
                }
            }
            case REDIRECT -> {
                for (String selector : strings(annotation, "method")) {
                    List<MethodNode> methods = methods(target, selector);
                    if (methods.isEmpty()) {
                        if (required) {
                            return missing(target, selector);
                        }
                        continue;
                    }
                    String problem = checkCalls(annotation, methods, target, selector, required);
                    if (problem != null) {
                        return problem;
                    }
                }
            }
            // Only intValue constants are checked, and only for a required injector; other
            // constant kinds pass.
            case MODIFY_CONSTANT -> {
                for (String selector : strings(annotation, "method")) {
                    List<MethodNode> methods = methods(target, selector);
                    if (methods.isEmpty()) {
                        if (required) {
                            return missing(target, selector);
                        }
                        continue;
                    }
                    for (AnnotationNode constant : nested(annotation, "constant")) {
                        if (value(constant, "intValue") instanceof Integer wanted
                                && required && !anyUsesInt(methods, wanted)) {
                            return describe(target, selector) + " does not use the constant "
                                    + wanted + " in this build";
                        }
                    }
                }
            }
            // An Accessor without an explicit value is not checked.
            case ACCESSOR -> {
                String field = stringValue(annotation, "value");
                if (field != null && target.fields.stream()
                        .noneMatch(candidate -> candidate.name.equals(field))) {
                    return "this build has no field " + simpleName(target.name) + "." + field;
                }
            }
            case INVOKER -> {
                String invoked = stringValue(annotation, "value");
                if (invoked != null && methods(target, invoked).isEmpty()) {
                    return missing(target, invoked);
                }
            }
            default -> {
                // Some other annotation; nothing to check.
            }
        }
        return null;
    }

    /**
     * Only at points of kind INVOKE that name a target are checked; every other kind passes.
     */
    private static String checkCalls(final AnnotationNode annotation,
            final List<MethodNode> methods, final ClassNode target, final String selector,
            final boolean required) {
        if (!required) {
            return null;
        }
        for (AnnotationNode at : nested(annotation, "at")) {
            String call = "INVOKE".equals(stringValue(at, "value"))
                    ? stringValue(at, "target") : null;
            if (call != null && !anyCalls(methods, call)) {
                return describe(target, selector) + " does not call "
                        + describeCall(call) + " in this build";
            }
        }
        return null;
    }

    /**
     * Read failures are stored as null so hasClass and check can treat them as absent.
     */
    private ClassNode target(final String className) {
        if (!targets.containsKey(className)) {
            ClassNode node;
            try {
                node = classes.read(className);
            } catch (Exception | LinkageError absent) {
                node = null;
            }
            targets.put(className, node);
        }
        return targets.get(className);
    }

    /**
     * Class literals in value arrive as ASM Types, while targets strings may use slashes, which
     * are turned into dots so both forms share one cache key.
     */
    private static List<String> targetNames(final ClassNode mixin) {
        List<String> names = new ArrayList<>();
        for (AnnotationNode annotation : annotations(
                mixin.visibleAnnotations, mixin.invisibleAnnotations)) {
            if (!MIXIN.equals(annotation.desc)) {
                continue;
            }
            if (value(annotation, "value") instanceof List<?> types) {
                for (Object type : types) {
                    if (type instanceof Type classType) {
                        names.add(classType.getClassName());
                    }
                }
            }
            for (String name : strings(annotation, "targets")) {
                names.add(name.replace('/', '.'));
            }
        }
        return names;
    }

    /**
     * A bare name such as "tick" matches every overload, while "tick(I)V" splits into name tick
     * and descriptor "(I)V" and matches only that exact descriptor.
     */
    private static List<MethodNode> methods(final ClassNode target, final String selector) {
        int paren = selector.indexOf('(');
        String name = paren < 0 ? selector : selector.substring(0, paren);
        String descriptor = paren < 0 ? null : selector.substring(paren);
        List<MethodNode> found = new ArrayList<>();
        for (MethodNode method : target.methods) {
            if (method.name.equals(name)
                    && (descriptor == null || method.desc.equals(descriptor))) {
                found.add(method);
            }
        }
        return found;
    }

    /** Whether the arguments the handler captures before its callback info match every target. */
    private static boolean capturesFit(final MethodNode handler,
            final List<MethodNode> methods) {
        // The arguments before the first CallbackInfo or CallbackInfoReturnable are the captured
        // ones.
        Type[] handlerArguments = Type.getArgumentTypes(handler.desc);
        int captured = 0;
        while (captured < handlerArguments.length
                && !isCallbackInfo(handlerArguments[captured])) {
            captured++;
        }
        // Capturing nothing, or having no callback-info argument at all, is accepted without
        // comparing.
        if (captured == 0 || captured == handlerArguments.length) {
            return true;
        }
        // For example, a handler (ILjava/lang/String;LCallbackInfo;)V captures 2, so a target
        // (IF)V fails because its second argument type differs, and a target (I)V fails because
        // its count differs.
        for (MethodNode method : methods) {
            Type[] arguments = Type.getArgumentTypes(method.desc);
            if (arguments.length != captured) {
                return false;
            }
            for (int i = 0; i < captured; i++) {
                if (!arguments[i].equals(handlerArguments[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isCallbackInfo(final Type type) {
        String descriptor = type.getDescriptor();
        return CALLBACK_INFO.equals(descriptor) || CALLBACK_INFO_RETURNABLE.equals(descriptor);
    }

    /**
     * An int constant can be pushed in three encodings, and each is checked for here.
     */
    private static boolean anyUsesInt(final List<MethodNode> methods, final int value) {
        for (MethodNode method : methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                int opcode = instruction.getOpcode();
                if (instruction instanceof IntInsnNode push
                        && (opcode == Opcodes.BIPUSH || opcode == Opcodes.SIPUSH)
                        && push.operand == value) {
                    return true;
                }
                if (instruction instanceof LdcInsnNode ldc
                        && ldc.cst instanceof Integer constant && constant == value) {
                    return true;
                }
                // ICONST_M1 sits just below ICONST_0, so subtracting ICONST_0 maps the range to -1
                // through 5.
                if (opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.ICONST_5
                        && opcode - Opcodes.ICONST_0 == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A target such as "Lcom/x/Foo;bar(I)V" splits into owner com/x/Foo, name bar and descriptor
     * (I)V. Without an owner, a call on any owner matches, and without a descriptor, any overload
     * matches.
     */
    private static boolean anyCalls(final List<MethodNode> methods, final String target) {
        String owner = null;
        String rest = target;
        int semicolon = target.indexOf(';');
        if (target.startsWith("L") && semicolon > 0) {
            owner = target.substring(1, semicolon);
            rest = target.substring(semicolon + 1);
        }
        int paren = rest.indexOf('(');
        String name = paren < 0 ? rest : rest.substring(0, paren);
        String descriptor = paren < 0 ? null : rest.substring(paren);
        for (MethodNode method : methods) {
            for (AbstractInsnNode instruction : method.instructions) {
                if (instruction instanceof MethodInsnNode call
                        && call.name.equals(name)
                        && (owner == null || call.owner.equals(owner))
                        && (descriptor == null || call.desc.equals(descriptor))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean required(final AnnotationNode annotation) {
        // A require of 0 or less makes the injector optional, and an absent require makes it
        // required.
        return !(value(annotation, "require") instanceof Integer require) || require > 0;
    }

    private static String missing(final ClassNode target, final String selector) {
        return describe(target, selector) + " is not in this build";
    }

    private static String describe(final ClassNode target, final String selector) {
        int paren = selector.indexOf('(');
        return simpleName(target.name) + "."
                + (paren < 0 ? selector : selector.substring(0, paren));
    }

    /**
     * For example, "Lcom/x/Foo;bar(Lcom/x/Baz;)V" becomes "Foo.bar". When there is no owner,
     * semicolon is -1 and just the name is kept.
     */
    private static String describeCall(final String call) {
        int paren = call.indexOf('(');
        // Only a semicolon before the arguments ends an owner; those inside end argument types.
        int semicolon = call.lastIndexOf(';', paren < 0 ? call.length() : paren);
        String owner = semicolon > 0 ? simpleName(call.substring(1, semicolon)) + "." : "";
        return owner + call.substring(semicolon + 1, paren < 0 ? call.length() : paren);
    }

    /**
     * Handles both dotted and slash-separated names; when there is no separator, max gives -1 and
     * the whole name is returned.
     */
    private static String simpleName(final String className) {
        return className.substring(Math.max(className.lastIndexOf('.'),
                className.lastIndexOf('/')) + 1);
    }

    @SafeVarargs
    private static List<AnnotationNode> annotations(final List<AnnotationNode>... lists) {
        List<AnnotationNode> all = new ArrayList<>();
        for (List<AnnotationNode> list : lists) {
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }

    /**
     * ASM stores annotation values as alternating key and value entries, and a trailing key
     * without a value is ignored.
     */
    private static Object value(final AnnotationNode annotation, final String key) {
        if (annotation.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (key.equals(annotation.values.get(i))) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static String stringValue(final AnnotationNode annotation, final String key) {
        return value(annotation, key) instanceof String string ? string : null;
    }

    /**
     * An array value arrives as a List, while a single string value is wrapped into a one-element
     * list.
     */
    private static List<String> strings(final AnnotationNode annotation, final String key) {
        Object value = value(annotation, key);
        List<String> strings = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object element : list) {
                strings.add(String.valueOf(element));
            }
        } else if (value instanceof String string) {
            strings.add(string);
        }
        return strings;
    }

    /**
     * Accepts either a single nested annotation or an array of them, and skips any other elements.
     */
    private static List<AnnotationNode> nested(final AnnotationNode annotation,
            final String key) {
        Object value = value(annotation, key);
        List<AnnotationNode> nested = new ArrayList<>();
        if (value instanceof AnnotationNode single) {
            nested.add(single);
        } else if (value instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof AnnotationNode node) {
                    nested.add(node);
                }
            }
        }
        return nested;
    }

    /**
     * Kept functional so a caller can supply a lambda that reads bytecode however its platform
     * allows.
     */
    @FunctionalInterface
    public interface ClassSource {

        ClassNode read(String className) throws Exception;
    }
}
