/*
 * Reads one annotation whose type name equals PRISM_TYPE from the compiler's element model and
 * exposes its members as plain Java values. The static lookups find a matching mirror on an
 * element, or on the element and recursively on the annotations of its annotation types, and pass
 * it to the private constructor. The constructor merges explicitly written members with the
 * annotation type's declared defaults, turns value into a list of strings and order into an enum
 * constant name, and records in isValid whether each member could be read. Values keeps the raw
 * AnnotationValue objects for explicitly written members only.
 */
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
import javax.lang.model.util.ElementFilter;

@SuppressWarnings("all")
public final class JsonIncludePropertiesPrism {
    /**
     * Strings of the value member in declared order; empty when the member is absent or any
     * element is not a String.
     */
    private final List<String> _value;
    /**
     * Simple name of the enum constant given for order, or null when that member can't be read as
     * an enum constant.
     */
    private final String _order;

    public static final String PRISM_TYPE
    = "com.fasterxml.jackson.annotation.JsonIncludeProperties";

    /**
     * Raw values for members written at the use site; defaulted members are absent, so its
     * accessors return null for them.
     */
    public final Values values;

    /**
     * False once any member lookup in the constructor returned null, meaning the member had no
     * value or held an unexpected kind.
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
     * Only the first matching mirror in the element's annotation order is used; null when none
     * matches.
     */
    public static JsonIncludePropertiesPrism getInstanceOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return null;
        } else {
            return getInstance(mirror);
        }
    }

    public static Optional<JsonIncludePropertiesPrism> getOptionalOn(Element element) {
        AnnotationMirror mirror = getMirror(element);
        if (mirror == null) {
            return Optional.empty();
        } else {
            return getOptional(mirror);
        }
    }

    /**
     * Collects every matching annotation on the element itself and, transitively, on the
     * annotation types that annotate it, so a use through a meta-annotation is found too.
     */
    public static List<JsonIncludePropertiesPrism> getAllOnMetaAnnotations(Element annotatedElement) {
        if (annotatedElement == null || annotatedElement.getAnnotationMirrors().isEmpty()) {
            return List.of();
        }
        return getAllOnMetaAnnotations(annotatedElement, new HashSet<>()).collect(Collectors.toList());
    }

    /**
     * Each annotation type's string form is added to the shared visited set before descending, so
     * a type is walked at most once per top-level call; without it, a self-annotated type such as
     * Retention would recurse forever. This element's own matches come first in the stream, then
     * those found under each of its annotation types in order.
     */
    private static Stream<JsonIncludePropertiesPrism> getAllOnMetaAnnotations(Element annotatedElement, Set<String> visited) {
        if (annotatedElement == null || annotatedElement.getAnnotationMirrors().isEmpty()) {
            return Stream.of();
        }

        return Stream.concat(getMirrors(annotatedElement).map(JsonIncludePropertiesPrism::getInstance), annotatedElement.getAnnotationMirrors().stream()
            .map(m -> m.getAnnotationType())
            .filter(t -> visited.add(t.toString()))
            .map(t -> t.asElement())
            .flatMap(e -> getAllOnMetaAnnotations(e, visited)));

    }

    public static JsonIncludePropertiesPrism getInstance(AnnotationMirror mirror) {
        // Matches by the annotation type's string form, while getMirror compares the qualified
        // name of its element.
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return null;
        }
        return new JsonIncludePropertiesPrism(mirror);
    }

    public static Optional<JsonIncludePropertiesPrism> getOptional(AnnotationMirror mirror) {
        if (mirror == null || !PRISM_TYPE.equals(mirror.getAnnotationType().toString())) {
            return Optional.empty();
        }
        return Optional.of(new JsonIncludePropertiesPrism(mirror));
    }

    /**
     * Field initializers run before this body, so defaults, memberValues and valid already exist
     * though they are declared further down. Both maps are filled before any member is read,
     * because each lookup consults memberValues first and falls back to defaults.
     */
    private JsonIncludePropertiesPrism(AnnotationMirror mirror) {
        for (ExecutableElement element : mirror.getElementValues().keySet()) {
            memberValues.put(element.getSimpleName().toString(), mirror.getElementValues().get(element));
        }

        for (ExecutableElement element : ElementFilter.methodsIn(mirror.getAnnotationType().asElement().getEnclosedElements())) {
            // A member without a default maps to null here, which the lookups treat as missing.
            defaults.put(element.getSimpleName().toString(), element.getDefaultValue());
        }
        // For value = {"id", "name"} this yields ["id", "name"].
        _value = getArrayValues("value", String.class);
        // Enum constants arrive as VariableElement values; any other kind leaves orderEl null and
        // marks the prism invalid.
        VariableElement orderEl = getValue("order", VariableElement.class);
        valid &= orderEl != null;
        _order = orderEl == null ? null : orderEl.getSimpleName().toString();
        values = new Values(memberValues);
        this.mirror = mirror;
        this.isValid = valid;
    }

    public List<String> value() {
        return _value;
    }

    public String order() {
        return _order;
    }

    /**
     * Holds the memberValues map itself, so it reflects exactly the explicitly written members.
     */
    public static final class Values {
        private final Map<String, AnnotationValue> values;

        private Values(Map<String, AnnotationValue> values) {
            this.values = values;
        }

        public AnnotationValue value() {
            return values.get("value");
        }

        public AnnotationValue order() {
            return values.get("order");
        }
    }

    private final Map<String, AnnotationValue> defaults = new HashMap<>(10);

    private final Map<String, AnnotationValue> memberValues = new HashMap<>(10);

    /**
     * Starts true and is only ever set to false, so one failed lookup marks the whole prism
     * invalid.
     */
    private boolean valid = true;

    private <T> T getValue(String name, Class<T> type) {
        T value = getValue(memberValues, defaults, name, type);
        if (value == null) {
            valid = false;
        }
        return value;
    }

    private <T> List<T> getArrayValues(String name, Class<T> type) {
        List<T> value = getArrayValues(memberValues, defaults, name, type);
        if (value == null) {
            valid = false;
        }
        return value;
    }

    /**
     * The cast assumes the annotation type's element is a TypeElement.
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
     * An explicit value wins over the default; null comes back when neither exists or the stored
     * object is not of type, for example asking for a String when the member holds a TypeMirror.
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

    /**
     * Returns an empty list, not null, when the member is missing or not an array; a single
     * element of the wrong type empties the whole result instead of giving a partial list.
     */
    private static <T> List<T> getArrayValues(Map<String, AnnotationValue> memberValues,
            Map<String, AnnotationValue> defaults, String name, Class<T> type) {
        AnnotationValue annotationValue = memberValues.get(name);
        if (annotationValue == null) {
            annotationValue = defaults.get(name);
        }
        if (annotationValue == null) {
            return List.of();
        }
        if (annotationValue.getValue() instanceof List) {
            List<T> list = new ArrayList<>();
            for (AnnotationValue value : getValueAsList(annotationValue)) {
                if (type.isInstance(value.getValue())) {
                    list.add(type.cast(value.getValue()));
                }
                else {
                    return List.of();
                }
            }
            return list;
        }
        return List.of();
    }

    private static List<AnnotationValue> getValueAsList(AnnotationValue annotationValue) {
        // Unchecked cast, reached only after the caller has checked that the value is a List;
        // array members hold AnnotationValue elements.
        return (List<AnnotationValue>) annotationValue.getValue();
    }
}
