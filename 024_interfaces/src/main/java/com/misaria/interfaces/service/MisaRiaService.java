/*
 * Three-step contract in which before, doService and after all get the same DTO, so anything one
 * step puts into it is seen by the next.
 */
package com.misaria.interfaces.service;

import com.misaria.interfaces.common.to.MisaRiaServiceDTO;

/**
 * A service run by the sequencers and the inner processor in three steps on one DTO.
 */
public interface MisaRiaService {

    void before(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;

    void doService(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;

    void after(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable;
}
