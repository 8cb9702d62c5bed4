/*
 * Input for PrismPrinter, one type per case: Person writes many members, Point takes every
 * default, Change carries the annotation only through @Diffed, and Shape carries the two Jackson
 * annotations.
 */
import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.github.selnovo.aru.annotations.AdvancedRecordUtils;
import io.github.selnovo.aru.annotations.AdvancedRecordUtils.TypeNameOptions;

/**
 * Sample types for the example processor PrismPrinter.
 */
@AdvancedRecordUtils(wither = true, merger = true, importTargets = String.class,
        logGeneration = AdvancedRecordUtils.LogGeneration.INFO,
        addSuppressWarningsAnnotation = @SuppressWarnings("unchecked"),
        typeNameOptions = @TypeNameOptions(utilsImplementationPrefix = "Gen"))
record Person(String name, int age) {}

@AdvancedRecordUtils
record Point(int x, int y) {}

@AdvancedRecordUtils(diffable = true)
@interface Diffed {}

@Diffed
record Change(String before, String after) {}

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonIncludeProperties({"id", "name"})
interface Shape {}
