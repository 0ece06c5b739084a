/*
 * Two inverse conversions rewrite the pipeline in place through cursors. prt2cm gathers top-level
 * and ProcessData entries into the private conversation record, creating the record when it is
 * absent and always putting it back. cm2prt moves them back out, creating ProcessData when needed,
 * and removes the record once nothing is left in it. Every transfer goes through move, so a key
 * missing at the source stays missing at the target and is never set to null. The roles are
 * reshaped between a map keyed by role name and an array of records.
 */
package com.wm.app.prt.tn;

import com.wm.app.prt.PRTConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a pipeline in place between the process layout (ConversationID, PartnerID,
 * UserProperties and ProcessData with Roles, BizDocs and LastEvents) and the conversation record
 * layout (everything under PRTCMInternal, roles as a list of roleName/roleInfo records).
 */
public final class CMPipeline {

    private CMPipeline() {
    }

    /** Process layout to conversation record layout. */
    public static void prt2cm(IData pipe) {
        IDataCursor c = pipe.getCursor();
        // An existing record is reused, so keys it already holds besides the moved ones are kept.
        IData cm = IDataUtil.getIData(c, PRTConstants.KEY_CM_PRIVATE);
        if (cm == null) {
            cm = IDataFactory.create();
        }
        IDataCursor cc = cm.getCursor();
        move(c, PRTConstants.KEY_CONVID, cc, PRTConstants.KEY_CM_ID);
        move(c, PRTConstants.KEY_PARTNERID, cc, PRTConstants.KEY_CM_PARTNERID);
        move(c, PRTConstants.KEY_UPROPS, cc, PRTConstants.KEY_CM_UPARAMS);
        IData pdata = IDataUtil.getIData(c, PRTConstants.KEY_PDATA);
        // Without ProcessData, roles, documents and last events are left as they are.
        if (pdata != null) {
            IDataCursor pc = pdata.getCursor();
            IData roles = IDataUtil.getIData(pc, PRTConstants.KEY_ROLES);
            if (roles != null) {
                // The map entry is removed before its list form is stored. Example: two roles
                // become an array of two roleName/roleInfo records.
                IDataUtil.remove(pc, PRTConstants.KEY_ROLES);
                IDataUtil.put(cc, PRTConstants.KEY_CM_ROLES, toRoleList(roles));
            }
            move(pc, PRTConstants.KEY_BIZDOCS, cc, PRTConstants.KEY_CM_DOCS);
            move(pc, PRTConstants.KEY_LASTEVENTS, cc, PRTConstants.KEY_CM_LASTEVENTS);
            // ProcessData itself stays in the pipeline even after it has been emptied.
            pc.destroy();
        }
        // The record is put back even when nothing was moved, so it may be empty.
        IDataUtil.put(c, PRTConstants.KEY_CM_PRIVATE, cm);
        cc.destroy();
        c.destroy();
    }

    /** Conversation record layout to process layout. */
    public static void cm2prt(IData pipe) {
        IDataCursor c = pipe.getCursor();
        IData cm = IDataUtil.getIData(c, PRTConstants.KEY_CM_PRIVATE);
        // Without a conversation record the pipeline is left unchanged.
        if (cm == null) {
            c.destroy();
            return;
        }
        IDataCursor cc = cm.getCursor();
        move(cc, PRTConstants.KEY_CM_ID, c, PRTConstants.KEY_CONVID);
        move(cc, PRTConstants.KEY_CM_PARTNERID, c, PRTConstants.KEY_PARTNERID);
        move(cc, PRTConstants.KEY_CM_UPARAMS, c, PRTConstants.KEY_UPROPS);
        IData pdata = IDataUtil.getIData(c, PRTConstants.KEY_PDATA);
        if (pdata == null) {
            // A new ProcessData is attached first, so the roles and documents below have somewhere
            // to go.
            pdata = IDataFactory.create();
            IDataUtil.put(c, PRTConstants.KEY_PDATA, pdata);
        }
        IDataCursor pc = pdata.getCursor();
        IData[] roles = IDataUtil.getIDataArray(cc, PRTConstants.KEY_CM_ROLES);
        if (roles != null) {
            IDataUtil.remove(cc, PRTConstants.KEY_CM_ROLES);
            IDataUtil.put(pc, PRTConstants.KEY_ROLES, toRoleMap(roles));
        }
        move(cc, PRTConstants.KEY_CM_DOCS, pc, PRTConstants.KEY_BIZDOCS);
        move(cc, PRTConstants.KEY_CM_LASTEVENTS, pc, PRTConstants.KEY_LASTEVENTS);
        pc.destroy();
        cc.destroy();
        // whatever else the conversation record holds stays with it
        IDataCursor rest = cm.getCursor();
        // When first() returns false the record has no keys left, and only then is it dropped from
        // the pipeline.
        boolean empty = !rest.first();
        rest.destroy();
        if (empty) {
            IDataUtil.remove(c, PRTConstants.KEY_CM_PRIVATE);
        }
        c.destroy();
    }

    private static void move(IDataCursor from, String fromKey, IDataCursor to, String toKey) {
        // The value is moved only when the source key exists; a key whose value is null is still
        // moved.
        if (from.first(fromKey)) {
            Object value = from.getValue();
            IDataUtil.remove(from, fromKey);
            IDataUtil.put(to, toKey, value);
        }
    }

    private static IData[] toRoleList(IData roles) {
        List<IData> list = new ArrayList<IData>();
        IDataCursor rc = roles.getCursor();
        // Role records follow the map's cursor order.
        while (rc.next()) {
            list.add(IDataFactory.create(new Object[][]{
                    {PRTConstants.KEY_CM_ROLENAME, rc.getKey()}, {PRTConstants.KEY_CM_ROLEINFO, rc.getValue()}}));
        }
        rc.destroy();
        return list.toArray(new IData[0]);
    }

    private static IData toRoleMap(IData[] roles) {
        IData map = IDataFactory.create();
        IDataCursor mc = map.getCursor();
        for (IData role : roles) {
            IDataCursor rc = role.getCursor();
            String name = IDataUtil.getString(rc, PRTConstants.KEY_CM_ROLENAME);
            // Records without a role name are dropped from the map.
            if (name != null) {
                IDataUtil.put(mc, name, IDataUtil.get(rc, PRTConstants.KEY_CM_ROLEINFO));
            }
            rc.destroy();
        }
        mc.destroy();
        return map;
    }
}
