package example;

import io.micronaut.http.annotation.Get;
import io.micronaut.http.client.annotation.Client;

@Client(id = "hello", path = "/hello")
public interface HelloClient {
    @Get("/{name}")
    String hello(String name);
}
