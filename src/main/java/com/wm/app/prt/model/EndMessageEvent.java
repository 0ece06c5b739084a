package com.wm.app.prt.model;

/**
 * An end event that throws a message.
 */
public class EndMessageEvent extends ThrowEvent {

    /**
     * Adds no fields; its IData form is that of ThrowEvent.
     */
    public EndMessageEvent() {
    }
}
