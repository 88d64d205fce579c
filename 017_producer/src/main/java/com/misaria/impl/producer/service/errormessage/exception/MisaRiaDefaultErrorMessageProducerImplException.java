/*
 * Unchecked exception carrying only a message, so callers needn't declare or catch it.
 */
package com.misaria.impl.producer.service.errormessage.exception;

public class MisaRiaDefaultErrorMessageProducerImplException extends RuntimeException  {

  public MisaRiaDefaultErrorMessageProducerImplException(String msg) {

    super(msg);
  }

}
