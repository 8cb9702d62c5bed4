/*
 * Test helper that compiles one in-memory source with the JDK compiler and runs a check inside an
 * annotation processor, where element and annotation mirrors exist. process builds the source
 * file, runs javac in processing-only mode with the test classpath, and lets CheckProcessor call
 * the check once with the Elements utilities. A RuntimeException or Error thrown by the check is
 * stored, then rethrown after compilation, so a failed JUnit assertion inside javac fails the
 * test. Otherwise the number of compile errors is compared with the expected count.
 */
package io.github.selnovo.aru.prism.prison;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Compiles one source in memory with the JDK's compiler and runs a check inside an annotation
 * processor, where the prisms are used.
 */
final class Javac {

    /**
     * Only static use is intended, so no instances are made.
     */
    private Javac() {
    }

    /**
     * Runs check in the first processing round of the source, then rethrows what it threw.
     * @param errors The number of compile errors the source is expected to give
     */
    static void process(String source, int errors, Consumer<Elements> check) {
        var file = new SimpleJavaFileObject(URI.create("string:///Sample.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                // The same text is returned on every call, and the encoding flag is ignored.
                return source;
            }
        };
        var diagnostics = new DiagnosticCollector<JavaFileObject>();
        var processor = new CheckProcessor(check);
        // The null writer sends compiler output to System.err, and the null file manager selects
        // the standard one. -proc:only runs processing and analysis without writing class files.
        // The JVM's own classpath lets the source resolve the annotations and Jackson.
        var task = ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics,
                List.of("-proc:only", "-classpath", System.getProperty("java.class.path")), null, List.of(file));
        task.setProcessors(List.of(processor));
        // The result of call is ignored. Compile errors do not stop processing, so a source with
        // one error still runs the check, and errors are counted below instead.
        task.call();
        // Rethrowing comes before the error count, so an assertion failure inside the check is
        // reported instead of a count mismatch. Consumer cannot throw checked exceptions, so only
        // these two kinds reach here.
        if (processor.failure instanceof RuntimeException e) {
            throw e;
        } else if (processor.failure instanceof Error e) {
            throw e;
        }
        // The supplier builds the full diagnostic list only when the count differs. For example,
        // @JsonTypeInfo without use is expected to give exactly 1 error.
        assertEquals(errors, diagnostics.getDiagnostics().stream().filter(d -> d.getKind() == Diagnostic.Kind.ERROR).count(),
                diagnostics.getDiagnostics()::toString);
    }

    private static final class CheckProcessor extends AbstractProcessor {

        private final Consumer<Elements> check;
        /**
         * Stays null unless the check threw, and is read only after task.call has returned.
         */
        private Throwable failure;
        /**
         * javac calls process once per round, including a final round with no root elements, so
         * this flag limits the check to the first round.
         */
        private boolean done;

        CheckProcessor(Consumer<Elements> check) {
            this.check = check;
        }

        @Override
        public Set<String> getSupportedAnnotationTypes() {
            return Set.of("*");
        }

        @Override
        public SourceVersion getSupportedSourceVersion() {
            return SourceVersion.latestSupported();
        }

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
            if (!done) {
                done = true;
                try {
                    // processingEnv is set by init before javac calls process.
                    check.accept(processingEnv.getElementUtils());
                } catch (RuntimeException | Error e) {
                    failure = e;
                }
            }
            // Returning false claims no annotation.
            return false;
        }
    }
}
