/*
 * Keeps named values in a plain HashMap that one step of a sequence fills and the next reads, and
 * stamps its creation time once, as text, when the instance is made.
 */
package com.misaria.interfaces.common.to;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/**
 * The object that the services of a sequence (before, doService, after) hand on to each other:
 * named values, and the time the DTO was made.
 */
public class MisaRiaServiceDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> objectMap = new HashMap<>();
    private String createdDTOTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));

    public void put(String key, Object value) {
        objectMap.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked and erased, so a wrong expected type fails with ClassCastException
        // at the caller's assignment, not here; an absent key gives null.
        return (T) objectMap.get(key);
    }
}
