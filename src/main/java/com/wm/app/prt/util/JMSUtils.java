package com.wm.app.prt.util;

import com.webmethods.jms.admin.WmJMSAdmin;
import com.webmethods.jms.admin.WmJMSAdminException;
import com.webmethods.jms.admin.WmJMSAdminFactory;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSRoutingRule;
import com.wm.passman.PasswordManagerException;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;
import com.wm.util.security.WmSecureString;

import java.util.Iterator;
import java.util.List;

/*
 * This class provides convenient methods that are both public and internal.
 */
public final class JMSUtils {
    // Indicates that Messaging resources exist on this server
    public static boolean isMessagingEnabled = true;

    
    /**
     * Don't allow this class to be instantiated.
     */
    private JMSUtils() { /* Nothing to do */ }


    /**
     * Extract the payload from an IData. The payload of
     * a JMS message containing IData content will take
     * a different structure that non-JMS services. 
     * If an IData contains a payload, this method will extract 
     * the payload else the IData will be directly returned.
     * 
     * @param pipe - contains the IData to extract the payload 
     *               from.
     * 
     * @return the payload IData object from the inbound 
     * JMS message or <code>null</code> if no 
     * data is present.
     */
    public static IData getPipe(IData pipe) {
        if (isJMSMessage(pipe)) {
            // The returned payload has the JMS header stored under _env, and that entry is written
            // into the message's own data IData rather than into a new one.
            return getJMSBodyData(pipe);
        }

        return pipe;
    }


    /**
     * Extract the payload from an IData without a message header.
     * If an IData contains a payload, this method will extract
     * the payload else the IData will be directly returned.
     * 
     * The difference between this method and getPipe()
     * is that we don't want the message header
     * appended to the <code>_env</code> element.
     * 
     * @param pipe - contains the IData to extract the payload
     *               from.
     * 
     * @return the payload IData object from the inbound
     * JMS message or <code>null</code> if no
     * data is present.
     */
    public static IData getPipeNoHeader(IData pipe) {
        if (isJMSMessage(pipe)) {
            // Unlike getPipe, this leaves the payload exactly as received, with no _env entry
            // added.
            return getJMSBodyDataOnly(pipe);
        }
        return pipe;
    }


    /**
     * Checks to see if an IData is a JMS message. It checks to see if the trigger
     * associated with this thread is a JMS trigger and then checks to see if the
     * IData has a body.
     * 
     * @param pipe the input to the service 
     * @return boolean indicates that this IData is a JMS message
     */
    private static boolean isJMSMessage(IData pipe) {
        boolean isJMSMessage = false;

        // Both conditions must hold: a JMS-triggered thread whose pipeline lacks body/data is
        // treated as a plain pipeline and passed through unchanged.
        if (triggeredByJMS() && (getJMSBodyDataOnly(pipe) != null)) {
            isJMSMessage = true;
        }

        return isJMSMessage;
    }


    /**
     * Get the name of the alias associated with a trigger.
     * 
     * @return the JMS connection alias or null if the trigger is not a JMSTrigger.
     */
    public static String getJMSAliasConnection(String triggerName) {
        String jmsConnectionAlias = null;
        if (triggerName != null) {
            NSTrigger trigger = (NSTrigger) Namespace.current().getNode(triggerName);
            if (trigger instanceof JMSTrigger) {
                jmsConnectionAlias = ((JMSTrigger) trigger).getAliasName();
            }
        }
        return jmsConnectionAlias;
    }


