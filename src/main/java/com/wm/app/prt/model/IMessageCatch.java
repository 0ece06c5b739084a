package com.wm.app.prt.model;

/**
 * A step that waits for a message or signal document of one type, optionally with a filter.
 */
public interface IMessageCatch {

    /** Name under which the document is put into the pipeline. */
    String getDocName();

    /**
     * The one document type this step waits for.
     */
    String getDocType();

    /** Filter on the document, or null. */
    String getFilter();
}
