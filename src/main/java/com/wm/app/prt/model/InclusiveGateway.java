package com.wm.app.prt.model;

/**
 * A gateway that takes every output whose condition holds.
 */
public class InclusiveGateway extends Gateway {

    /**
     * Adds no fields; the default transition is kept by Gateway.
     */
    public InclusiveGateway() {
    }
}
