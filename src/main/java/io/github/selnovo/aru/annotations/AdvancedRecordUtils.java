package io.github.selnovo.aru.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a record, or an annotation type that is then placed on records, for utils generation. The
 * members are read by {@code io.github.selnovo.aru.prism.prison.AdvancedRecordUtilsPrism}.
 */
@Target(ElementType.TYPE)
public @interface AdvancedRecordUtils {

    Class<?>[] recursiveExcluded() default {};

    Class<?>[] importTargets() default {};

    boolean applyToAllInPackage() default false;

    boolean attemptToFindExistingUtils() default false;

    Class<?> useInterface() default void.class;

    /**
     * Generate a wither
     */
    boolean wither() default false;

    /**
     * Generate a merger
     */
    boolean merger() default false;

    /**
     * Is Xmlable
     */
    boolean xmlable() default false;

    /**
     * Is Diffable
     */
    boolean diffable() default false;

    /**
     * If/how to log code generation
     */
    LogGeneration logGeneration() default LogGeneration.NONE;

    boolean createAllInterface() default false;

    boolean addJsonbImportAnnotation() default false;

    boolean addHigherKindedJImportAnnotation() default false;

    /**
     * Settings for the @SuppressWarnings annotation
     */
    SuppressWarnings addSuppressWarningsAnnotation() default @SuppressWarnings({});

    /**
     * Settings for Type name generation
     */
    TypeNameOptions typeNameOptions() default @TypeNameOptions;

    /**
     * Settings for Builder generation
     */
    BuilderOptions builderOptions() default @BuilderOptions;

    /**
     * Settings for Wither generation
     */
    WitherOptions witherOptions() default @WitherOptions;

    /**
     * Settings for Merger generation
     */
    MergerOptions mergerOptions() default @MergerOptions;

    /**
     * Settings for Xml adaption
     */
    XmlOptions xmlOptions() default @XmlOptions;

    /**
     * Settings for Diff Generation
     */
    DiffOptions diffOptions() default @DiffOptions;

    /**
     * If/how to log code generation
     */
    enum LogGeneration {
        NONE,
        INFO
    }

    /**
     * Settings for Type name generation
     */
    @interface TypeNameOptions {

        /**
         * What suffix should be used for the created Utils implementation.
         */
        String utilsImplementationSuffix() default "Utils";

        /**
         * What prefix should be used for the created Utils implementation.
         */
        String utilsImplementationPrefix() default "";
    }

    /**
     * Settings for Builder generation
     */
    @interface BuilderOptions {
    }

    /**
     * Settings for Wither generation
     */
    @interface WitherOptions {
    }

    /**
     * Settings for Merger generation
     */
    @interface MergerOptions {
    }

    /**
     * Settings for Xml adaption
     */
    @interface XmlOptions {
    }

    /**
     * Settings for Diff Generation
     */
    @interface DiffOptions {
    }
}