    /**
     * A thread can be associated with a trigger. This method determines if a thread
     * associated with a trigger is a JMS trigger.
     *
     * @return true if the thread is associated with a JMS trigger; false otherwise.
     */
    public static boolean triggeredByJMS() {
        boolean triggeredByJMS = false;

        String triggerName = IntegrationServer.getTriggerName();
        if (triggerName != null) {
            NSTrigger trigger = (NSTrigger)Namespace.current().getNode(triggerName);

            // Use opposite here
            triggeredByJMS = !(trigger instanceof Trigger);

            if (trigger instanceof JMSTrigger) {
                JMSTrigger jmsTrig = (JMSTrigger) trigger;

                // Only the first routing rule is examined, so a trigger whose handleEDAEvent rule
                // is not first stays classified as JMS.
                if (jmsTrig.getRoutingRules().size() > 0) {
					// The rule should always be the first as we put it there at
					// trigger creation time 
                    JMSRoutingRule routingRule = (JMSRoutingRule)jmsTrig.getRoutingRules().get(0);
                    
                	if (routingRule.getServiceName() != null) {
	                    // If one of our triggers go to the dispatcher via JMS they
	                    // are automatically converted to document notifications
	                    // from the dispatcher's perspective, they are just JMS msgs
	                    // filter that correspond to conventional document trigger.
	                    // We need to lie and converts this trigger to un-triggering
	                    // else we needlessly end up inside dispatcher logic and we
	                    // dont need to rewrap the payload as it will already have
	                    // the normal structure.	                	
	                    if (routingRule.getServiceName().getFullName().equals(
	                            "wm.prt.dispatch:handleEDAEvent")) {
	                        // Messages routed to handleEDAEvent already have the normal pipeline
	                        // structure, so reporting false keeps getPipe from unwrapping them a
	                        // second time.
	                        triggeredByJMS = false;
	                    }                		
                	}
                }
            }
        }
        return triggeredByJMS;
    }
    
    
    /**
     * Same classification as triggeredByJMS, but for an explicit trigger name rather than the
     * thread's trigger, and with no null check on the name.
     */
    public static boolean debugTriggeredByJMS(String triggerName) {
        boolean triggeredByJMS = false;

        NSTrigger trigger = (NSTrigger)Namespace.current().getNode(triggerName);

        // Use opposite here
        triggeredByJMS = !(trigger instanceof Trigger);

        if (trigger instanceof JMSTrigger) {
            JMSTrigger jmsTrig = (JMSTrigger) trigger;

            if (jmsTrig.getRoutingRules().size() > 0) {
				// The rule should always be the first as we put it there at
				// trigger creation time 
                JMSRoutingRule routingRule = (JMSRoutingRule)jmsTrig.getRoutingRules().get(0);
                
            	if (routingRule.getServiceName() != null) {
                    // If one of our triggers go to the dispatcher via JMS they
                    // are automatically converted to document notifications
                    // from the dispatcher's perspective, they are just JMS msgs
                    // filter that correspond to conventional document trigger.
                    // We need to lie and converts this trigger to un-triggering
                    // else we needlessly end up inside dispatcher logic and we
                    // dont need to rewrap the payload as it will already have
                    // the normal structure.	                	
                    if (routingRule.getServiceName().getFullName().equals(
                            "wm.prt.dispatch:handleEDAEvent")) {
                        triggeredByJMS = false;
                    }                		
            	}
            }
        }	

        return triggeredByJMS;
    }


    /** Returns a JMS filter based on the values passed in
     * 
     * @param triggerName the JMS trigger whose routing rules are examined
     * @param isSignal if <code>true</code>, filter must match signal name
     * @param dtd the signal wmTest:Test
     * @return a filter that can be used with JMS messaging
     */
    public static String getFilter(String triggerName, boolean isSignal, String dtd) {

    	// A null trigger name or dtd yields the empty string, the same result as finding no usable
    	// filter.
    	if (triggerName == null || dtd == null) {
    		return "";
    	}
    	          
        String wrappedDoc = isSignal ? "wm.prt.dispatch:Signal" : dtd;
        
        // For example, with isSignal false and dtd a:B this is %properties/documentType% = "a:B";
        // with isSignal true the documentType part always names wm.prt.dispatch:Signal.
        String dtdStr = "%properties/documentType% = \"" + wrappedDoc + "\"";
        
        
        try {
            JMSTriggerFacade facade = new JMSTriggerFacade(triggerName);
            List routingRules = facade.getRoutingRules();
            Iterator iter = routingRules.iterator();
            
            while (iter.hasNext()) {
                JMSRoutingRule rule = (JMSRoutingRule)iter.next();
                String filter = rule.getFilter().getSource();

                if (filter != null) {

                    // If it's not a DTA filter and it's not an "internal" filter then 
                    // it must be a custom filter
                    if (!filter.startsWith("%properties/type/%") && 
                        !filter.startsWith("%properties/documentType%")) {
                        // The first custom filter in rule order wins, even if a later rule matches
                        // the document type.
                        return filter;
                    }
                    else if (filter.startsWith("%properties/documentType%")) {
                    	
                    	// If there's a filter for our particular signal DTD, get it
                        if (filter.indexOf(dtdStr) != -1) {
                           
                        	if (isSignal) {
	                            // A signal filter is accepted only if it names the Signal document
	                            // type and also tests body/data/DocType against the real dtd, e.g.
	                            // %body/data/DocType% L_EQUALS "a:B".
	                            String innerDoc = "%body/data/DocType% L_EQUALS \"" + dtd + "\"";
	                            if (filter.indexOf(innerDoc) != -1) {
	                                return filter;
	                            }
                        	} else {
                            	return filter;
                            }
                        }
                    }
                }
                
            }

            // We didn't find anything our machine can accept
            return "";
            
        } catch (JMSSubsystemException e) {
            // We didn't find anything our machine can accept
            return "";
        }

    }


