package com.misaria.impl.entrypoint.microservice.jlrmc.strategy.invoke.impl.configuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MisaRiaDefaultEntryPointConfigurator {

    // Keys are lists of service name regexes, values are the thread pool sizes assigned to them
    private Map<List<String>, Integer> regexServiceNameForThreadPoolSizeMap = new HashMap<>();

    /**
     * A list equal by contents replaces the earlier size; changing a list after adding it breaks
     * its lookup.
     */
    public void addRegexServiceNameForThreadPoolSize(List<String> serviceNamesList, Integer threadPoolSize) {
        this.regexServiceNameForThreadPoolSizeMap.put(serviceNamesList, threadPoolSize);
    }

    /**
     * Returns the live map, so callers' changes reach this configurator.
     */
    public Map<List<String>, Integer> getRegexServiceNameForThreadPoolSizeMap() {
        return regexServiceNameForThreadPoolSizeMap;
    }
}
