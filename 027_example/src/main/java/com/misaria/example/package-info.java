/**
 * The example microservice and its client.
 */
package com.misaria.example;
