package example;

import io.micronaut.context.ApplicationContext;
import io.micronaut.context.annotation.EachProperty;
import io.micronaut.context.annotation.Property;
import io.micronaut.context.annotation.Requires;
import io.micronaut.context.annotation.Value;
import io.micronaut.context.env.Environment;
import java.util.Map;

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

    private final Environment environment;
    private final ApplicationContext context;
    private final Map<String, String> plain = Map.of();

    public GreetingSettings(Environment environment, ApplicationContext context) {
        this.environment = environment;
        this.context = context;
    }

    public Integer port() {
        return environment.getProperty("micronaut.server.port", Integer.class).orElse(8080);
    }

    public boolean hasGreeting() {
        return context.containsProperty("hello.greeting");
    }

    public String undefined() {
        return environment.getRequiredProperty("hello.undefined-key", String.class);
    }

    public String notAResolver() {
        return plain.getOrDefault("hello.greeting", "");
    }
}