    /**
     * Unknown names are returned unchanged; nsn must not be null. The names mapped here are the
     * ones isInternalEventType accepts.
     */
    public static String convertMessageType(String nsn) {
        String messageType = nsn;
        
        if (nsn.equals("wm.prt.dispatch:CallActivityStart")) {
            messageType = "CallActivityStart";
        } else if (nsn.equals("wm.prt.dispatch:CallActivityReturn")) {
            messageType = "CallActivityReturn";
        } else if (nsn.equals("wm.prt.dispatch:SubprocessStart")) {
            messageType = "SubprocessStart";        	
        } else if (nsn.equals("wm.prt.dispatch:SubprocessReturn")) {
            messageType = "SubprocessReturn";
        } else if (nsn.equals("wm.prt.dispatch:SubprocessDone")) {
            messageType = "SubprocessDone";
        } else if (nsn.equals("wm.prt.model:QoSChange")) {
            messageType = "QoS";
        } else if (nsn.equals("wm.prt.status:ChangeCommand")) {
            messageType = "Status";
        } else if (nsn.equals("wm.prt.status:Restart")) {
            messageType = "Restart";
        } else if (nsn.equals("wm.prt.status:ChangeCommandBulk")) {
        	messageType = "BulkStatus";
        } else if (nsn.equals("wm.prt.model:EnableRequest")) {
            messageType = "Enable";
        } else if (nsn.equals("wm.prt.status:CancelProcessTimer")) {
            messageType = "CancelProcessTimer";
        }
        
        return messageType;
    }


