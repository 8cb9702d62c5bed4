/*
 * Reads one annotation whose type name equals PRISM_TYPE from the compiler's element model and
 * exposes seven of its members as typed Java values. Lookups find a matching mirror on an element
 * or through its meta-annotations and pass it to the private constructor. That constructor first
 * merges explicit member values with the annotation type's declared defaults, then converts each
 * member: enum members to constant names, property to a String, defaultImpl to a TypeMirror and
 * visible to a Boolean. A member that can't be read as its expected kind is left null and makes
 * isValid false.
 */
package io.github.selnovo.aru.prism.prison;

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
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

@SuppressWarnings("all")
public final class JsonTypeInfoPrism {
    /**
     * Simple name of the chosen enum constant, for example "NAME" for use = JsonTypeInfo.Id.NAME;
     * null when unreadable.
     */
    private final String _use;
    private final String _include;
    private final String _property;
    /**
     * Class literal members arrive as TypeMirror, so defaultImpl stays a type in the model rather
     * than a loaded Class.
     */
    private final TypeMirror _defaultImpl;
    /**
     * Boxed so that null can stand for a missing or mistyped visible member.
     */
    private final Boolean _visible;
    /**
     * Enum constant simple names, read the same way as use and include.
     */
    private final String _requireTypeIdForSubtypes;
    private final String _writeTypeIdForDefaultImpl;

    public static final String PRISM_TYPE
    = "com.fasterxml.jackson.annotation.JsonTypeInfo";

    /**
     * Raw AnnotationValue objects for members written explicitly at the use site; members left at
     * their default are absent.
     */
    public final Values values;

    /**
     * True only when each of the seven member lookups in the constructor found a value of the
     * expected kind.
     */
    public final boolean isValid;

    public final AnnotationMirror mirror;

    public static boolean isInstance(AnnotationMirror mirror) {
        return getInstance(mirror) != null;
    }

    public static boolean isPresent(Element element) {
        return getInstanceOn(element) != null;
    }

