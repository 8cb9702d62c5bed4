/*
 * Annotation processor that prints, for each type javac compiles, what the three prisms read from
 * it. Every root element is printed by simple name, followed by its direct @AdvancedRecordUtils
 * values (defaults applied), each @AdvancedRecordUtils that getAllOnMetaAnnotations finds, and the
 * values of @JsonTypeInfo and @JsonIncludeProperties. A missing annotation is printed as "absent".
 * The describe method turns one @AdvancedRecordUtils prism into a single line and reaches into the
 * nested @SuppressWarnings and @TypeNameOptions prisms.
 */
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

import io.github.selnovo.aru.prism.prison.AdvancedRecordUtilsPrism;
import io.github.selnovo.aru.prism.prison.JsonIncludePropertiesPrism;
import io.github.selnovo.aru.prism.prison.JsonTypeInfoPrism;

/**
 * Example annotation processor: prints what the prisms read on each type that javac compiles.
 * Run it as the README says.
 */
public class PrismPrinter extends AbstractProcessor {

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // "*" makes javac call process in every round, even for sources whose types carry no
        // annotation at all.
        return Set.of("*");
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // latestSupported follows the running compiler, so javac does not warn that this processor
        // supports an older source level than the one being compiled.
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
        // Root elements are the types handed to javac in this round. This processor generates
        // nothing, so later rounds bring no new types and each type is printed once.
        for (Element element : round.getRootElements()) {
            System.out.println(element.getSimpleName());
            // The prism is null when the element carries no such annotation, which the next line
            // prints as "absent".
            var recordUtils = AdvancedRecordUtilsPrism.getInstanceOn(element);
            System.out.println("  @AdvancedRecordUtils: " + (recordUtils == null ? "absent" : describe(recordUtils)));
            // The list also includes annotations reached through annotation types on the element.
            // For Sample's Change it holds the @AdvancedRecordUtils(diffable = true) placed on
            // @Diffed.
            for (var found : AdvancedRecordUtilsPrism.getAllOnMetaAnnotations(element)) {
                System.out.println("  getAllOnMetaAnnotations: " + found.mirror);
            }
            // isValid is false when a member without a default is left out. For example,
            // @JsonTypeInfo without use gives use() as null while the other values still print.
            var typeInfo = JsonTypeInfoPrism.getInstanceOn(element);
            System.out.println("  @JsonTypeInfo: " + (typeInfo == null ? "absent"
                    : "use=" + typeInfo.use() + " include=" + typeInfo.include() + " property=\"" + typeInfo.property()
                    + "\" defaultImpl=" + typeInfo.defaultImpl() + " visible=" + typeInfo.visible()
                    + " requireTypeIdForSubtypes=" + typeInfo.requireTypeIdForSubtypes()
                    + " writeTypeIdForDefaultImpl=" + typeInfo.writeTypeIdForDefaultImpl() + " valid=" + typeInfo.isValid));
            var includeProperties = JsonIncludePropertiesPrism.getInstanceOn(element);
            System.out.println("  @JsonIncludeProperties: " + (includeProperties == null ? "absent"
                    : "value=" + includeProperties.value() + " order=" + includeProperties.order() + " valid=" + includeProperties.isValid));
        }
        // Returning false claims no annotation, so other processors still see them.
        return false;
    }

    /**
     * The typed values of one @AdvancedRecordUtils, defaults applied.
     */
    private static String describe(AdvancedRecordUtilsPrism prism) {
        // Nested annotations are read as prisms of their own. utilsName shows the name pattern
        // with "*" between prefix and suffix: Person gives "Gen*Utils", and Point, taking
        // defaults, gives "*Utils".
        return "wither=" + prism.wither() + " merger=" + prism.merger() + " xmlable=" + prism.xmlable()
                + " diffable=" + prism.diffable() + " applyToAllInPackage=" + prism.applyToAllInPackage()
                + " importTargets=" + prism.importTargets() + " useInterface=" + prism.useInterface()
                + " logGeneration=" + prism.logGeneration()
                + " suppressWarnings=" + prism.addSuppressWarningsAnnotation().value()
                + " utilsName=" + prism.typeNameOptions().utilsImplementationPrefix() + "*"
                + prism.typeNameOptions().utilsImplementationSuffix()
                + " valid=" + prism.isValid;
    }
}
