/*
 * Tests for the three prisms that compile the shared SAMPLE source through Javac.process and look
 * up its types with getTypeElement inside the processor. SAMPLE holds one type per case: Written
 * sets many members, Bare sets none, ViaMeta and ViaBundle carry annotations only through
 * annotation types, Jackson and JacksonDefaults cover the Jackson annotations, and Plain has no
 * annotation. The tests check that typed accessors apply defaults, that values holds only members
 * the source wrote, and that isValid is set. They also check that each prism accepts only its own
 * mirror and that meta-annotation search finds each annotation once.
 */
package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.type.TypeMirror;

import org.junit.jupiter.api.Test;

/**
 * Each test compiles SAMPLE and reads it through the prisms inside javac, as an annotation
 * processor does.
 */
class PrismsTest {

    private static final String SAMPLE = """
            import io.github.selnovo.aru.annotations.AdvancedRecordUtils;
            import io.github.selnovo.aru.annotations.AdvancedRecordUtils.*;
            import com.fasterxml.jackson.annotation.*;
            import java.lang.annotation.*;

            @AdvancedRecordUtils(wither = true, diffable = true, importTargets = {String.class, Integer.class},
                    useInterface = Runnable.class, logGeneration = AdvancedRecordUtils.LogGeneration.INFO,
                    addSuppressWarningsAnnotation = @SuppressWarnings({"unchecked", "rawtypes"}),
                    typeNameOptions = @TypeNameOptions(utilsImplementationPrefix = "My"))
            record Written(int a) {}

            @AdvancedRecordUtils
            record Bare(int a) {}

            @AdvancedRecordUtils(merger = true) @Retention(RetentionPolicy.CLASS) @interface Meta {}
            @AdvancedRecordUtils(xmlable = true) @Retention(RetentionPolicy.CLASS) @interface OtherMeta {}
            @Meta @OtherMeta @Deprecated record ViaMeta(int a) {}

            @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "kind",
                    defaultImpl = Bare.class, visible = true, requireTypeIdForSubtypes = OptBoolean.TRUE,
                    writeTypeIdForDefaultImpl = OptBoolean.FALSE)
            @JsonIncludeProperties(value = {"a", "b"}, order = OptBoolean.TRUE)
            class Jackson {}

            @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
            @JsonIncludeProperties("a")
            class JacksonDefaults {}

            @JacksonAnnotationsInside @JsonTypeInfo(use = JsonTypeInfo.Id.NAME) @JsonIncludeProperties("a")
            @Retention(RetentionPolicy.RUNTIME) @interface Bundle {}
            @Bundle @Deprecated class ViaBundle {}

            class Plain {}
            """;

    /**
     * Converts each type to its qualified name, keeping order, so a list of class values can be
     * compared with plain strings.
     */
    private static List<String> names(List<TypeMirror> types) {
        return types.stream().map(TypeMirror::toString).collect(Collectors.toList());
    }

    @Test
    void readsWrittenValuesAndDefaultsOfAdvancedRecordUtils() {
        Javac.process(SAMPLE, 0, elements -> {
            var written = AdvancedRecordUtilsPrism.getInstanceOn(elements.getTypeElement("Written"));
            assertTrue(written.isValid);
            assertEquals(true, written.wither());
            assertEquals(true, written.diffable());
            // A Class array comes back as a list of types in written order.
            assertEquals(List.of("java.lang.String", "java.lang.Integer"), names(written.importTargets()));
            assertEquals("java.lang.Runnable", written.useInterface().toString());
            // Enum members come back as the constant's name as a String, here "INFO".
            assertEquals("INFO", written.logGeneration());
            // None of these booleans is written on Written, so each falls back to its default
            // false.
            List.of(written.applyToAllInPackage(), written.attemptToFindExistingUtils(), written.merger(), written.xmlable(),
                    written.createAllInterface(), written.addJsonbImportAnnotation(), written.addHigherKindedJImportAnnotation())
                    .forEach(flag -> assertEquals(false, flag));
            // An unwritten Class array gives an empty list rather than null.
            assertEquals(List.of(), written.recursiveExcluded());
            // values holds only what the source wrote. wither was written, so it is non-null,
            // while merger and recursiveExcluded are null even though their accessors return
            // defaults.
            assertNotNull(written.values.wither());
            assertNull(written.values.merger());
            assertNull(written.values.recursiveExcluded());

            var bare = AdvancedRecordUtilsPrism.getInstanceOn(elements.getTypeElement("Bare"));
            assertTrue(bare.isValid);
            // The default void.class is read as the type "void".
            assertEquals("void", bare.useInterface().toString());
            assertEquals("NONE", bare.logGeneration());
            assertEquals(false, bare.wither());
            // The accessor gives "NONE", but values.logGeneration() stays null because Bare writes
            // nothing.
            assertNull(bare.values.logGeneration());
        });
    }