    /**
     * Picks the first mirror on the element whose qualified type name matches; null when there is
     * none.
     */
    public static JsonTypeInfoPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        } else {
            return getInstance(mirror);
        }
    }

    public static Optional<JsonTypeInfoPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        } else {
            return getOptional(mirror);
        }
    }

    /**
     * Gathers matches on the element and on every annotation type reachable through its
     * annotations, so the annotation is found even when applied via a meta-annotation; empty for
     * null or unannotated elements.
     */
    public static List<JsonTypeInfoPrism> getAllOnMetaAnnotations(Element annotatedElement) {
        if (annotatedElement == null || annotatedElement.getAnnotationMirrors().isEmpty()) {
            return List.of();
        }
        return getAllOnMetaAnnotations(annotatedElement, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * The visited set is shared across the whole walk and keyed by the annotation type's string
     * form, so cycles among annotation types end; the element's direct matches precede those found
     * deeper.
     */
    private static Stream<JsonTypeInfoPrism> getAllOnMetaAnnotations(Element annotatedElement, Set<String> visited) {
        if (annotatedElement == null || annotatedElement.getAnnotationMirrors().isEmpty()) {
            return Stream.of();
        }

        return Stream.concat(getMirrors(annotatedElement).map(JsonTypeInfoPrism::getInstance), annotatedElement.getAnnotationMirrors().stream()
            .map(m -> m.getAnnotationType())
            .filter(t -> visited.add(t.toString()))
            .map(t -> t.asElement())
            .flatMap(e -> getAllOnMetaAnnotations(e, visited)));

    }

    public static JsonTypeInfoPrism getInstance(AnnotationMirror mirror) {
        // Returns null both for a null mirror and for a mirror of another annotation type.
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new JsonTypeInfoPrism(mirror);
    }

    public static Optional<JsonTypeInfoPrism> getOptional(AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }
        return Optional.of(new JsonTypeInfoPrism(mirror));
    }

    /**
     * Explicit values and defaults must both be collected before the member reads below, since
     * each read checks memberValues and then defaults.
     */
    private JsonTypeInfoPrism(AnnotationMirror mirror) {
        for (ExecutableElement element : mirror.getElementValues().keySet()) {
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        }

        // Members without a default are stored as null and count as missing when read.
        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
        }
        // Enum members come back as VariableElement; any other kind yields null and clears valid.
        VariableElement useEl = getValue("use", VariableElement.class);
        valid &= useEl != null;
        _use = useEl == null ? null : useEl.getSimpleName().toString();
        VariableElement includeEl = getValue("include", VariableElement.class);
        valid &= includeEl != null;
        _include = includeEl == null ? null : includeEl.getSimpleName().toString();
        // These members are cast directly, so a stored object of another kind gives null and
        // clears valid.
        _property = getValue("property", String.class);
        _defaultImpl = getValue("defaultImpl", TypeMirror.class);
        _visible = getValue("visible", Boolean.class);
        VariableElement requireTypeIdForSubtypesEl = getValue("requireTypeIdForSubtypes", VariableElement.class);
        valid &= requireTypeIdForSubtypesEl != null;
        _requireTypeIdForSubtypes = requireTypeIdForSubtypesEl == null ? null : requireTypeIdForSubtypesEl.getSimpleName().toString();
        VariableElement writeTypeIdForDefaultImplEl = getValue("writeTypeIdForDefaultImpl", VariableElement.class);
        valid &= writeTypeIdForDefaultImplEl != null;
        _writeTypeIdForDefaultImpl = writeTypeIdForDefaultImplEl == null ? null : writeTypeIdForDefaultImplEl.getSimpleName().toString();
        // Values receives memberValues itself, so defaulted members don't appear there.
        values = new Values(memberValues);
        this.mirror = mirror;
        // Copied last, after every lookup has had its chance to clear valid.
        this.isValid = valid;
    }

    public String use() {
        return _use;
    }

    public String include() {
        return _include;
    }

    public String property() {
        return _property;
    }

    public TypeMirror defaultImpl() {
        return _defaultImpl;
    }

    public Boolean visible() {
        return _visible;
    }

    public String requireTypeIdForSubtypes() {
        return _requireTypeIdForSubtypes;
    }

    public String writeTypeIdForDefaultImpl() {
        return _writeTypeIdForDefaultImpl;
    }

    /**
     * Accessors return the raw AnnotationValue for a member only when it was written explicitly,
     * null otherwise.
     */
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue use() {
            return values.get("use");
        }

        public AnnotationValue include() {
            return values.get("include");
        }

        public AnnotationValue property() {
            return values.get("property");
        }

        /**
         * Null when defaultImpl was left at its default, even though defaultImpl() on the prism
         * still returns the default type.
         */
        public AnnotationValue defaultImpl() {
            return values.get("defaultImpl");
        }

        public AnnotationValue visible() {
            return values.get("visible");
        }

        public AnnotationValue requireTypeIdForSubtypes() {
            return values.get("requireTypeIdForSubtypes");
        }

        public AnnotationValue writeTypeIdForDefaultImpl() {
            return values.get("writeTypeIdForDefaultImpl");
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    /**
     * Only ever moves from true to false, so one missing or mistyped member invalidates the prism.
     */
    private boolean valid = true;

    /**
     * Instance wrapper that also clears valid when the lookup finds nothing usable.
     */
    private <T> T getValue(String name, Class<T> type) {
        T value = getValue(memberValues, defaults, name, type);
        if (value == null) {
            valid = false;
        }
        return value;
    }

    /**
     * Casts the annotation type's element to TypeElement to read its qualified name.
     */
    private static AnnotationMirror getMirror(Element element) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            if (PRISM_TYPE.contentEquals(((TypeElement) mirror.getAnnotationType().asElement()).getQualifiedName())) {
                return mirror;
            }
        }
        return null;
    }

    private static Stream<? extends AnnotationMirror> getMirrors(Element element) {
        return element.getAnnotationMirrors().stream().filter(it -> PRISM_TYPE
        .contentEquals(((TypeElement) it.getAnnotationType().asElement()).getQualifiedName()));
    }

    /**
     * Explicit value first, declared default second; for visible = true with Boolean.class this
     * returns TRUE, while the same call with String.class returns null because the stored object
     * is a Boolean.
     */
    private static <T> T getValue(Map<String, AnnotationValue> memberValues,
            Map<String, AnnotationValue> defaults, String name, Class<T> type) {
        AnnotationValue annotationValue = memberValues.get(name);
        if (annotationValue == null) {
            annotationValue = defaults.get(name);
        }
        if (annotationValue == null) {
            return null;
        }
        if (type.isInstance(annotationValue.getValue())) {
            return type.cast(annotationValue.getValue());
        }
        return null;
    }
}
