package com.wm.app.prt.tn;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.PRTBizDocOutputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Sends a step's output business document to the document exchange server.
 */
public final class TNFacade {

    private TNFacade() {
    }

    /**
     * The pipeline object named by the output must be a business document (of the output's type,
     * when one is given). It joins the conversation of the instance and is stored in the exchange
     * server; the pipeline is returned with the document's internal id recorded under BizDocs.
     */
    public static IData handleBizDocOutput(PRTBizDocOutputDef out, PRTFragmentDef frag, IData pipe, String pid) throws ProcessException {
        IDataCursor c = pipe.getCursor();
        try {
            Object value = IDataUtil.get(c, out.docName);
            // A missing pipeline value fails this check too.
            if (!(value instanceof BizDocEnvelope)) {
                throw new ProcessException(PRTExceptionConstants.EXC_TNF_NONTNDOC, out.docName);
            }
            BizDocEnvelope doc = (BizDocEnvelope) value;
            // The type is checked only when the output names one and the document has a type.
            if (out.docType != null && doc.getDocType() != null && !out.docType.equals(doc.getDocType().getId())) {
                throw new ProcessException(PRTExceptionConstants.EXC_TNF_NONTNDOC, out.docName);
            }
            // A conversation id in the pipeline replaces the document's own. It is set before the
            // insert so it is stored with the document.
            String cid = IDataUtil.getString(c, PRTConstants.KEY_CONVID);
            if (cid != null) {
                doc.setConversationId(cid);
            }
            // A document that is already stored is not inserted again. Its conversation id is
            // changed only on the envelope.
            if (!doc.isPersisted()) {
                try {
                    BizDocStore.insertDocument(doc, false);
                } catch (Exception e) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_TNF_OUTFAIL);
                }
            }
            // BizDocs is created on first use. A second output with the same docName overwrites
            // the earlier id.
            IData bizDocs = IDataUtil.getIData(c, PRTConstants.KEY_BIZDOCS);
            if (bizDocs == null) {
                bizDocs = IDataFactory.create();
                IDataUtil.put(c, PRTConstants.KEY_BIZDOCS, bizDocs);
            }
            IDataCursor bc = bizDocs.getCursor();
            IDataUtil.put(bc, out.docName, doc.getInternalId());
            bc.destroy();
            return pipe;
        } finally {
            // The cursor is released on every path, including the exceptions above.
            c.destroy();
        }
    }
}
