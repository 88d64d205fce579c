/*
 * Single-method contract for running one remote call from an input parameter. A failure surfaces
 * as MisaRiaCommandException rather than as a result.
 */
package com.misaria.interfaces.client.command;

import com.misaria.interfaces.client.command.exception.MisaRiaCommandException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

/**
 * Runs one remote call and gives back its result object, or throws the remote error.
 */
public interface MisaRiaCommand {

    Object executeWitResult(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaCommandException;
}
