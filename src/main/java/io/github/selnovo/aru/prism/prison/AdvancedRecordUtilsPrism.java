package io.github.selnovo.aru.prism.prison;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * A prism that provides access to the {@code @AdvancedRecordUtils} annotation and its data.
 */
public final class AdvancedRecordUtilsPrism {

    private final List<TypeMirror> _recursiveExcluded;

    public List<TypeMirror> recursiveExcluded() {
        return _recursiveExcluded;
    }
    private final List<TypeMirror> _importTargets;

    public List<TypeMirror> importTargets() {
        return _importTargets;
    }
    /**
     * Boolean fields are boxed because a member that could not be read is stored as null, and
     * isValid is then false. Check isValid before unboxing.
     */
    private final Boolean _applyToAllInPackage;

    public Boolean applyToAllInPackage() {
        return _applyToAllInPackage;
    }
    private final Boolean _attemptToFindExistingUtils;

    public Boolean attemptToFindExistingUtils() {
        return _attemptToFindExistingUtils;
    }
    private final TypeMirror _useInterface;

    public TypeMirror useInterface() {
        return _useInterface;
    }
    private final Boolean _wither;

    /**
     * Generate a wither
     */
    public Boolean wither() {
        return _wither;
    }
    private final Boolean _merger;

    /**
     * Generate a merger
     */
    public Boolean merger() {
        return _merger;
    }
    private final Boolean _xmlable;

    /**
     * Is Xmlable
     */
    public Boolean xmlable() {
        return _xmlable;
    }
    private final Boolean _diffable;

    /**
     * Is Diffable
     */
    public Boolean diffable() {
        return _diffable;
    }
    private final String _logGeneration;

    /**
     * If/how to log code generation
     */
    public String logGeneration() {
        return _logGeneration;
    }
    private final Boolean _createAllInterface;

    public Boolean createAllInterface() {
        return _createAllInterface;
    }
    private final Boolean _addJsonbImportAnnotation;

    public Boolean addJsonbImportAnnotation() {
        return _addJsonbImportAnnotation;
    }
    private final Boolean _addHigherKindedJImportAnnotation;

    public Boolean addHigherKindedJImportAnnotation() {
        return _addHigherKindedJImportAnnotation;
    }
    private final SuppressWarningsPrism _addSuppressWarningsAnnotation;

    /**
     * Settings for the @SuppressWarnings annotation
     */
    public SuppressWarningsPrism addSuppressWarningsAnnotation() {
        return _addSuppressWarningsAnnotation;
    }
    private final TypeNameOptionsPrism _typeNameOptions;

    /**
     * Settings for Type name generation
     */
    public TypeNameOptionsPrism typeNameOptions() {
        return _typeNameOptions;
    }
    private final BuilderOptionsPrism _builderOptions;

    /**
     * Settings for Builder generation
     */
    public BuilderOptionsPrism builderOptions() {
        return _builderOptions;
    }
    private final WitherOptionsPrism _witherOptions;

    /**
     * Settings for Wither generation
     */
    public WitherOptionsPrism witherOptions() {
        return _witherOptions;
    }
    private final MergerOptionsPrism _mergerOptions;

    /**
     * Settings for Merger generation
     */
    public MergerOptionsPrism mergerOptions() {
        return _mergerOptions;
    }
    private final XmlOptionsPrism _xmlOptions;

    /**
     * Settings for Xml adaption
     */
    public XmlOptionsPrism xmlOptions() {
        return _xmlOptions;
    }
    private final DiffOptionsPrism _diffOptions;

    /**
     * Settings for Diff Generation
     */
    public DiffOptionsPrism diffOptions() {
        return _diffOptions;
    }

    /**
     * The raw annotation values, as given on the annotation
     */
    public static final class Values {

        /**
         * This holds only the members written on the annotation, so each accessor returns null for
         * a member left at its default. The typed accessors on the prism apply the defaults.
         */
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue recursiveExcluded() {
            return values.get("recursiveExcluded");
        }

        public AnnotationValue importTargets() {
            return values.get("importTargets");
        }

        public AnnotationValue applyToAllInPackage() {
            return values.get("applyToAllInPackage");
        }

