/*
 * Empty subclass of MisaRiaSocketWrapper with no added behaviour.
 */
package com.misaria.impl.entrypoint.main.util.socket;

import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;

public class MisaRiaPushBackIsSocketDecorator extends MisaRiaSocketWrapper {

}
