package example;

import io.micronaut.http.annotation.Get;

public interface GreetingApi {
    @Get("/greeting")
    String greeting();
}
