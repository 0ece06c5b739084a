package com.wm.app.prt.util;

import com.pcbsys.nirvana.base.nRuntime;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nAdminAPI.nACL;
import com.pcbsys.nirvana.nAdminAPI.nACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nContainer;
import com.pcbsys.nirvana.nAdminAPI.nInsufficientPrivilegesException;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNodeException;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nJMS.TopicImpl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static helpers that create a JMS topic channel on a Nirvana realm, bind it in the realm's JNDI
 * namespace and open its ACL to the Everyone group.
 */
public final class NirvanaUtils {

   public static final String NIRVANA_GROUP_EVERYONE = "Everyone";

   public static final String NIRVANA_CONTEXT_FACTORY = "com.pcbsys.nirvana.nSpace.NirvanaContextFactory";



   /**
    * Creates the topic only when no channel of that name exists, so a repeat call for an existing
    * topic leaves its binding and ACL untouched; the session is always closed on exit.
    */
   public static void createNirvanaDestination (String topicName, String nserver) throws Exception {

      // Create a new nSessionAttributes object with all of the specified connection params
       nChannelAttributes nca = null;
       nSession session = null;
	   nSessionAttributes sessionAttributes = null;
      try
      {
         sessionAttributes = new nSessionAttributes(nserver);
         // Create the session.
         session = nSessionFactory.create(sessionAttributes);
         session.init();

         nca = new nChannelAttributes();
         nca.setName(topicName);
         // Channel type 3 is passed as a raw number; its meaning comes from the Nirvana client
         // API.
         nca.setType(3);

		 // If clustering has been enabled on the server then the topic is created cluster wide
   		 nca.setClusterWide(nRuntime.sEnableClustering);

         nca.useJMSEngine(true);
         nca.getProperties().setPerformAutomaticMaintenance(true);
		 // findChannel is used as an existence probe: only nChannelNotFoundException leads to
		 // creation, binding and the ACL change.
		 try {
			session.findChannel(nca);
		 }
		 catch (nChannelNotFoundException ex) {
			session.createChannel(nca);
	        // The JNDI bind and the ACL change run only after createChannel succeeds, so a failed
	        // create leaves neither behind.
	        bindTopic(topicName, nserver);
	        addChannelACLEntry(sessionAttributes, topicName, true);
		 }
      }
	  catch(nSecurityException ex) {
          // not permitted as requested, so the channel is created without the cluster wide setting
		 nca.setClusterWide(false);
         // If session or nca is still null here, or this retry throws, the exception escapes
         // unwrapped, because this handler is outside the wrapping catch below.
         session.createChannel (nca);
	     bindTopic(topicName, nserver);
		 addChannelACLEntry(sessionAttributes, topicName, true);
		 return;
	  }
      catch (Exception e){
		 // All other failures are rethrown with the topic name and the original cause attached.
		 throw new Exception ("Unable to create topic " + topicName + ".", e); 
	  }
      finally {
         if (session != null) {
            session.close();
         }
      }   
   } 


    /**
    * 
    * Uses the Nirvana nSpace API to bind the specified topic in the global name space of the
    * Nirvana server.
    * 
    * @param topicName
    * @param nirvanaServer
    *
     **/
   private static void bindTopic(String topicName, String nirvanaServer) throws NamingException {
   // JNDI environment pointing at the Nirvana context factory, with the realm URL as the provider.
   Hashtable<String, String> env = new Hashtable<String, String>();
   env.put (Context.INITIAL_CONTEXT_FACTORY, NIRVANA_CONTEXT_FACTORY);
   env.put (Context.PROVIDER_URL, nirvanaServer);
   Context ictx = new InitialContext (env);
   // The topic name is the JNDI name, so a name that is already bound makes bind throw a
   // NamingException.
   try {
      ictx.bind (topicName, new TopicImpl(topicName)); 
   } finally {
      ictx.close();
   }
   }

   /**
    * 
 * Sets the permissions for the specified channel, searching the given nodes recursively.
 */
private static void searchNodes(Enumeration nodes, String targetChannelName, boolean isTopic)
      throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
{
   // Depth-first walk of the realm tree; leaves are compared by name, while realm and container
   // nodes are walked recursively.
   while(nodes.hasMoreElements())
   {
      Object node = nodes.nextElement();
      if (node instanceof nLeafNode)
      {
         nLeafNode leaf = (nLeafNode) node;
         String channelName = leaf.getAttributes().getName();
         if (isTopic)
         {
            // For topics the channel path is turned into the a::b::c form before comparing, so
            // targetChannelName must be given in that form.
            channelName = nChannelNameToTopicName(channelName);
         }
         // Every matching channel leaf gets its ACL changed, so a name found under several nodes
         // is changed in each place.
         if (leaf.isChannel() && channelName.equals(targetChannelName))
         {
            configureChannelACL(leaf);
         }
      }
      else if (node instanceof nRealmNode)
      {
         searchNodes(((nRealmNode)node).getNodes(), targetChannelName, isTopic);
      }
      else if (node instanceof nContainer)
      {
         searchNodes(((nContainer)node).getNodes(), targetChannelName, isTopic);
      }
   }
}
   
/**
* 
* Sets the ACL of the channel for full privileges for the everyone group.
* 
* @param = leaf
* @returns = void
* @throws nNodeException 
* @throws nInsufficientPrivilegesException 
* @throws nBaseAdminException 
*
**/
private static void configureChannelACL(nLeafNode leaf) throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
{
   nACL acl = leaf.getACLs();
   // Changes only the existing Everyone entry; if find returns null, setFullPrivileges throws.
   nACLEntry entry = acl.find(NIRVANA_GROUP_EVERYONE);
   entry.setFullPrivileges(true);
   leaf.setACLs(acl);
}
   
/**
 * Opens an admin realm node on the same session attributes, waits for the namespace to load so the
 * walk sees the new channel, then always closes the node.
 */
private static void addChannelACLEntry(nSessionAttributes sessionAttributes, String targetChannelName, boolean isTopic) throws nBaseAdminException
{
   nRealmNode node = null;
   try
   {
      node = new nRealmNode(sessionAttributes);
      node.waitForNameSpace();
      searchNodes(node.getNodes(), targetChannelName, isTopic);
   }
   finally 
   {
      if (node != null)
      {
         node.close();
      }
   }
}
   
/**
* 
* Strips the beginning forward slash and replaces other forward slash characters with double colon delimiters.
* <br>
* For example, the channel name /myTeam/myDepartment/myApplication/MyTopicName becomes
* myTeam::myDepartment::myApplication::MyTopicName.
* 
* @param = nirvanaChannelName
* @returns String 
*
**/
private static String nChannelNameToTopicName (String nirvanaChannelName) {
	
   // Throws StringIndexOutOfBoundsException when the name is empty.
   if (nirvanaChannelName.charAt(0) == '/') {
	  nirvanaChannelName = nirvanaChannelName.substring (1);
   }

   // replaceAll treats "/" as a regex, which matches a literal slash, so "/a/b" becomes "a::b".
   return nirvanaChannelName.replaceAll("/", "::");

}

}
