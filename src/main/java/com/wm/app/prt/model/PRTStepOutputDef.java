package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Base of the outputs of a step: transitions, published documents and business documents.
 */
public abstract class PRTStepOutputDef implements IDataCodable {

    /**
     * A fresh empty IData; subclasses call this and add their keys.
     */
    public IData getIData() {
        return IDataFactory.create();
    }

    public void setIData(IData data) {
    }
}
