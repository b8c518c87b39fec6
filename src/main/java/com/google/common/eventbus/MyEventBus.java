/*
 * Replaces how the bus hands an event to a handler: if the handler throws, the
 * InvocationTargetException wrapping its exception is logged with the event and handler instead of
 * leaving dispatch.
 */
package com.google.common.eventbus;

import obrilia.Logger3;

import java.lang.reflect.InvocationTargetException;

public class MyEventBus extends EventBus {
  
  private final Logger3 logger;

  public MyEventBus(String s, Logger3 logger) {
    super(s);
    this.logger = logger;
  }

  @Override
  protected void dispatch(Object obj, EventHandler eventhandler) {
    try {
      eventhandler.handleEvent(obj);
    } catch (InvocationTargetException invocationtargetexception) {
      logger.error("Could not dispatch event: " + obj + " to handler " + eventhandler, invocationtargetexception);
    }
  }
}
