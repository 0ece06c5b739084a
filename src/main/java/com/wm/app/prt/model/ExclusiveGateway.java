package com.wm.app.prt.model;

/**
 * A gateway that takes only the first output whose condition holds.
 */
public class ExclusiveGateway extends Gateway {

    /**
     * Adds no fields; the default transition is kept by Gateway.
     */
    public ExclusiveGateway() {
    }
}
