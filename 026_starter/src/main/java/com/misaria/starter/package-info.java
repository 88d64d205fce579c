/**
 * The starts of the main server and of a microservice process.
 */
package com.misaria.starter;
