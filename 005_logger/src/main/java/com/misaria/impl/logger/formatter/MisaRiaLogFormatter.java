/*
 * Defines the contract for turning one filled log property into a single text line.
 */
package com.misaria.impl.logger.formatter;

import com.misaria.impl.logger.property.MisaRiaLogProperty;

public interface MisaRiaLogFormatter {
    String format(MisaRiaLogProperty record);
}