    @Test
    void readsNestedSettingsOfAdvancedRecordUtils() {
        Javac.process(SAMPLE, 0, elements -> {
            var written = AdvancedRecordUtilsPrism.getInstanceOn(elements.getTypeElement("Written"));
            // A nested annotation is read as its own prism, and the String array in
            // SuppressWarnings becomes a list.
            assertEquals(List.of("unchecked", "rawtypes"), written.addSuppressWarningsAnnotation().value());
            // Defaults apply per nested member: suffix is not written and becomes "Utils", while
            // the written prefix gives "My".
            assertEquals("Utils", written.typeNameOptions().utilsImplementationSuffix());
            assertEquals("My", written.typeNameOptions().utilsImplementationPrefix());

            var bare = AdvancedRecordUtilsPrism.getInstanceOn(elements.getTypeElement("Bare"));
            // Bare writes no nested annotation, so the declared default @SuppressWarnings({})
            // gives an empty list.
            assertEquals(List.of(), bare.addSuppressWarningsAnnotation().value());
            assertEquals("Utils", bare.typeNameOptions().utilsImplementationSuffix());
            assertEquals("", bare.typeNameOptions().utilsImplementationPrefix());
            // Option annotations with no members still yield a prism with a mirror taken from the
            // default value.
            assertNotNull(bare.builderOptions().mirror);
            assertNotNull(bare.witherOptions().mirror);
            assertNotNull(bare.mergerOptions().mirror);
            assertNotNull(bare.xmlOptions().mirror);
            assertNotNull(bare.diffOptions().mirror);
        });
    }

    /**
     * A prism is made from its own annotation's mirror, and not from another's or from null.
     */
    private static void assertRecognises(Function<AnnotationMirror, ?> getInstance, Function<AnnotationMirror, Optional<?>> getOptional,
            Predicate<AnnotationMirror> isInstance, AnnotationMirror own, AnnotationMirror other) {
        // Arrays.asList is used below because List.of rejects null elements.
        assertNotNull(getInstance.apply(own));
        assertTrue(getOptional.apply(own).isPresent());
        assertTrue(isInstance.test(own));
        for (var mirror : Arrays.asList(other, null)) {
            assertNull(getInstance.apply(mirror));
            assertTrue(getOptional.apply(mirror).isEmpty());
            assertFalse(isInstance.test(mirror));
        }
    }

    @Test
    void recognisesOnlyItsOwnMirror() {
        Javac.process(SAMPLE, 0, elements -> {
            // get(0) and get(1) rely on annotation order in SAMPLE: Bare has one annotation, and
            // Jackson lists @JsonTypeInfo before @JsonIncludeProperties. Reordering them in SAMPLE
            // breaks these picks.
            var recordUtils = elements.getTypeElement("Bare").getAnnotationMirrors().get(0);
            var typeInfo = elements.getTypeElement("Jackson").getAnnotationMirrors().get(0);
            var includeProperties = elements.getTypeElement("Jackson").getAnnotationMirrors().get(1);

            // The "other" mirrors rotate, so each prism is shown a mirror that another prism
            // accepts.
            assertRecognises(AdvancedRecordUtilsPrism::getInstance, AdvancedRecordUtilsPrism::getOptional,
                    AdvancedRecordUtilsPrism::isInstance, recordUtils, typeInfo);
            assertRecognises(JsonTypeInfoPrism::getInstance, JsonTypeInfoPrism::getOptional,
                    JsonTypeInfoPrism::isInstance, typeInfo, includeProperties);
            assertRecognises(JsonIncludePropertiesPrism::getInstance, JsonIncludePropertiesPrism::getOptional,
                    JsonIncludePropertiesPrism::isInstance, includeProperties, recordUtils);
        });
    }

    /**
     * Each annotation is found once, though the annotation types around it carry other annotations
     * and share some of them.
     */
    @Test
    void findsEachAnnotationOnceThroughMetaAnnotations() {
        Javac.process(SAMPLE, 0, elements -> {
            // ViaMeta gets one @AdvancedRecordUtils from @Meta and one from @OtherMeta. The order
            // follows the annotations on ViaMeta, so get(0) carries merger and get(1) carries
            // xmlable.
            var viaMeta = AdvancedRecordUtilsPrism.getAllOnMetaAnnotations(elements.getTypeElement("ViaMeta"));
            assertEquals(2, viaMeta.size());
            assertEquals(true, viaMeta.get(0).merger());
            assertEquals(true, viaMeta.get(1).xmlable());
            // A directly placed annotation counts as well, so Bare gives exactly 1.
            assertEquals(1, AdvancedRecordUtilsPrism.getAllOnMetaAnnotations(elements.getTypeElement("Bare")).size());

            var viaBundle = elements.getTypeElement("ViaBundle");
            // Bundle also carries @Retention, which is itself annotated with @Retention. The
            // search must not revisit annotation types, or it would not end and could find the
            // same annotation more than once.
            var typeInfo = JsonTypeInfoPrism.getAllOnMetaAnnotations(viaBundle);
            assertEquals(1, typeInfo.size());
            assertEquals("NAME", typeInfo.get(0).use());
            var includeProperties = JsonIncludePropertiesPrism.getAllOnMetaAnnotations(viaBundle);
            assertEquals(1, includeProperties.size());
            assertEquals(List.of("a"), includeProperties.get(0).value());
        });
    }

