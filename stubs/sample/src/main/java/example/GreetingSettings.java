package example;

import io.micronaut.context.ApplicationContext;
import io.micronaut.context.annotation.EachProperty;
import io.micronaut.context.annotation.Property;
import io.micronaut.context.annotation.Requires;
import io.micronaut.context.annotation.Value;
import io.micronaut.context.env.Environment;
import jakarta.inject.Inject;

@EachProperty("hello.targets")
@Requires(property = "hello.enabled")
@Requires(missingProperty = "hello.disabled")
public class GreetingSettings {
    @Property(name = "hello.greeting")
    String greeting;

    @Value("${hello.greeting:Hi}")
    String greetingWithDefault;

    @Value("${hello.${hello.kind}}")
    String nested;

    @Inject
    Environment environment;

    @Inject
    ApplicationContext context;

    public Integer port() {
        return environment.getProperty("micronaut.server.port", Integer.class).orElse(8080);
    }

    public boolean hasGreeting() {
        return context.containsProperty("hello.greeting");
    }

    public String undefined() {
        return environment.getRequiredProperty("hello.undefined-key", String.class);
    }
}
