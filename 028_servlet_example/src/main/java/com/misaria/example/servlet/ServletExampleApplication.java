/*
 * Starts the Spring Boot application, which scans this package for the controller and applies
 * command-line arguments of the form --key=value as configuration properties.
 */
package com.misaria.example.servlet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The example servlet microservice: a Spring Boot web application that the microservice process
 * starts through Spring Boot's WarLauncher on the port and context path the main server gave it.
 */
@SpringBootApplication
public class ServletExampleApplication {

    public static void main(String[] args) {
        // The arguments are passed through unchanged, so settings such as server.port can be
        // supplied at launch.
        SpringApplication.run(ServletExampleApplication.class, args);
    }
}
