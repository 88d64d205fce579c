/*
 * Works on one DTO and returns nothing, so results come back only through that DTO.
 */
package com.misaria.interfaces.service.sequencer;

import com.misaria.interfaces.common.to.MisaRiaServiceDTO;

/**
 * A bean that runs a list of services on one DTO.
 */
public interface MisaRiaServiceSequencer {

    void doSequence(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;
}
