package example;

import io.micronaut.http.annotation.Controller;

@Controller("/api")
public class GreetingController implements GreetingApi {
    @Override
    public String greeting() {
        return "Hi";
    }
}