        public AnnotationValue attemptToFindExistingUtils() {
            return values.get("attemptToFindExistingUtils");
        }

        public AnnotationValue useInterface() {
            return values.get("useInterface");
        }

        /**
         * Generate a wither
         */
        public AnnotationValue wither() {
            return values.get("wither");
        }

        /**
         * Generate a merger
         */
        public AnnotationValue merger() {
            return values.get("merger");
        }

        /**
         * Is Xmlable
         */
        public AnnotationValue xmlable() {
            return values.get("xmlable");
        }

        /**
         * Is Diffable
         */
        public AnnotationValue diffable() {
            return values.get("diffable");
        }

        /**
         * If/how to log code generation
         */
        public AnnotationValue logGeneration() {
            return values.get("logGeneration");
        }

        public AnnotationValue createAllInterface() {
            return values.get("createAllInterface");
        }

        public AnnotationValue addJsonbImportAnnotation() {
            return values.get("addJsonbImportAnnotation");
        }

        public AnnotationValue addHigherKindedJImportAnnotation() {
            return values.get("addHigherKindedJImportAnnotation");
        }

        /**
         * Settings for the @SuppressWarnings annotation
         */
        public AnnotationValue addSuppressWarningsAnnotation() {
            return values.get("addSuppressWarningsAnnotation");
        }

        /**
         * Settings for Type name generation
         */
        public AnnotationValue typeNameOptions() {
            return values.get("typeNameOptions");
        }

        /**
         * Settings for Builder generation
         */
        public AnnotationValue builderOptions() {
            return values.get("builderOptions");
        }

        /**
         * Settings for Wither generation
         */
        public AnnotationValue witherOptions() {
            return values.get("witherOptions");
        }

        /**
         * Settings for Merger generation
         */
        public AnnotationValue mergerOptions() {
            return values.get("mergerOptions");
        }

        /**
         * Settings for Xml adaption
         */
        public AnnotationValue xmlOptions() {
            return values.get("xmlOptions");
        }

        /**
         * Settings for Diff Generation
         */
        public AnnotationValue diffOptions() {
            return values.get("diffOptions");
        }
    }

    /**
     * The fully qualified name of the prism
     */
    public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils";

    /**
     * Test if an {@link AnnotationMirror} is an instance of this prism
     * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
     * @return True if the mirror is a declared type matching the fully qualified name of the prism
     */
    public static boolean isInstance(AnnotationMirror mirror) {
        // A full prism is built just to test the match. The test succeeds only when the annotation
        // type's string form equals PRISM_TYPE exactly.
        return getInstance(mirror) != null;
    }

    /**
     * Test if an {@link Element} is annotated with this annotation. When there are multiple annotations
     * on the Element, this method returns true if any of them match.
     * @param element An element that may be directly annotated with the prism annotation
     * @return True if this method returns a prism instance when called on the supplied Element
     */
    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Try to get a prism on an {@link Element}. When there are multiple annotations
     * on the Element, this method returns the first one.
     * @param element the element with one or more annotations
     * @return A prism or null if the prism annotation wasn't found on the element
     */
    public static AdvancedRecordUtilsPrism getInstanceOn(Element element) {
        // Returns null both when no matching annotation is present and when the matching mirror
        // fails the type check in getInstance.
        final var mirror = getMirror(element);
        if (mirror == null) {
            return null;
        } else {
            return getInstance(mirror);
        }
    }

