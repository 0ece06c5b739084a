package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Thin wrappers over pub.jms:send; callers pass flat fields and this class builds the nested
 * message document that service expects.
 */
public class jms
{
	private final static String IFC = "pub.prt.jms";

// -----( SSN : send )

	public static final void send (IData pipeline)
        throws ServiceException
	{
	    // --- <<IS-START(send)>> ---
	    IDataCursor pipelineCursor = pipeline.getCursor();
	    String connectionAliasName = IDataUtil.getString( pipelineCursor, "connectionAliasName" );
	    String destinationName = IDataUtil.getString( pipelineCursor, "destinationName" );
	    String destinationType = IDataUtil.getString( pipelineCursor, "destinationType" );
	    String deliveryMode = IDataUtil.getString( pipelineCursor, "deliveryMode" );
	    String priority = IDataUtil.getString( pipelineCursor, "priority" );
	    String timeToLive = IDataUtil.getString( pipelineCursor, "timeToLive" );
	    IData data = IDataUtil.getIData( pipelineCursor, "data" );
	    String documentType = IDataUtil.getString( pipelineCursor, "documentType" );
	    String useCSQ = IDataUtil.getString( pipelineCursor, "useCSQ");
	
	    IData input = IDataFactory.create();
	    IDataCursor inputCursor = input.getCursor();
	    // A missing alias falls back to PE_NONTRANSACTIONAL_ALIAS; any other input, even an empty
	    // string, is passed through unchanged.
	    if (connectionAliasName == null)
	    	connectionAliasName = "PE_NONTRANSACTIONAL_ALIAS";
	    IDataUtil.put( inputCursor, "connectionAliasName", connectionAliasName );
	    IDataUtil.put( inputCursor, "destinationName", destinationName );
	    IDataUtil.put( inputCursor, "destinationType", destinationType );
	
	    IData JMSMessage = IDataFactory.create();
	    IDataCursor JMSMessageCursor = JMSMessage.getCursor();
	
	    IData header = IDataFactory.create();
	    IDataCursor headerCursor = header.getCursor();
	    // Header fields are copied as strings and may be null; no parsing or range check happens
	    // here, so bad values surface from pub.jms:send.
	    IDataUtil.put( headerCursor, "deliveryMode", deliveryMode );
	    IDataUtil.put( headerCursor, "priority", priority );
	    IDataUtil.put( headerCursor, "timeToLive", timeToLive );
	    headerCursor.destroy();
	    IDataUtil.put( JMSMessageCursor, "header", header );
	
	    IData properties = IDataFactory.create();
	    IDataCursor propertiesCursor = properties.getCursor();
	    IDataUtil.put( propertiesCursor, "documentType", documentType );
	    propertiesCursor.destroy();
	    IDataUtil.put( JMSMessageCursor, "properties", properties );
	
	    IData body = IDataFactory.create();
	    IDataCursor bodyCursor = body.getCursor();
	    // The caller's data document is nested under body/data, not placed directly in body.
	    IDataUtil.put( bodyCursor, "data", data );
	    bodyCursor.destroy();
	    IDataUtil.put( JMSMessageCursor, "body", body );
	
	    JMSMessageCursor.destroy();
	
	    // JMSMessage is added only after its header, properties and body are filled, so the input
	    // is complete before the invoke.
	    IDataUtil.put( inputCursor, "JMSMessage", JMSMessage);
	    IDataUtil.put( inputCursor, "useCSQ", useCSQ);
	
	    inputCursor.destroy();
	
	    // If rethrow returns instead of throwing, output stays this empty document and no ID or
	    // timestamp is written back.
	    IData output = IDataFactory.create();
	    try
	    {
	        output = Service.doInvoke("pub.jms", "send", input );
	    }
	    catch(Exception e)
	    {
	        pipelineCursor.destroy();
	        ServiceUtils.rethrow(e,IFC,"send");
	    }
	
	    // JMSMessageID and JMSTimestamp are returned only when the sent message carries a header;
	    // otherwise the pipeline gets neither.
	    IData outputHeader = JMSUtils.getHeader( output );
	    if (outputHeader != null)
	    {
	        IDataCursor outputHeaderCur = outputHeader.getCursor();
	        String JMSMessageID = IDataUtil.getString( outputHeaderCur, "JMSMessageID" );
	        // The timestamp is cast to Long, so a value of any other type in the header would fail
	        // here with a ClassCastException.
	        Long JMSTimestamp = (Long)IDataUtil.get( outputHeaderCur, "JMSTimestamp" );
	        outputHeaderCur.destroy();
	        IDataUtil.put( pipelineCursor, "JMSTimestamp", JMSTimestamp );
	        IDataUtil.put( pipelineCursor, "JMSMessageID", JMSMessageID );
	    }
	    pipelineCursor.destroy();
	    // --- <<IS-END>> ---

	                
	}
}

// --------------------------------------------------------------------
// Service: send
//
// README:
// This service provides a simplified interface to the pub.jms:send service.
//
// Input Parameters:
//
// connectionAliasName (optional)
//    JMS Connection Alias Name.
//    Default value is PE_NONTRANSACTIONAL_ALIAS
//
// destinationName
//    JMS destination name.
//
// destinationType
//    Type of destination.
//
// deliveryMode (optional)
//    The delivery mode for this message, set in the message header.
//
// priority (optional)
//    The priority of this message, set in the message header.
//
// timeToLive (optional)
//    Time to live of this message, set in the message header.
//
// data
//    Document data to be sent in the message body.
//
// documentType (optional)
//    The optional document type, set as a message property.
//
// useCSQ
//    Passed on to pub.jms:send.
//
// Output Parameters:
//
// JMSMessageID
//    Message identifier from the header of the sent message.
//
// JMSTimestamp
//    Timestamp from the header of the sent message.
// --------------------------------------------------------------------