    /**
     * Creates the JMS internal topics and enables the internal JMS triggers.
     * 
     * Note that the alias report is queried twice when a Broker is used.
     */
    public static void init() throws ProcessException {     	
    	String associationType = null;
    	boolean isNirvana = false;
    	
        // ****Get the associationType from the PE_NONTRANSACTIONAL_ALIAS****
    	IData input = IDataFactory.create();
    	IDataCursor inputCursor = input.getCursor();
    	IDataUtil.put(inputCursor, "aliasName", "PE_NONTRANSACTIONAL_ALIAS");
    	inputCursor.destroy();
    	
    	IData output;
    	
    	try {
    		// The alias report is read with several fresh cursors; enabled, associationType and
    		// isNirvana all come from this one call.
    		output = IntegrationServer.invoke("wm.server.jms:getConnectionAliasReport", input);
    		IDataCursor outputCursor = output.getCursor();
    		String messagingEnabled = IDataUtil.getString(output.getCursor(), "enabled");
    		
    		if (messagingEnabled != null && "false".equalsIgnoreCase(messagingEnabled)) {
    			// The flag is only ever cleared here, never set back to true by init.
    			isMessagingEnabled = false;
    		}
    		
    		associationType = IDataUtil.getString(output.getCursor(), "associationType");
    		outputCursor.destroy();
    		isNirvana = IDataUtil.getBoolean(output.getCursor(), "isNirvana");    		
    	} catch (ProcessException e) {
    		// If the report cannot be read, init returns at once, so no topics are created and the
    		// internal triggers are not enabled.
    		return;
    	}
    	
        // If it's JNDI, use the jndi alias name and create the destinations there
    	// rather than create them here.
        if (Integer.parseInt(associationType) == 0) {
            // Get the JNDI alias
        	String jndi_jndiAliasName = IDataUtil.getString(output.getCursor(), "jndi_jndiAliasName");
            IData jndipipelineIn = IDataFactory.create();
            IDataCursor jndiCur = jndipipelineIn.getCursor();
            IDataUtil.put(jndiCur, "jndiAliasName", jndi_jndiAliasName);
            
            // ***Get Provider URL
            IData jndiPipeline;
            try {
                jndiPipeline = IntegrationServer.invoke("wm.server.jndi:getJNDIAliasData", jndipipelineIn);
            } catch (ProcessException e) {
            	// A JNDI lookup failure also ends init before the triggers are enabled.
            	return;
            }
            String providerUrl = IDataUtil.getString(jndiPipeline.getCursor(), "providerURL");

            // *** Create Topics
            createJNDITopics(providerUrl, isNirvana);
            
        } else if (Integer.parseInt(associationType) == 1) {
        	String brokerHost = null;
        	String brokerName = null;
        	String clientGroup = null;
        	String password = null;
        	String user = null;
        	String trustStore = null;
        	String keyStore = null;
        	String encrypted = null;
        	
            // ***Get Broker Host
			output = IntegrationServer.invoke("wm.server.jms:getConnectionAliasReport", input);
        	IDataCursor outputCursor = output.getCursor();
        	brokerHost = IDataUtil.getString(outputCursor, "nwm_brokerHost");
        	brokerName = IDataUtil.getString(outputCursor, "nwm_brokerName");
        	clientGroup = IDataUtil.getString(outputCursor, "nwm_clientGroup");
        	
        	// Get security settings
        	trustStore = IDataUtil.getString(outputCursor, "nwm_truststore");
        	keyStore = IDataUtil.getString(outputCursor, "nwm_keystore");
        	encrypted = IDataUtil.getString(outputCursor, "nwm_encrypted");
     		user = IDataUtil.getString(outputCursor, "user");
     		// The stored password is looked up only when a user is configured; otherwise password
     		// stays null.
     		if (StringUtils.neitherNullNorEmpty(user)) {
     			password = getIdentityPassword();
     		}
        	outputCursor.destroy();

            // *** Create Topics
            createInternalTopics(brokerHost, brokerName, clientGroup, user, password,
            		keyStore, trustStore, encrypted);
        }
        
        // Trigger enabling is attempted only when messaging is enabled, and any failure is
        // swallowed so that startup carries on without these two triggers.
        if (isMessagingEnabled) {
	        try {
	            // Enable Triggers
	            JMSTriggerFacade jmsTrigger = new JMSTriggerFacade("wm.prt.status:BroadcastTrigger");
	            jmsTrigger.enableTrigger();
	            
	            // Broadcast is enabled first; if it throws, the restart trigger is not attempted.
	            jmsTrigger = new JMSTriggerFacade("wm.prt.status:RestartTrigger");
	            jmsTrigger.enableTrigger();
	        } catch (Exception e){
	        	// If enable trigger fails, we don't want to fail the AEL from starting
	        	// The RestartTrigger & BroadcastTrigger will not work then
	        }
        }
    }


	/**
	 * Create internal JMS topics used by the AEL.
	 */
    private static void createInternalTopics(
    	String brokerHost, 
    	String brokerName, 
    	String clientGroup, 
    	String user, 
    	String password,
    	String keyStore, 
    	String trustStore, 
    	String encrypted) {

        WmJMSAdmin jmsAdmin = null;
        try {
        	try {
        		if (StringUtils.neitherNullNorEmpty(trustStore)) {
                	// A missing encrypted setting defaults to true; any value other than "true" in
                	// any case gives false.
                	boolean encryptFlag = (encrypted == null) ? true : Boolean.valueOf(encrypted).booleanValue();
                	// The factory overload depends on which settings exist: keystore plus
                	// truststore, truststore only, user only, or neither.
                	if (StringUtils.neitherNullNorEmpty(keyStore)) {
                		jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", keyStore,
                				trustStore, encryptFlag, user, password);
                	} else {
                		jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, "admin", 
                				user, password, trustStore, encryptFlag);
                	}
        		} else if (StringUtils.neitherNullNorEmpty(user)) {
        			jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName, null, 
        					"admin", user, password);
        		} else {
        			jmsAdmin = WmJMSAdminFactory.create(brokerHost, brokerName);	
        		}
        		
        		// Topics are created only when absent, so repeated startups do not fail on
        		// existing topics.
        		if (!jmsAdmin.topicExists("PEBroadcastTopic")) {
                    jmsAdmin.createTopic("PEBroadcastTopic");
                }
                if (!jmsAdmin.topicExists("PERestartTopic")) {
                    jmsAdmin.createTopic("PERestartTopic");
                }
        
