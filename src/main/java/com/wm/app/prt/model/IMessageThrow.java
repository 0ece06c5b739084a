package com.wm.app.prt.model;

/**
 * A step that throws a message or signal: the pipeline document named by getDocName is sent as
 * document type getDocType, over JMS when a destination is given, or as an EDA event.
 */
public interface IMessageThrow {

    String getDocName();

    String getDocType();

    /**
     * When set, the document goes out over JMS; otherwise it goes as an EDA event.
     */
    String getJmsDestination();

    String getJmsConnectionAlias();

    boolean usesEDA();
}
