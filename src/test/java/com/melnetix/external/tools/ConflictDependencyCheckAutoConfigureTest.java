/*
 * Checks that the conflict-jar auto-configuration is registered only when its enabling property is
 * absent or true, by starting a non-web context for each CSV row and inspecting both the bean
 * registry and the captured console output. An empty first column reaches the method as null, so
 * that row sets no property at all, while "no" counts as not true.
 */
package com.melnetix.external.tools;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

@ExtendWith(OutputCaptureExtension.class)
class ConflictDependencyCheckAutoConfigureTest {

    @EnableAutoConfiguration
    static class App {
    }

    /** Test classes do not run from a jar, so where the check runs it fails, and is only logged. */
    @ParameterizedTest
    @CsvSource({ ",true", "true,true", "false,false", "no,false" })
    void checksOnlyWhenThePropertyIsMissingOrTrue(String enabled, boolean checked, CapturedOutput output) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE);
        if (enabled != null) {
            // Added only for non-null values, so the null row tests the property-missing default.
            builder.properties("server.melnetix.conflict-jar.check.enabled=" + enabled);
        }
        try (ConfigurableApplicationContext context = builder.run()) {
            // One bean or none shows whether the condition admitted the configuration class.
            assertThat(context.getBeanNamesForType(ConflictDependencyCheckAutoConfigure.class)).hasSize(checked ? 1 : 0);
            // (?s) lets .* span newlines, so the whole output is searched for a WARN line from
            // this configuration's logger, the place where its failure is logged.
            assertThat(output.getOut().matches("(?s).* WARN .*ConflictDependencyCheckAutoConfigure : .*")).isEqualTo(checked);
        }
    }
}
