package example;

import io.micronaut.http.annotation.Controller;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.annotation.Post;
import io.micronaut.http.annotation.Put;
import io.micronaut.http.annotation.UriMapping;

@Controller("/hello")
public class HelloController {
    @Get("/{name}")
    public String hello(String name) {
        return "Hello " + name;
    }

    @Post(uri = "/${hello.post-path:greetings}")
    public String create(String greeting) {
        return greeting;
    }

    @Put
    @UriMapping("/replace")
    public String replace(String greeting) {
        return greeting;
    }
}
