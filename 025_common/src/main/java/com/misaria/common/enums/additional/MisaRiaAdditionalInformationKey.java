/*
 * Plain constants with no fields. Each one is identified by its name and its ordinal, so renaming
 * or reordering constants changes any value stored under either.
 */
package com.misaria.common.enums.additional;

/**
 * Keys of the settings the main server adds to a native microservice's configuration when it
 * starts it.
 */
public enum MisaRiaAdditionalInformationKey {
    MICROSERVICE_JLRMC_ENTRY_POINT_SERIALIZATION_TYPE,
    MICROSERVICE_QUEUE_ENTRY_POINT_SERIALIZATION_TYPE,
    MEMORY_ERRORS_PATH,
    MEMORY_ERRORS_ARCHIVE_PATH,
    MAX_REQUEST_SIZE_IN_BYTES_IN_MICROSERVICE,
    BINARY_PROTOCOL_BUFFER_SIZE_IN_BYTES
}