    /**
     * Try to get a prism on an {@link Element}. When there are multiple annotations
     * on the Element, this method returns the first one. The returned Optional will be empty if the
     * element is not annotated with this annotation.
     * @param element the element with one or more annotations
     * @return A prism or empty
     */
    public static Optional<AdvancedRecordUtilsPrism> getOptionalOn(Element element) {
        // Gives empty when the annotation is absent or the mirror fails the type check in
        // getOptional.
        final var mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        } else {
            return getOptional(mirror);
        }
    }

    /**
     * Return a list of all prisms of this type, including annotations that have this annotation as a meta annotation.
     * @param element The element to get the annotations for.
     * @return A list of {@link AdvancedRecordUtilsPrism} instances. The list is empty if there are no
     * AdvancedRecordUtils or meta annotations with the type.
     */
    public static List<AdvancedRecordUtilsPrism> getAllOnMetaAnnotations(Element element) {
        // Function to recurse and get all the AdvancedRecordUtils hidden as meta annotations
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            // Gives an immutable empty list for a null element or one with no annotations.
            // Otherwise the result is a fresh mutable list.
            return List.of();
        }
        return getAllOnMetaAnnotations(element, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * Walks the element's annotations and, depth first, the annotations on each annotation type,
     * so prisms reached only through meta annotations are found. The visited set is shared across
     * the whole walk and keyed by the annotation type's string form, so each annotation type is
     * entered at most once. This stops the walk from looping on annotation types that annotate
     * themselves or each other, such as those in java.lang.annotation.
     */
    private static Stream<AdvancedRecordUtilsPrism> getAllOnMetaAnnotations(Element element, Set<String> visited) {

        // This stops the recursion at annotation types that carry no annotations of their own.
        if (element == null || element.getAnnotationMirrors().isEmpty()) {
            return Stream.of();
        }

        return Stream.concat(getMirrors(element).map(AdvancedRecordUtilsPrism::getInstance), element.getAnnotationMirrors().stream().map(
                x -> x.getAnnotationType()
            )
            .filter(
                x -> visited.add(x.toString())
            ).map(
                DeclaredType::asElement
            ).flatMap(
                x -> getAllOnMetaAnnotations(x, visited)
            ))
            ;
    }

    /**
     * Get an instance from an {@link AnnotationMirror}
     * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
     * @return A prism instance or null if the fully qualified name of the mirror declared type
     * does not match the prism type
     */
    public static AdvancedRecordUtilsPrism getInstance(AnnotationMirror mirror) {
        // The match uses the annotation type's string form, while getMirror matches on the
        // qualified name of its element. Both must equal PRISM_TYPE for a mirror to be found and
        // wrapped.
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
            return new AdvancedRecordUtilsPrism(mirror);
        return null;
    }

    /**
     * Get an instance from an {@link AnnotationMirror}
     * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar. May be null.
     * @return A prism instance or empty if the fully qualified name of the mirror declared type
     * does not match the prism type or the mirror is null
     */
    public static Optional<AdvancedRecordUtilsPrism> getOptional(AnnotationMirror mirror) {
        // A null mirror gives an empty result rather than an exception.
        if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
            return Optional.of(new AdvancedRecordUtilsPrism(mirror));
        return Optional.empty();
    }

    /** The underlying annotation mirror of this class */
    public final AnnotationMirror mirror;
    /** The prism values of the annotation */
    public final Values values;
    /** True when every value of the annotation could be read, false otherwise */
    public final boolean isValid;

    /**
     * Field initializers run before this body, so the defaults and memberValues maps already exist
     * and valid starts as true. Explicit values must be read before defaults, because every getter
     * below looks in memberValues first and falls back to defaults. Any getter that returns null
     * sets valid to false. isValid is copied last so that it reflects every read.
     */
    private AdvancedRecordUtilsPrism(AnnotationMirror mirror) {
        // Source data
        for (ExecutableElement element: mirror.getElementValues().keySet()) {
            // Annotation members take no parameters and cannot be overloaded, so keying by simple
            // name never collides. getElementValues holds only the members written on the
            // annotation, never their defaults.
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        }
        // The default values
        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            // getDefaultValue gives null for a member with no default. A required member that was
            // not written therefore resolves to null and marks the prism invalid.
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
        }
        this._recursiveExcluded            = getArrayValues("recursiveExcluded", TypeMirror.class);
        this._importTargets                = getArrayValues("importTargets", TypeMirror.class);
        this._applyToAllInPackage          = getValue("applyToAllInPackage", Boolean.class);
        this._attemptToFindExistingUtils   = getValue("attemptToFindExistingUtils", Boolean.class);
        this._useInterface                 = getValue("useInterface", TypeMirror.class);
        this._wither                       = getValue("wither", Boolean.class);
        this._merger                       = getValue("merger", Boolean.class);
        this._xmlable                      = getValue("xmlable", Boolean.class);
        this._diffable                     = getValue("diffable", Boolean.class);
        // logGeneration is an enum member, so its value arrives as the enum constant's
        // VariableElement. Only that constant's simple name is kept as the String.
        var _l_logGeneration               = getValue("logGeneration", VariableElement.class);
        this.valid                         = valid && _l_logGeneration != null;
        this._logGeneration                = _l_logGeneration == null ? null : _l_logGeneration.getSimpleName().toString();
        this._createAllInterface           = getValue("createAllInterface", Boolean.class);
        this._addJsonbImportAnnotation     = getValue("addJsonbImportAnnotation", Boolean.class);
        this._addHigherKindedJImportAnnotation = getValue("addHigherKindedJImportAnnotation", Boolean.class);
        // Nested annotation members are read as AnnotationMirror and wrapped in their own prism.
        // The nested getInstance gives null when the mirror's type name does not match that
        // prism's type, and this does not affect valid here.
        var _l_addSuppressWarningsAnnotation = getValue("addSuppressWarningsAnnotation", AnnotationMirror.class);
        this.valid                         = valid && _l_addSuppressWarningsAnnotation != null;
        this._addSuppressWarningsAnnotation = _l_addSuppressWarningsAnnotation == null ? null : SuppressWarningsPrism.getInstance(_l_addSuppressWarningsAnnotation);
        var _l_typeNameOptions             = getValue("typeNameOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_typeNameOptions != null;
        this._typeNameOptions              = _l_typeNameOptions == null ? null : TypeNameOptionsPrism.getInstance(_l_typeNameOptions);
        var _l_builderOptions              = getValue("builderOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_builderOptions != null;
        this._builderOptions               = _l_builderOptions == null ? null : BuilderOptionsPrism.getInstance(_l_builderOptions);
        var _l_witherOptions               = getValue("witherOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_witherOptions != null;
        this._witherOptions                = _l_witherOptions == null ? null : WitherOptionsPrism.getInstance(_l_witherOptions);
        var _l_mergerOptions               = getValue("mergerOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_mergerOptions != null;
        this._mergerOptions                = _l_mergerOptions == null ? null : MergerOptionsPrism.getInstance(_l_mergerOptions);
        var _l_xmlOptions                  = getValue("xmlOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_xmlOptions != null;
        this._xmlOptions                   = _l_xmlOptions == null ? null : XmlOptionsPrism.getInstance(_l_xmlOptions);
        var _l_diffOptions                 = getValue("diffOptions", AnnotationMirror.class);
        this.valid                         = valid && _l_diffOptions != null;
        this._diffOptions                  = _l_diffOptions == null ? null : DiffOptionsPrism.getInstance(_l_diffOptions);
        this.values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }
    /**
     * The initial capacity of 10 only sizes the map. It does not limit how many members are
     * stored.
     */
    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
    private boolean valid = true;

    /**
     * A null result marks the whole prism invalid but does not stop the constructor. The remaining
     * members are still read.
     */
    private <T> T getValue(String name, Class<T> clazz) {
        final var val = getValue(memberValues, defaults, name, clazz);
        if (val == null) {
            valid = false;
        }
        return val;
    }

    /**
     * Array reads never return null, so in practice this branch does not change valid.
     */
    private <T> List<T> getArrayValues(String name, Class<T> clazz) {
        final var val = getArrayValues(memberValues, defaults, name, clazz);
        if (val == null) {
            valid = false;
        }
        return val;
    }

    /**
     * Settings for the @SuppressWarnings annotation
     */
    public static class SuppressWarningsPrism {

        private final List<String> _value;

        /**
         * Any warnings to suppress
         */
        public List<String> value() {
            return _value;
        }

        /**
         * The raw annotation values, as given on the annotation
         */
        public static final class Values {

            private final Map<String, AnnotationValue> values;

            private Values(Map<String, AnnotationValue> values) {
                this.values = values;
            }

            /**
             * Any warnings to suppress
             */
            public AnnotationValue value() {
                return values.get("value");
            }
        }

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "java.lang.SuppressWarnings";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static SuppressWarningsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new SuppressWarningsPrism(mirror);
            return null;
        }

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar. May be null.
         * @return A prism instance or empty if the fully qualified name of the mirror declared type
         * does not match the prism type or the mirror is null
         */
        private static Optional<SuppressWarningsPrism> getOptional(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return Optional.of(new SuppressWarningsPrism(mirror));
            return Optional.empty();
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;
        /** The prism values of the annotation */
        public final Values values;
        /** True when every value of the annotation could be read, false otherwise */
        public final boolean isValid;

        /**
         * The same order applies here: explicit values first, then defaults, then the typed reads,
         * with isValid set last.
         */
        private SuppressWarningsPrism(AnnotationMirror mirror) {
            // Source data
            for (ExecutableElement element: mirror.getElementValues().keySet()) {
                memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
            }
            // The default values
            for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
                defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
            }
            // A value that is missing or contains a non-String element gives an empty list, and
            // isValid stays true.
            this._value               = getArrayValues("value", String.class);
            this.values = new Values(memberValues);
            this.mirror = mirror;
            this.isValid = valid;
        }
        private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
        private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
        private boolean valid = true;

        private <T> T getValue(String name, Class<T> clazz) {
            final var val = AdvancedRecordUtilsPrism.getValue(memberValues, defaults, name, clazz);
            if (val == null) {
                valid = false;
            }
            return val;
        }

        private <T> List<T> getArrayValues(String name, Class<T> clazz) {
            final var val = AdvancedRecordUtilsPrism.getArrayValues(memberValues, defaults, name, clazz);
            if (val == null) {
                valid = false;
            }
            return val;
        }
    }

    /**
     * Settings for Type name generation
     */
    public static class TypeNameOptionsPrism {

        private final String _utilsImplementationSuffix;

        /**
         * What suffix should be used for the created Utils implementation.
         */
        public String utilsImplementationSuffix() {
            return _utilsImplementationSuffix;
        }
        private final String _utilsImplementationPrefix;

        /**
         * What prefix should be used for the created Utils implementation.
         */
        public String utilsImplementationPrefix() {
            return _utilsImplementationPrefix;
        }

        /**
         * The raw annotation values, as given on the annotation
         */
        public static final class Values {

            private final Map<String, AnnotationValue> values;

            private Values(Map<String, AnnotationValue> values) {
                this.values = values;
            }

            /**
             * What suffix should be used for the created Utils implementation.
             */
            public AnnotationValue utilsImplementationSuffix() {
                return values.get("utilsImplementationSuffix");
            }

            /**
             * What prefix should be used for the created Utils implementation.
             */
            public AnnotationValue utilsImplementationPrefix() {
                return values.get("utilsImplementationPrefix");
            }
        }

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.TypeNameOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static TypeNameOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new TypeNameOptionsPrism(mirror);
            return null;
        }

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar. May be null.
         * @return A prism instance or empty if the fully qualified name of the mirror declared type
         * does not match the prism type or the mirror is null
         */
        private static Optional<TypeNameOptionsPrism> getOptional(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return Optional.of(new TypeNameOptionsPrism(mirror));
            return Optional.empty();
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;
        /** The prism values of the annotation */
        public final Values values;
        /** True when every value of the annotation could be read, false otherwise */
        public final boolean isValid;

        /**
         * Both name parts are read as String. Either one being absent with no default makes the
         * prism invalid.
         */
        private TypeNameOptionsPrism(AnnotationMirror mirror) {
            // Source data
            for (ExecutableElement element: mirror.getElementValues().keySet()) {
                memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
            }
            // The default values
            for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
                defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
            }
            this._utilsImplementationSuffix = getValue("utilsImplementationSuffix", String.class);
            this._utilsImplementationPrefix = getValue("utilsImplementationPrefix", String.class);
            this.values = new Values(memberValues);
            this.mirror = mirror;
            this.isValid = valid;
        }
        private final Map<String, AnnotationValue> defaults = new HashMap<>(10);
        private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);
        private boolean valid = true;

        private <T> T getValue(String name, Class<T> clazz) {
            final var val = AdvancedRecordUtilsPrism.getValue(memberValues, defaults, name, clazz);
            if (val == null) {
                valid = false;
            }
            return val;
        }

    }

    /**
     * Settings for Builder generation
     */
    public static class BuilderOptionsPrism {

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.BuilderOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static BuilderOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new BuilderOptionsPrism(mirror);
            return null;
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;

        private BuilderOptionsPrism(AnnotationMirror mirror) {
            this.mirror = mirror;
        }
    }

    /**
     * Settings for Wither generation
     */
    public static class WitherOptionsPrism {

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.WitherOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static WitherOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new WitherOptionsPrism(mirror);
            return null;
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;

        private WitherOptionsPrism(AnnotationMirror mirror) {
            this.mirror = mirror;
        }
    }

    /**
     * Settings for Merger generation
     */
    public static class MergerOptionsPrism {

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.MergerOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static MergerOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new MergerOptionsPrism(mirror);
            return null;
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;

        private MergerOptionsPrism(AnnotationMirror mirror) {
            this.mirror = mirror;
        }
    }

    /**
     * Settings for Xml adaption
     */
    public static class XmlOptionsPrism {

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.XmlOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static XmlOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new XmlOptionsPrism(mirror);
            return null;
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;

        private XmlOptionsPrism(AnnotationMirror mirror) {
            this.mirror = mirror;
        }
    }

    /**
     * Settings for Diff Generation
     */
    public static class DiffOptionsPrism {

        /**
         * The fully qualified name of the prism
         */
        public static final String PRISM_TYPE = "io.github.selnovo.aru.annotations.AdvancedRecordUtils.DiffOptions";

        /**
         * Get an instance from an {@link AnnotationMirror}
         * @param mirror The mirror from {@link Element#getAnnotationMirrors()} or similar
         * @return A prism instance or null if the fully qualified name of the mirror declared type
         * does not match the prism type
         */
        private static DiffOptionsPrism getInstance(AnnotationMirror mirror) {
            if (mirror != null && PRISM_TYPE.equals(mirror.getAnnotationType().toString()))
                return new DiffOptionsPrism(mirror);
            return null;
        }

        /** The underlying annotation mirror of this class */
        public final AnnotationMirror mirror;

        private DiffOptionsPrism(AnnotationMirror mirror) {
            this.mirror = mirror;
        }
    }

    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror mirror: element.getAnnotationMirrors()) {
            // The first matching mirror is returned, and later ones on the same element are
            // ignored. The element of an annotation type is always a TypeElement, so the cast
            // holds.
            if (AdvancedRecordUtilsPrism.PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * Unlike getMirror, this yields every matching mirror on the element, in declaration order.
     */
    private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
        return element
            .getAnnotationMirrors()
            .stream()
            .filter(
                x -> AdvancedRecordUtilsPrism.PRISM_TYPE.contentEquals(((TypeElement) x.getAnnotationType().asElement()).getQualifiedName())
            );
    }

    /**
     * The explicit value wins over the default. Null is returned when neither exists, or when the
     * stored value is not an instance of clazz. Callers treat that null as an unreadable member.
     */
    private static <T> T getValue(Map<String, AnnotationValue> source, Map<String, AnnotationValue> defaults, String item, Class<T> clazz) {
        var val = source.get(item);
        if (val == null) {
            val = defaults.get(item);
        }
        if (val == null) {
            return null;
        } else if (clazz.isInstance(val.getValue())) {
            return clazz.cast(val.getValue());
        } else {
            return null;
        }
    }

    /**
     * An absent member, a non-list value or any element of the wrong type all give an empty list,
     * never null. For example, reading {"a", 1} as String gives an empty list, not ["a"]. Because
     * of this, array members never mark the prism invalid.
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> source, Map<String, AnnotationValue> defaults, String item, Class<T> clazz) {
        var val = source.get(item);
        if (val == null) {
            val = defaults.get(item);
        }
        if (val == null) {
            return List.of();
        } else if (val.getValue() instanceof List<?>) {
            var retVal = new ArrayList<T>();
            for (AnnotationValue av: getValueAsList(val)) {
                if (clazz.isInstance(av.getValue())) {
                    retVal.add(clazz.cast(av.getValue()));
                } else {
                    return List.of();
                }
            }
            return retVal;
        } else {
            return List.of();
        }
    }

    /**
     * The cast is only safe after the caller has confirmed that the value is a List.
     */
    @SuppressWarnings("unchecked")
    private static List<AnnotationValue> getValueAsList(AnnotationValue annotationValue) {
        return (List<AnnotationValue>)annotationValue.getValue();
    }
}