                // Permissions are granted on every run, whether or not the topics were just
                // created.
                updateClientGroupPermissions(jmsAdmin, clientGroup);
        	}
			finally {
				// The admin connection is closed even when topic creation or permission updates
				// fail.
				if (jmsAdmin != null) {
					jmsAdmin.close();
				}
			}
        } catch (WmJMSAdminException e) {
		    // Admin failures are logged and recorded as startup message 831 instead of being
		    // rethrown, so init still goes on to enable triggers.
		    JL.logGeneral(2, PRTMessageConstants.JMS_CREATE_TOPIC_ERROR, new Object[] {e.getLocalizedMessage()});
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_JMS, PRTMessageConstants.JMS_CREATE_TOPIC_ERROR, ArrayUtils.ary(e.getLocalizedMessage()));
        }
    }
    
    /**
     * Retrieve the stored password of the PE_NONTRANSACTIONAL_ALIAS connection alias.
     * @return the String representation decrypted password or null if the password cannot be determined 
     */
    private static String getIdentityPassword() {
        String inHandle = "wm.is.admin.jmsConnectionAlias.PE_NONTRANSACTIONAL_ALIAS";
        WmSecureString pwd = null;
        try {
            pwd = OutboundPasswordManager.retrievePassword(inHandle);
        } catch (PasswordManagerException ignore) {
        }
        // Null is returned both when no password is stored and when retrieval throws.
        return pwd != null ? new String(pwd.getChars()) : null;
    }


	private static void updateClientGroupPermissions(
		WmJMSAdmin jmsAdmin,
		String clientGroup) {
		try {
			jmsAdmin.addReceivePermission(clientGroup, "PEBroadcastTopic");
			jmsAdmin.addSendPermission(clientGroup, "PEBroadcastTopic");
			jmsAdmin.addReceivePermission(clientGroup, "PERestartTopic");
			jmsAdmin.addSendPermission(clientGroup, "PERestartTopic");
		} catch (WmJMSAdminException e) {
		    // Permission failures use message 832, which is separate from the topic creation
		    // failures reported as 831.
		    JL.logGeneral(2, PRTMessageConstants.JMS_UPDATE_CG_PERMISSIONS_ERROR, new Object[] {e.getLocalizedMessage()});
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_JMS, PRTMessageConstants.JMS_UPDATE_CG_PERMISSIONS_ERROR, ArrayUtils.ary(e.getLocalizedMessage()));
		}
	}


	private static void createJNDITopics(String providerUrl, boolean isNirvana) {
        // *** Create Topics
        if (isNirvana) {
            try {
                // Both topics are created only for Nirvana JNDI providers; if the first call
                // throws, the second is skipped.
                NirvanaUtils.createNirvanaDestination("PEBroadcastTopic", providerUrl);
                NirvanaUtils.createNirvanaDestination("PERestartTopic", providerUrl);
            } catch (Exception e) {
                // Errors creating the topics are ignored
            }
        }        	
	}
    
    /**
     * Extract IData from a JMS body.
     * 
     * A JMS message will contain various IDatas in
     * different entries, body, properties, etc. 
     * This method returns the the Document's IData (i.e. data).
     * 
     * @param pipe - contains the IData to extract the payload
     *               from.
     * 
     * @return the payload IData object from the inbound
     * JMS message or <code>null</code> if no
     * data is present.
     */
    public static IData getJMSBodyData(IData pipe) {
        IData body = getMessageBody(pipe);
        IData data = null;

        if (body != null) {
            IDataCursor bodyCursor = body.getCursor();
            data = IDataUtil.getIData(bodyCursor, "data");
            bodyCursor.destroy();
            
            // At this point, we'll have the payload (data).
            // Get the message header and add it to the payload.
            // This will make the JMS message appear as a normal
            // trigger with header and payload.
            if (data != null) {
                IData header = getHeader(pipe);
                IDataCursor dataCrs = data.getCursor();
                IDataUtil.put(dataCrs,"_env",header);
                dataCrs.destroy();
            }
        }

        return data;
    }


    /**
     * Extract IData from a JMS body without the header.
     * 
     * A JMS message will contain various IDatas in
     * different entries, body, properties, etc. 
     * This method returns the the Document's IData (i.e. data), 
     * without the header.
     * 
     * @param pipe - contains the IData to extract the payload
     *               from.
     * 
     * @return the payload IData object from the inbound
     * JMS message or <code>null</code> if no
     * data is present.
     */
    private static IData getJMSBodyDataOnly(IData pipe) {
        IData body = getMessageBody(pipe);
        IData data = null;

        if (body != null) {
            IDataCursor bodyCursor = body.getCursor();
            data = IDataUtil.getIData(bodyCursor, "data");
            bodyCursor.destroy();
        }

        return data;
    }


    /**
     * Extract IData from the body entry of the JMS message.
     * 
     * A JMS message will contain various IDatas in
     * different entries, body, properties, etc. 
     * This method returns the body IData.
     * 
     * @param pipe - contains the body to extract the payload
     *               from.
     * 
     * @return the body IData object from the inbound JMS 
     * message or <code>null</code> if no body is present.
     */
    private static IData getMessageBody(IData pipe) {
        IData body = null;
        // Get the JMS message from the input pipeline
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();

        // When there is no JMSMessage entry, the pipeline itself is treated as the message, so a
        // pipeline with a top-level body works too.
        if (message == null) {
            message = pipe;
        }

        IDataCursor messageCursor = message.getCursor();
        body = IDataUtil.getIData(messageCursor, "body");
        messageCursor.destroy();
        return body;
    }


    /**
     * Extract IData from the properties entry of the JMS message.
     * 
     * A JMS message will contain various IDatas in
     * different entries, body, properties, etc. 
     * This method returns the properties IData.
     * 
     * @param pipe - the JMS message to extract the properties
     *               from.
     * 
     * @return the properties IData object from the inbound 
     * JMS message or <code>null</code> if no properties is 
     * present.
     */
    public static IData getProperties(IData pipe) {
        IData properties = null;
        
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        
        if (message == null) {
            message = pipe;
        }

        IDataCursor messageCursor = message.getCursor();
        properties = IDataUtil.getIData(messageCursor, "properties");
        messageCursor.destroy();

        return properties;
    }


    /**
     * Extract IData from the header entry of the JMS message.
     * 
     * A JMS message will contain various IDatas in
     * different entries, body, header, properties, etc. 
     * This method returns the header IData.
     * 
     * @param pipe - the JMS message to extract the header
     *               from.
     * 
     * @return the header IData object from the inbound JMS 
     * message or <code>null</code> if no header is present.
     */
    public static IData getHeader(IData pipe) {
        IData header = null;
        // Get the JMS message from the input pipeline
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();

        if (message == null) {
            message = pipe;
        }

        IDataCursor messageCursor = message.getCursor();
        header = IDataUtil.getIData(messageCursor, "header");
        messageCursor.destroy();
        return header;
    }
    
    /**
     * Extract documentType property from the properties 
     * of the JMS message.
     * 
     * @param pipe - the JMS message to extract the properties
     *               from.
     * 
     * @return the documentType property of the inbound 
     * JMS message or <code>null</code> if it is not 
     * present.
     */
    public static String getDocumentType(IData pipe) {
        String docType = null;
        
        IDataCursor pipeCursor = pipe.getCursor();
        IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
        pipeCursor.destroy();
        
        // Unlike getProperties, there is no fallback to the pipeline itself, so documentType is
        // found only under a JMSMessage entry.
        if (message != null) {
            IDataCursor messageCursor = message.getCursor();
            IData properties = IDataUtil.getIData(messageCursor, "properties");
            messageCursor.destroy();
           
            if (properties != null) {
                IDataCursor propertiesCursor = properties.getCursor();
                docType = IDataUtil.getString(propertiesCursor, "documentType");
                propertiesCursor.destroy();
            }
        }
        
        return docType;
    }

    
    /**
     * Keep this list in step with convertMessageType; these types are wrapped under their own name
     * in constructMessage.
     */
    public static boolean isInternalEventType(String dataType) {
        boolean isInternal = false;
        if (dataType.equals("wm.prt.model:QoSChange") ||
            dataType.equals("wm.prt.model:EnableRequest") || 
        	dataType.equals("wm.prt.dispatch:CallActivityStart") || 
        	dataType.equals("wm.prt.dispatch:CallActivityReturn") || 
        	dataType.equals("wm.prt.dispatch:SubprocessStart") || 
        	dataType.equals("wm.prt.dispatch:SubprocessDone") || 
            dataType.equals("wm.prt.dispatch:SubprocessReturn") || 
        	dataType.equals("wm.prt.status:ChangeCommand") ||
        	dataType.equals("wm.prt.status:ChangeCommandBulk") ||
        	dataType.equals("wm.prt.status:CancelProcessTimer") ||
        	dataType.equals("wm.prt.status:Restart")
            ) {
            isInternal = true;
        }
        return isInternal;
    }

    
    /**
     * Construct JMS message using the supplied pipeline as the body.
     * 
     * @param dataDocument the data to be output converted into a JMS message format.
     * 
     * @return the data pipeline in a JMS message format
     */
    public static IData constructMessage(IData dataDocument, String dataType, IData properties) {
        IData data = dataDocument;
        
        // Internal event types are nested under a key equal to the type name, so the body reads
        // data/<type>/... rather than data/... for these.
        if (isInternalEventType(dataType)) {
            data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, dataType, dataDocument);
            dataCursor.destroy();
        }
        
    	IData body = IDataFactory.create();
        IDataCursor bodyCursor = body.getCursor();
        IDataUtil.put(bodyCursor, "data", data);
        bodyCursor.destroy();

        // Create new JMSMessage
        IData message = IDataFactory.create();
        IDataCursor messageCursor = message.getCursor();

        IData header = IDataFactory.create();
        
        // Only ProcessTransitionVol messages are marked non-persistent; every other type gets an
        // empty header.
        if (dataType.equals("wm.prt.dispatch:ProcessTransitionVol")) {
            IDataCursor headerCursor = header.getCursor();
            IDataUtil.put(headerCursor, "deliveryMode", "NON_PERSISTENT");
        	headerCursor.destroy();
        }
		 
        // Set the payload structures
        IDataUtil.put(messageCursor, "header", header);
        // The properties argument is stored as given and may be null.
        IDataUtil.put(messageCursor, "properties", properties);
        IDataUtil.put(messageCursor, "body", body);

        messageCursor.destroy();

        return message;
    }

    
    /**
     * Construct JMS message using the supplied pipeline as the body.
     * 
     * @param document the data to be output converted into a JMS message format.
     * 
     * @return the data pipeline in a JMS message format
     */
    public static IData constructMessage(IData document) {
        // This form builds a message with only a body entry: no header or properties are set.
        IData body = IDataFactory.create();
        IDataCursor bodyCursor = body.getCursor();
        IDataUtil.put(bodyCursor, "data", document);
        bodyCursor.destroy();

        // Create new JMSMessage
        IData message = IDataFactory.create();
        IDataCursor messageCursor = message.getCursor();

        // Set the payload structures
        IDataUtil.put(messageCursor, "body", body);

        messageCursor.destroy();
        return message;
    }
    
    
    public static String getTransitionQueueName(ModelIdentifier modelIdentifier) {
    	String name = null;
    	// Queue names can't have slashes in them
    	name = modelIdentifier.getModelId().replace('/', '_') + "_TRANSQUEUE";
    	return name;
    }
    
    public static String getSubscriptionQueueName(ModelIdentifier modelIdentifier) {
    	String name = null;
    	// Queue names can't have slashes in them
    	name = modelIdentifier.getModelId().replace('/', '_') + "_SUBQUEUE";
    	return name;
    }

    /**
     * Check the enabled state of a trigger 
     */
	public static boolean isTriggerEnabled(String triggerName) {
		
		IData input = IDataFactory.create(new Object[][] {{"triggerName", triggerName}});
		try {
			// Any failure, including a report with no trigger entry, is reported as disabled
			// rather than thrown.
			IData getTriggerReport = Service.doInvoke("wm.server.jms", "getTriggerReport", input); 
			
			// Get output
			IDataCursor getTriggerReportCur = getTriggerReport.getCursor();
			IData trigger = IDataUtil.getIData(getTriggerReportCur, "trigger");
			getTriggerReportCur.destroy();
			
			// Get enabled
			IDataCursor triggerCur = trigger.getCursor();
			boolean enabled = IDataUtil.getBoolean(triggerCur, "enabled");
			triggerCur.destroy();
			
			return enabled;
		} catch (Exception e) {
			return false;
		}
    }

}