    @Test
    void readsJsonTypeInfo() {
        Javac.process(SAMPLE, 0, elements -> {
            var written = JsonTypeInfoPrism.getInstanceOn(elements.getTypeElement("Jackson"));
            assertTrue(written.isValid);
            assertEquals("NAME", written.use());
            assertEquals("EXISTING_PROPERTY", written.include());
            assertEquals("kind", written.property());
            // A class value in the unnamed package prints as its simple name.
            assertEquals("Bare", written.defaultImpl().toString());
            assertEquals(true, written.visible());
            assertEquals("TRUE", written.requireTypeIdForSubtypes());
            assertEquals("FALSE", written.writeTypeIdForDefaultImpl());

            var defaults = JsonTypeInfoPrism.getInstanceOn(elements.getTypeElement("JacksonDefaults"));
            assertTrue(defaults.isValid);
            assertEquals("CLASS", defaults.use());
            // Each unwritten member takes its default: include is PROPERTY, property is "",
            // defaultImpl is JsonTypeInfo itself, and both OptBoolean members are DEFAULT.
            assertEquals("PROPERTY", defaults.include());
            assertEquals("", defaults.property());
            assertEquals("com.fasterxml.jackson.annotation.JsonTypeInfo", defaults.defaultImpl().toString());
            assertEquals(false, defaults.visible());
            assertEquals("DEFAULT", defaults.requireTypeIdForSubtypes());
            assertEquals("DEFAULT", defaults.writeTypeIdForDefaultImpl());
            assertNull(defaults.values.include());
        });
    }

    /**
     * use has no default, so a source that leaves it out cannot be read whole.
     */
    @Test
    void jsonTypeInfoWithoutUseIsInvalid() {
        // The missing use is the single expected compile error. Processing still runs, and the
        // prism reads what is there: use() is null because use has no default, while property is
        // "kind".
        Javac.process("@com.fasterxml.jackson.annotation.JsonTypeInfo(property = \"kind\") class Missing {}", 1, elements -> {
            var prism = JsonTypeInfoPrism.getInstanceOn(elements.getTypeElement("Missing"));
            assertFalse(prism.isValid);
            assertNull(prism.use());
            assertEquals("kind", prism.property());
        });
    }

    @Test
    void readsJsonIncludeProperties() {
        Javac.process(SAMPLE, 0, elements -> {
            var written = JsonIncludePropertiesPrism.getInstanceOn(elements.getTypeElement("Jackson"));
            assertTrue(written.isValid);
            assertEquals(List.of("a", "b"), written.value());
            // OptBoolean values come back as constant names such as "TRUE".
            assertEquals("TRUE", written.order());

            var defaults = JsonIncludePropertiesPrism.getInstanceOn(elements.getTypeElement("JacksonDefaults"));
            assertTrue(defaults.isValid);
            // A single string written without braces becomes a one-element list.
            assertEquals(List.of("a"), defaults.value());
            assertEquals("DEFAULT", defaults.order());
        });
    }

    @Test
    void findsNothingOnAnElementWithoutTheAnnotation() {
        Javac.process(SAMPLE, 0, elements -> {
            // Plain carries no annotation, so all three lookup forms agree for each prism: null,
            // an empty Optional, and false.
            var plain = elements.getTypeElement("Plain");
            assertNull(AdvancedRecordUtilsPrism.getInstanceOn(plain));
            assertTrue(AdvancedRecordUtilsPrism.getOptionalOn(plain).isEmpty());
            assertFalse(AdvancedRecordUtilsPrism.isPresent(plain));
            assertNull(JsonTypeInfoPrism.getInstanceOn(plain));
            assertTrue(JsonTypeInfoPrism.getOptionalOn(plain).isEmpty());
            assertFalse(JsonTypeInfoPrism.isPresent(plain));
            assertNull(JsonIncludePropertiesPrism.getInstanceOn(plain));
            assertTrue(JsonIncludePropertiesPrism.getOptionalOn(plain).isEmpty());
            assertFalse(JsonIncludePropertiesPrism.isPresent(plain));
        });
    }
}
