/*
 * Serves one read-only endpoint whose returned map Spring writes out as a JSON object.
 */
package com.misaria.example.servlet;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GET &lt;context path&gt;/hello?name=... answers {"greeting":"hello &lt;name&gt;"} as JSON.
 */
@RestController
public class ServletExampleController {

    /**
     * A request without a name, or with an empty one, uses the default and gets "hello world".
     */
    @GetMapping("/hello")
    public Map<String, String> hello(@RequestParam(name = "name", defaultValue = "world") String name) {
        // A LinkedHashMap keeps keys in insertion order, so any keys added later appear in the
        // JSON in the order they are put.
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("greeting", "hello " + name);
        return answer;
    }
}
