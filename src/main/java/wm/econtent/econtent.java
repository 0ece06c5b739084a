/*
 * Pipeline services that manage content repository connections, register CSP listeners, servers
 * and filters, turn incoming CSP content events into published process documents, and apply remote
 * configuration updates. Repository managers live in the shared index from
 * ListenerManager.getRepoIndex(), keyed by friendly name. The create paths write an XML file named
 * after the friendly name plus ".JCR" or ".CSP" into the WmPRT package config directory and store
 * the password in the outbound password manager. The update path parses configuration bytes back
 * into a pipeline and feeds it to the same create services. The event path converts fetched form
 * content into an IData document and publishes it, either through JMS or through
 * pub.publish:publish.
 */
package wm.econtent;

import com.sag.eform.FormConverter;
import com.sag.eform.repo.EContentRepository;
import com.sag.eform.repo.IContentRepository;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.config.api.ConfigurationAgent;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.eforms.CRManager;
import com.wm.app.prt.eforms.CSPContentManager;
import com.wm.app.prt.eforms.EFormCRManager;
import com.wm.app.prt.eforms.EFormListener;
import com.wm.app.prt.eforms.EFormUtils;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.timer.TimerThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import wm.prt.eforms;

/**
 * Holds only static service methods and shared static state, so every call works on the same
 * repository index and duplicate cache.
 */
public class econtent { 

	/**
	 * Prefix for the password-manager handle of a form repository; the full handle is this prefix
	 * plus the friendly name, so "repoA" is stored under "eFormHandle_repoA".
	 */
	private static final String EFORM_HANDLE = "eFormHandle_";
	/**
	 * Marker value in a remote password entry meaning no real password was sent; it is replaced by
	 * a fixed fallback before the configuration is rebuilt.
	 */
	private static final String DEFAULT_PWD = "defaultPwd";
	/**
	 * Keys of the form "contentID:notificationID" for UPDATE events seen in roughly the last
	 * second; clearCache adds a key and a short-lived thread removes it, so concurrent event
	 * threads read and write this set.
	 */
	private static Set<String> repoCache = ConcurrentHashMap.newKeySet(); 
	/**
	 * Prefix for the password-manager handle of a CSP server, combined with the friendly name like
	 * EFORM_HANDLE.
	 */
	private static final String BT_HANDLE = "btHandle_";
	
	/**
	 * Round-trips a form: reads the form file and its template into an IData document, then
	 * renders that document back into a form against the same template, writing to a fixed output
	 * file. Both "template" and "fileName" must be non-empty or an exception is thrown before any
	 * file is opened.
	 */
	public static void testEForms(IData pipe) throws Exception {
		
		IDataCursor cursor = pipe.getCursor();
		
		String templateName = IDataUtil.getString(cursor, "template");
		String fileName = IDataUtil.getString(cursor, "fileName");
		if(templateName != null && templateName.length() > 0 && fileName != null && fileName.length() > 0){
			
			File templateFile = new File(templateName);
			File inFile = new File(fileName);
			String templateFileCanonicalPath = templateFile.getCanonicalPath();
			String inFileCanonicalPath = inFile.getCanonicalPath();
			File templateFileCanonical = new File(templateFileCanonicalPath);
			File inFileCanonical = new File(inFileCanonicalPath);
			

			IData doc;
			// The template stream is consumed by the first conversion, so a fresh stream on the
			// same file is opened for the reverse conversion below.
			try (InputStream in = new FileInputStream(inFileCanonical);
					InputStream template = new FileInputStream(templateFileCanonical)) {
				doc = FormConverter.eFormToDocument(in, null, template, "template.xsn");
			}
			
			File output = new File("c:output.txt");
			try (InputStream template = new FileInputStream(templateFileCanonical);
					FileOutputStream out = new FileOutputStream(output)) {
				FormConverter.documentToEForm(doc, template, out, "template.xsn");
			}
			
		} else {
			throw new Exception("No value was supplied for one, or both of the required parameters 'fileName' and 'template'."); 
		}
	}

	/**
	 * Registers or replaces a form repository connection. It checks the friendly name, makes sure
	 * the target file lands directly in the config directory, tests the connection, then writes
	 * the pipeline as the config file, adds the manager to the index and stores the password.
	 * Invalid names or locations only print a message and return without an exception.
	 */
	public static void eformRepositoryManager(IData pipe) throws Exception {

		if(pipe != null) {
			IDataCursor pipeCursor = pipe.getCursor();
			
			String friendlyName = IDataUtil.getString(pipeCursor, "friendlyName");	
			// Rejects any name containing a dot, a path separator or a colon, so the name cannot
			// climb out of the config directory or add its own extension. The friendly name must
			// be present, because contains is called on it directly.
			if(!friendlyName.contains("..") && !friendlyName.contains(".") && !friendlyName.contains(File.separator) && !friendlyName.contains(":")){
				
				boolean overwrite = IDataUtil.getBoolean(pipeCursor, "overwrite");

				File cfg = Server.getResources().getPackageConfigDir("WmPRT");
				StringBuffer eFormFile = new StringBuffer(friendlyName);
				eFormFile.append(".JCR");
				File eFormXML = new File(cfg, eFormFile.toString());
				boolean safeLocation = false;
				
				//check location before writing to file system
				String eFormXMLCanonicalPath = eFormXML.getCanonicalPath();
				File eFormXMLCanonical = new File(eFormXMLCanonicalPath);
				// An existing file means a repository with this name is already configured, so
				// only the overwrite rules below decide what happens.
				boolean eFormExists = eFormXMLCanonical.exists();
				if(!eFormExists){
					// The location check creates the file, then looks for its exact name among the
					// config directory's own entries; for "repoA" the file "repoA.JCR" must appear
					// in cfg.list(), which fails if the name resolved somewhere else.
					eFormXML.createNewFile();
					String[] fileNames = cfg.list();
					for(int i=0; i<fileNames.length && !safeLocation; i++){
						if(eFormFile.toString().equals(fileNames[i])){
							safeLocation  = true;
						}
					}
					// the file is made again once the configuration is written
					eFormXML.delete();
				} else {
					safeLocation = true;
				}
				if(safeLocation){
									
					try{
	
						// the password is kept in the password manager, not in the configuration
						String host = IDataUtil.getString(pipeCursor, "host");
						String port = IDataUtil.getString(pipeCursor, "port");
						String path = IDataUtil.getString(pipeCursor, "path");
						String login = IDataUtil.getString(pipeCursor, "login");
						String password = IDataUtil.getString(pipeCursor, "password");
						String listeningPath = IDataUtil.getString(pipeCursor,"listeningPath");
						String templatePath = IDataUtil.getString(pipeCursor,"templatePath");
						
						//save password securely
						PasswordManager pm = OutboundPasswordStore.getSCPasswordManager();
						WmSecureString pass = new WmSecureString(password);
						String passHandle = EFORM_HANDLE + friendlyName;
						// Removing the password here must happen before writeToFile, which
						// serializes the whole pipeline into the config file.
						IDataUtil.remove(pipeCursor, "password");
						
						//create EForm instance
						String ccsID = IDataUtil.getString(pipeCursor, "ccsID");
						// The plain password goes to the manager so it can connect right away;
						// only the secure copy is kept past this call.
						EFormCRManager eFormCR = new EFormCRManager(friendlyName, host, port, login, password, path, listeningPath, templatePath, ccsID);
						//try to initiate connection and throw an exception if the connection failed.
						eFormCR.getRepo();

						
						// Order of cases: a name already in the index without overwrite is
						// rejected; an existing file with overwrite is replaced; an existing file
						// without overwrite is rejected; otherwise a new file is written unless
						// "update" asks to change a repository whose file does not exist.
						if(ListenerManager.getRepoIndex().containsKey(friendlyName) && !overwrite){
							throw new ProcessException(PRTExceptionConstants.EXC_EFORM_DUP_FRIENDLYNAME, new StringBuffer(friendlyName));
						} else if(eFormExists && overwrite){
							eFormXMLCanonical.delete();
							// Dropping "overwrite" keeps this request flag out of the stored
							// configuration.
							IDataUtil.remove(pipeCursor, "overwrite");
							writeToFile(pipe, friendlyName, eFormXMLCanonical,
									eFormCR);
							IDataUtil.put(pipeCursor, "status", true);
						} else if(eFormExists){
							throw new ProcessException(PRTExceptionConstants.EXC_EFORM_NOOVERWRITE, eFormFile);
						} else {
							boolean update = IDataUtil.getBoolean(pipeCursor, "update");
							if(update){
								throw new ProcessException(PRTExceptionConstants.EXC_EFORM_NORENAME, eFormFile);
							} else {
								eFormXMLCanonical.createNewFile();
								IDataUtil.remove(pipeCursor, "overwrite");
								writeToFile(pipe, friendlyName, eFormXMLCanonical,
										eFormCR);
								IDataUtil.put(pipeCursor, "status", true);
							}
						}		 
						// kept only once the configuration is written
						pm.storePassword(passHandle, pass);
					} catch (IOException ioException) {
							// I/O failures from the file and connection steps are wrapped in a
							// ProcessException carrying the pipeline.
							throw new ProcessException(	ioException, PRTExceptionConstants.EXC_IDATA_ENCODE, pipe);
					} finally {
						if (pipeCursor != null)
							pipeCursor.destroy();
					}
				} else {
					// The probe file from the location check may still exist at an unexpected
					// place, so it is removed on a best-effort basis.
					if(eFormXML.exists()){
						try {
							eFormXML.delete();
						} catch(Exception e){
						}
					}
					if (pipeCursor != null)
						pipeCursor.destroy();
					System.out.println("The service wm.econtent.econtent:eformRepositoryManager was called with invalid characters in the 'friendlyName' parameter: "+friendlyName);
				}
			} else {
				if (pipeCursor != null)
					pipeCursor.destroy();
				System.out.println("The service wm.econtent.econtent:eformRepositoryManager was called with invalid characters in the 'friendlyName' parameter: '"+friendlyName+"'. Invalid characters are '.', '..', ':', and '"+File.separatorChar+"'.");
			}
		}
	}

	/**
	 * Removes a repository from the index and deletes its config file. The suffix follows the
	 * manager type: ".JCR" for a form manager that is not a CSP manager, ".CSP" for a CSP manager,
	 * and none for any other type.
	 */
	public static void delete(String friendlyName, CRManager crManager) {
		File cfg = Server.getResources().getPackageConfigDir("WmPRT");
		
		StringBuffer eFormFile = new StringBuffer(friendlyName);
		
		if(crManager instanceof EFormCRManager && !(crManager instanceof CSPContentManager)){
			eFormFile.append(".JCR");
		} else if(crManager instanceof CSPContentManager){
			eFormFile.append(".CSP");
		}
		File repoXML = new File(cfg, eFormFile.toString());

		ListenerManager.getRepoIndex().remove(friendlyName);
	
		if(repoXML.exists()){
			repoXML.delete(); 
		}
		
	}

	/**
	 * Removes the form listeners registered for a model, using the first fragment of that model; a
	 * model without a fragment or form index is left alone and any error is swallowed.
	 */
	public static void disableEFormListener(ModelIdentifier	modelIdentifier) {

		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		try {
			if (frag != null && frag.getEFormIndex() != null)
				ListenerManager.removeListeners(modelIdentifier, frag.getEFormIndex());
		} catch (Throwable e) {

		}
	}

	/**
	 * Registers the form listeners of a model's first fragment; any error is swallowed, so callers
	 * get no signal that it failed.
	 */
	public static void enableEFormListener(ModelIdentifier modelIdentifier) {

		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		try {
			if (frag != null)
				ListenerManager.addListeners(frag);
		} catch (Throwable e) {

		}
	}

	/**
	 * Reports on a repository by friendly name: "exists" if it is in the index, "jcrRunning" if
	 * its repository is live, and "jcrMatches" if the listener's document type equals the
	 * pipeline's "docType". Any exception while checking leaves the flags at the values reached so
	 * far.
	 */
	public static void jcrExists(IData pipe) {
		
		IDataCursor pipeCursor = pipe.getCursor();
		String friendlyName = IDataUtil.getString(pipeCursor,
				"friendlyName");
		CRManager cr = ListenerManager.getRepoIndex().get(friendlyName);
		String cspListenerName = "";
		String cspName = "";
		// A CSP listener is addressed as "server;listener"; for "srv;lst" the lookup falls back to
		// server "srv" while the full "srv;lst" is kept as the listener name.
		if(cr == null && friendlyName.contains(";")){
			int index = friendlyName.indexOf(";");
			cspListenerName = friendlyName;
			cspName = friendlyName.substring(0, index);
			cr = ListenerManager.getRepoIndex().get(cspName);
		}
		
		String modelDocType = IDataUtil.getString(pipeCursor, "docType");
		boolean exists = false;
		boolean jcrRunning = false;
		boolean jcrMatches = false;

		if(cr != null){
			exists = true;
			try{
				IContentRepository repo = cr.getRepo();
				if(repo.isLive()){
					jcrRunning = true;
					if(cr instanceof EFormCRManager && !(cr instanceof CSPContentManager)){
						jcrMatches = checkJCRDoc(pipeCursor, (EFormCRManager) cr, modelDocType, jcrMatches);
					} else if(cr instanceof CSPContentManager){
						jcrMatches = checkCSPDoc(pipeCursor, (CSPContentManager) cr, modelDocType, cspListenerName, jcrMatches);
					}	
					
				}
			} catch(Exception e){
				
			}
		} 

		IDataUtil.put(pipeCursor, "jcrRunning", jcrRunning);
		IDataUtil.put(pipeCursor, "exists", exists);
		IDataUtil.put(pipeCursor, "jcrMatches", jcrMatches);

		pipeCursor.destroy();
	}

	/**
	 * A listener with no content info, or whose stored document type is null or the text "null",
	 * counts as matching; otherwise it matches only on an exact type, and on a mismatch the stored
	 * type is returned as "currentDocType".
	 */
	private static boolean checkCSPDoc(IDataCursor pipeCursor, CSPContentManager cr, String modelDocType, String listenerName, boolean jcrMatches) {
		String[] content = cr.getContentInfo(listenerName);
		if(content != null){
			if(content[0] == null || content[0] == null || "null".equals(content[0])){
				jcrMatches = true;
			} else if(content[0] != null && content[0].equals(modelDocType)){
				jcrMatches = true;
			} else {
				IDataUtil.put(pipeCursor, "currentDocType", content[0]);
			}
		} else {
			jcrMatches = true;
		}
		return jcrMatches;
	}

	/**
	 * Matches when there is no listener yet or when the listener's document type equals the
	 * model's; on a mismatch the listener's type, possibly null, is returned as "currentDocType".
	 */
	private static boolean checkJCRDoc(IDataCursor pipeCursor, EFormCRManager cr, String modelDocType, boolean jcrMatches) {
		EFormListener listener = cr.getListener();
		String docType = null;
		
		if(listener != null){
			docType = listener.getDocType();
			if(docType != null && docType.equals(modelDocType)){
				jcrMatches = true;
			} else {
				IDataUtil.put(pipeCursor, "currentDocType", docType);
			}
		} else {
			jcrMatches = true;
		}
		return jcrMatches;
	}

	/**
	 * Deletes a repository only when the requested "type" agrees with the indexed manager: "csp"
	 * needs a CSP manager and "jcr" needs a form manager that is not a CSP manager. Any other
	 * type, or an unknown name, does nothing.
	 */
	public static void deleteRepo(IData pipe) {

		IDataCursor cursor = pipe.getCursor();
		String friendlyName = IDataUtil.getString(cursor, "friendlyName");
		String type = IDataUtil.getString(cursor, "type");
		cursor.destroy();
		ConcurrentMap<String, CRManager> repos = ListenerManager.getRepoIndex();
		CRManager crManager = repos.get(friendlyName);
		boolean valid = false;
		
		if("csp".equals(type)){
			if(crManager instanceof CSPContentManager){
				valid = true;
			}
		} else if("jcr".equals(type)) {
			if(crManager instanceof EFormCRManager && !(crManager instanceof CSPContentManager)){
				valid = true;
			} 
		}
		
		if(valid){
			delete(friendlyName, crManager);
		}
	}

	/**
	 * Lists only CSP managers, each as its BT IData, and returns the same entries as both a list
	 * ("jcrRepos") and an array ("jcrRepoArray").
	 */
	public static void listBTRepos(IData pipe) {
		IDataCursor pipeCursor = pipe.getCursor();

		List<IData> jcrRepoList = new ArrayList<IData>();
		CRManager crManager;
		Iterator iter = ListenerManager.getRepoIndex().keySet().iterator();
		
		while (iter.hasNext()) {
			// Each key is looked up again in the live index, so an entry removed during the walk
			// yields null and is skipped by the instanceof test.
			crManager = ListenerManager.getRepoIndex().get(iter.next());
			if(crManager instanceof CSPContentManager){
				jcrRepoList.add(((CSPContentManager)crManager).toBTIData());
			}
		}
		IData[] jcrRepoArray = new IData[jcrRepoList.size()];
		jcrRepoList.toArray(jcrRepoArray);
		
		IDataUtil.put(pipeCursor, "jcrRepos", jcrRepoList);
		IDataUtil.put(pipeCursor, "jcrRepoArray", jcrRepoArray);
		pipeCursor.destroy();
	}

	/**
	 * Lists every indexed manager; toIData returns a collection per manager, so one manager can
	 * add several entries, all flattened into one list and one array.
	 */
	public static void listAllRepos(IData pipe) {
		IDataCursor pipeCursor = pipe.getCursor();

		List<IData> jcrRepoList = new ArrayList<IData>();
		 
		 	CRManager crManager;
			Iterator iter = ListenerManager.getRepoIndex().keySet().iterator();
			
			while (iter.hasNext())
			{
				crManager = ListenerManager.getRepoIndex().get(iter.next());
				jcrRepoList.addAll(crManager.toIData());
			}
			IData[] jcrRepoArray = new IData[jcrRepoList.size()];
			jcrRepoList.toArray(jcrRepoArray);
			
			IDataUtil.put(pipeCursor, "jcrRepos", jcrRepoList);
			IDataUtil.put(pipeCursor, "jcrRepoArray", jcrRepoArray);
			pipeCursor.destroy();
	}

	/**
	 * Applies each "RemoteUpdate" entry. Form and CSP alias property files are rebuilt into
	 * repository configurations and registered; any other URI is deleted or written through the
	 * configuration agent according to "Type". A pipeline without "RemoteUpdate" is left
	 * unchanged.
	 */
	public static void update(IData pipeline) throws Exception
	{
		IDataCursor cursor = pipeline.getCursor();
		if(!cursor.first("RemoteUpdate"))
		{
			return;
		}

		IData[] updates = (IData[])cursor.getValue();
		cursor.destroy();
		
		ConfigurationAgent agent = ConfigurationAgent.getInstance();
		
		String EFORM_URI = "./EFormsAliasProperties.xml";
		String BT_URI = "./CSPAliasProperties.xml";
		// The CCS ID passed to the rebuilt configurations is always empty here.
		String ccsID = "";
		
		for( IData update : updates )
		{
			
			
			cursor = update.getCursor();
			cursor.first("URI");
			String URI = (String)cursor.getValue();
			cursor.first("Type");
			String type = (String)cursor.getValue();
			cursor.first("Bytes");
			byte[] bytes = (byte[])cursor.getValue();
			// Leaves the cursor on "PasswordEntry", because the handlers read their password entry
			// from the current cursor value.
			cursor.first("PasswordEntry");
			
			if(EFORM_URI.equals(URI))
			{			
				handleEForm(cursor, updates, ccsID, bytes);
			}
			else
			{
				if(BT_URI.equals(URI))
				{
					handleEContent(cursor, updates, ccsID, bytes);
				}
				else
				{
					cursor.destroy();
					try{
						// Only a "DELETE" type, in any case, deletes; every other type writes the
						// bytes.
						if (type.equalsIgnoreCase("DELETE")){
							agent.delete(URI);
						} else{
							agent.write(URI, bytes);
						}
					} catch( Exception e )
					{
						throw e;
					}
				}
			}
			
		}
	}

	/**
	 * Rebuilds a form repository configuration from alias property bytes and hands it to the
	 * wm.prt.eforms repository manager service. The cursor must be positioned on the update's
	 * password entry.
	 */
	private static void handleEForm(
			IDataCursor cursor,
			IData[] updates,
			String ccsID,
			byte[] bytes
			) throws ServiceException
	{
		Object value = cursor.getValue();
		String[] pass = new String[2];

		cursor.destroy();
		
		// Only the first password entry is used; its "Value" replaces the stored password unless
		// it is the default marker, and without any entry a fixed fallback is used.
		if ((value instanceof IData[]) && ((IData[])value).length > 0) {
			IDataCursor passCursor = ((IData[])value)[0].getCursor();
			passCursor.next("Handle");
			pass[0] = (String)passCursor.getValue();
			passCursor.next("Value");
			pass[1] = (String)passCursor.getValue();
			
			if(DEFAULT_PWD.equals(pass[1]))
			{
				pass[1] = "manage";			
			}
			
			passCursor.destroy();
		} else {
			pass[1] = "manage";
		}
		
		//determine if the CFG portion is to be updated
		boolean updateCFG = false;
		// The configuration is flagged as an update only when the remote request carries exactly
		// one entry.
		if(updates.length == 1)
		{
			updateCFG = true;
		}
		
		eforms.eformRepositoryManager(parseToEFormCFG(bytes, pass, updateCFG, ccsID));
	}

	/**
	 * Reads the bytes stored at "URI" through the configuration agent and adds them as "Bytes"
	 * just after "URI"; any read failure is swallowed and no "Bytes" entry is added.
	 */
	public static void read(IData pipeline) throws ServiceException
	{
		IDataCursor cursor = pipeline.getCursor();
		cursor.first("URI");
		String URI = (String)cursor.getValue();
		ConfigurationAgent agent = ConfigurationAgent.getInstance();
		try{
			cursor.insertAfter("Bytes", agent.read(URI) );
		} catch( Exception e)
		{
		}
	}
	
	/**
	 * Parses alias property bytes into a positional config array: each top-level IData child has
	 * its "entry" children read in order, and entry n's "value" fills slot n of an array sized to
	 * EFormUtils.KEYS. Slot 5 is then replaced by the supplied password before the array is turned
	 * into a pipeline.
	 */
	public static IData parseToEFormCFG(byte[] bytes, String[] pass, boolean update, String ccsID)
	{
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		IData jcrRepo = FormConverter.eFormToDocument(input, new HashMap<String, Object>(), null, null);
		
		IDataCursor cursor = jcrRepo.getCursor();
		String[] jcrCFG = new String[EFormUtils.KEYS.length];
		
		while(cursor.next())
		{
			Object value = cursor.getValue();
			if(value instanceof IData)
			{
				IDataCursor entryCursor = ((IData)value).getCursor();
				
				// The slot counter restarts for each top-level IData, so a later child writes over
				// the slots of an earlier one.
				int lp = 0;
				while(entryCursor.next("entry"))
				{
					IDataCursor valueCursor = ((IData)entryCursor.getValue()).getCursor();
					valueCursor.next("value");
					jcrCFG[lp] = (String)valueCursor.getValue();
					lp++;
					valueCursor.destroy();
				}
				entryCursor.destroy();		
			}		
		}
		cursor.destroy();
		
		//set the password entry
		jcrCFG[5] = pass[1];
		
		return createJCRIData(jcrCFG, update, ccsID);		

	}

	/**
	 * Names each positional value with the key at the same index of EFormUtils.KEYS and adds
	 * overwrite=true, so a rebuilt configuration always replaces an existing file.
	 */
	private static IData createJCRIData(String[] jcrCFG, boolean update, String ccsID)
	{
		IData jcrIData = IDataFactory.create();
		IDataCursor cursor = jcrIData.getCursor();
		
		for(int lp=0;lp<jcrCFG.length;lp++)
		{
			IDataUtil.put(cursor, EFormUtils.KEYS[lp], jcrCFG[lp]);	
		}
		
		IDataUtil.put(cursor, "overwrite", true);
		IDataUtil.put(cursor, "update", update);
		IDataUtil.put(cursor, "ccsID", ccsID);
		
		cursor.destroy();
		return jcrIData;
	}

	/**
	 * Turns a CSP content event into a published process document. Key/value records in the
	 * pipeline become a metadata document, and string fields choose the content ID, node, document
	 * type and trigger. The content is fetched into a temporary folder and converted against the
	 * document type's node fields, then published under the node name, plus a signal when
	 * "isSignal" is set. Events with too few attributes, and some UPDATE events, are dropped
	 * before any content is fetched.
	 */
	public static void publishCSPEFormDoc(IData pipe) {
		NSName nsName = null;
		NSRecord record = null;
		IDataCursor cursor = pipe.getCursor();


		IData cspDocument = IDataFactory.create();
		IDataCursor docCursor = cspDocument.getCursor();
		
		String contentID = "";
		String nodeName = "";
		String notificationID="";
		String docType="";
		String triggerType ="";
		String nodeID = "";
		String processIDs = null;
		String notificationName = "";
		String hiddenUpdate = "";
		boolean isSignal = false;
		// Counts the attributes that had a non-null value; it decides below whether the event
		// carries real document data.
		int count=0;
		
		while (cursor.next()) {
			Object value = cursor.getValue();
			String key = cursor.getKey();
			
			if (value instanceof IData[]) {
				
				IData[] array = (IData[]) value;
				for(int lp=0;lp<array.length;lp++){
					IData data = array[lp];
					count = handleCSPIData(data, docCursor, count);
				}
				
			} else if (value instanceof IData) {
				
				count = handleCSPIData((IData) value, docCursor, count);
				
			} else if (value instanceof String) {
				
				if ("contentID".equals(key)) {
					contentID = (String) value;
				}
				
				if ("spec_HiddenUpdate".equals(key)) {
					hiddenUpdate = (String) value;
				} 
				
				if ("spec_Doc Type Names".equals(key)) {
					docType = (String) value;
					// The document type name is resolved to its namespace record here; the record
					// is later searched for the node's fields.
					nsName = NSName.create(docType);
					record = (NSRecord) Namespace.current().getNode(nsName);
				}
				
				if ("nodeName".equals(key)) {
					nodeName = (String) value;
					// Spaces become underscores so the name can serve as a field key; "Order Form"
					// becomes "Order_Form".
					nodeName = nodeName.replace(' ', '_');
				}
				
				if ("notificationConfigID".equals(key)) {
					notificationID = (String) value;
				}
				
				if ("eventType".equals(key)) {
					triggerType = (String) value;
				}
				
				if ("nodeID".equals(key)) {
					nodeID = (String) value;
				}

				if("notificationName".equals(key)){
					notificationName = (String) value;
				}
				
			} else if (value instanceof Boolean){
				if("isSignal".equals(key)){
					isSignal = (Boolean)value;
				}
			}
		}

		// "Process_IDs" comes from the metadata built out of the key/value records, not from a
		// top-level pipeline string.
		processIDs = IDataUtil.getString(docCursor, "Process_IDs");
		
		// The metadata "contentID" is rewritten as "content node trigger processIDs", separated by
		// spaces; with processIDs null the last part is the text "null".
		if(contentID.length() > 0 && nodeID.length()>0)
			IDataUtil.put(docCursor, "contentID", contentID + " " + nodeID + " " + triggerType + " " + processIDs);
		
		cursor.destroy();
		docCursor.destroy();
		docCursor.destroy();

		String templateName = "";
		String fileName = "";
		CSPContentManager manager = (CSPContentManager)	ListenerManager.getCSPDocMap().get(docType);

		//actual document data has not been created
		if(count <= 2){
			return;
		}
		
		// Dedup key for UPDATE events; for content "c1#2" and notification "n5" it is "c1#2:n5".
		String contentTriggerID = contentID + ":" + notificationID; 
		// With hidden updates on, an ID containing '#' is dropped when it has process IDs and
		// deduplicated when it is an UPDATE, while a plain ID is dropped for every UPDATE. With
		// hidden updates off, only UPDATEs for IDs containing '#' are deduplicated.
		if("Yes".equals(hiddenUpdate)){
			if(contentID.contains("#")){
				if(processIDs != null && processIDs.length() > 0){
					return;
				} else if("UPDATE".equals(triggerType)){
					if(repoCache.contains(contentTriggerID)){
						return;
					} else {
						// The first UPDATE for a key goes on and blocks repeats of the same key
						// for about a second.
						clearCache(contentTriggerID);
					}
				}
			} else if("UPDATE".equals(triggerType)){
				return;
			}
		} else if(contentID.contains("#")){
			if("UPDATE".equals(triggerType)){
				if(repoCache.contains(contentTriggerID)){
					return;
				} else {
					clearCache(contentTriggerID);
				}
			}
		}
		
		try {
			// Finds the node's fields in the document type; when the first match is itself a
			// record, its child fields are used instead.
			NSField[] fields = record.getFieldsByName(nodeName);
			String newNS = null;
			if (fields != null && fields.length > 0) {
				// drill into document node
				if (fields[0] instanceof NSRecord) {
					fields = ((NSRecord) fields[0]).getFields();

					if (fields != null && fields.length > 0) {

						for(NSField field: fields){
							String name = field.getName();
							// The namespace prefix comes from a child field name before its colon,
							// skipping "cspMetadata"; each qualifying field overwrites it, so the
							// last one wins, and "ns:amount" gives "ns".
							if(!"cspMetadata".equals(name) && name != null){
								int colon = name.indexOf(":");
								if(colon > 0){
									newNS = name.substring(0, colon);
								}
							}
						}
					}
				}
			}
				
			IData eFormDoc = null;
			// Content is fetched only when the node has more than one field; otherwise an empty
			// document carries just the metadata.
			if (fields != null && fields.length > 1) {
					try{
						EContentRepository repo = manager.getRepo();
						File cfg = Server.getResources().getPackageConfigDir(
								"WmPRT");
						// The temporary folder is named after the content ID and must resolve
						// inside the config directory, or an IOException ends the fetch.
						File tmpFolder = resolveInFolder(cfg, contentID);
						if (!tmpFolder.exists()) {
							tmpFolder.mkdir();
						}
						List<String> fileList = repo.getContentObject(	tmpFolder.getCanonicalPath(), contentID);
						// The first ".xml" file is converted with the "template.xsn" template
						// name, while an ".xdp" file serves as its own template; any other file
						// type is skipped.
						for(String file : fileList){
							if(file == null)
								continue;
							
							String fileLowerCase = file.toLowerCase();
							if(fileLowerCase.endsWith(".xml")){
							 fileName = file;
							 templateName = "template.xsn";
							 break;
							} else if(fileLowerCase.endsWith(".xdp")){
							 fileName = file;
							 templateName = file;
							 break;
							}
						}
						// Field paths from the document type are made relative to the node, and
						// "_NS_" passes the namespace prefix to the converter.
						Map<String, Object> listMap = removeNodeFromMap("/"+nodeName, EFormUtils.parseDocType(fields));
						listMap.put("_NS_", newNS);
						try (InputStream stream = new FileInputStream(tmpFolder
								.getCanonicalPath()
								+ File.separator
								+ fileName)) {
							eFormDoc = FormConverter.eFormToDocument(stream, listMap, null, templateName);
						}
						
				// Fetched files and the folder are removed once the conversion has finished.
				for (File current : tmpFolder.listFiles()) {
					if (current != null)
						current.delete();
				}
				tmpFolder.delete();
				} catch(Exception e){
					// Any failure in fetching or converting still publishes, using an empty
					// document that carries only the metadata.
					if (eFormDoc == null) {
						eFormDoc = IDataFactory.create();
					}
					e.printStackTrace();
				}
				} else {
					eFormDoc = IDataFactory.create();
				}

				docCursor = eFormDoc.getCursor();
				// The metadata goes into the converted document, and that document is then wrapped
				// under the node name, matching the layout of the document type.
				IDataUtil.put(docCursor, "cspMetadata", cspDocument);
				docCursor.destroy();

				IData document = IDataFactory.create();
				docCursor = document.getCursor();
				IDataUtil.put(docCursor, nodeName, eFormDoc);
				docCursor.destroy();
				ModelIdentifier modelIdentifier = null;
				try{
					// The model is the first one registered for this document type on the manager;
					// if there is no list, the exception is swallowed and the model stays null.
					modelIdentifier = (ModelIdentifier) ((List) manager.getCSPDocs().get(docType)).get(0);
				} catch(NullPointerException e){}
				PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier); 
				// The model's first fragment decides the channel: JMS models publish to their JMS
				// destination, all others through pub.publish:publish.
				if(frag.usesJMS){
					String jmsDestination = EventPublish.getJMSDestination(modelIdentifier);
					invokeJMSSendCSP(docType, document, modelIdentifier, true, jmsDestination);
				} else {
					invokePublishCSP(docType, document);
				}
				
				if(isSignal){
					// The signal name is the part after the first colon of the type name;
					// "orders.docs:Approval" gives "Approval", and a name without a colon is used
					// whole.
					int index = docType.indexOf(":");
					String docName = docType.substring(index+1);
					invokePublishSignalCSP(document, docName, docType, false, modelIdentifier, null);
				}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Resolves a child path under a base directory in canonical form and throws if it lands
	 * outside; with base "/cfg", child "c1" gives "/cfg/c1", while "../x" gives "/x" and is
	 * refused. The trailing separator in the prefix stops a sibling such as "/cfg2" from passing.
	 */
	private static File resolveInFolder(File base, String child) throws IOException {
		String basePath = base.getCanonicalPath();
		File target = new File(basePath, child).getCanonicalFile();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("Content folder '" + child + "' is not located inside " + basePath);
		}
		return target;
	}

	/**
	 * Adds the key at once and starts a new thread that removes it after about 1000 ms; an
	 * interrupted sleep leaves the key in place.
	 */
	private static void clearCache(final String removeID) {
		repoCache.add(removeID);
		Runnable clearCacheThread = new Runnable() {
		            public void run() {
		            	try {
		            		Thread.sleep(1000);
		            		repoCache.remove(removeID);
		            	} catch(InterruptedException e){
		            		e.printStackTrace();
		            	}
		            }
		        };
		 new Thread(clearCacheThread).start();
		
	}

	/**
	 * Builds a step-dispatch signal from the document and publishes it to
	 * "wm.prt.dispatch:Signal"; publish failures are only printed.
	 */
	private static void invokePublishSignalCSP(final IData docData, final String docName, final String docType, final boolean usesJms, final ModelIdentifier modelIdentifier, final String jmsDestination) {
		IData signal = StepDispatcherAgent.constructSignal(docName, docType, docData);
		// publish the signal  
		try
		{
			EventPublish.publish(signal, "wm.prt.dispatch:Signal", usesJms, modelIdentifier, jmsDestination);	

		} catch (ProcessException e1)
		{
			e1.printStackTrace();
		}
		
	}

	/**
	 * Publishes the document under its type by invoking pub.publish:publish on the timer thread's
	 * session; failures are only printed.
	 */
	private static void invokePublishCSP(final String docType, final IData document) {
		IData input = IDataFactory.create(new Object[][]{
				{ "documentTypeName", docType },
				{ "document", document }
				}); 

		try {
			NSName PUB = NSName.create("pub.publish:publish");
			Service.doThreadInvoke(PUB, TimerThread.getSession(), input);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Publishes the document through the model's JMS destination; failures are only printed.
	 */
	private static void invokeJMSSendCSP(final String docType, final IData document, final ModelIdentifier modelIdentifier, final boolean usesJMS, final String jmsDestination) {
		try {
			EventPublish.publish(document, docType, usesJMS, modelIdentifier, jmsDestination);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Manual round trip: renders a document into a form against a fixed template file, then
	 * converts that form back and prints the resulting document.
	 */
	private static void testDocumentTOEForm(IData document) {
		try {
			File template = new File("D:\\AddressAuthorization_data.xdp");
			FileInputStream stream = new FileInputStream(template);
			File eform = new File("D:\\eform.xdp");
			FileOutputStream out = new FileOutputStream(eform);
			FormConverter.documentToEForm(document, stream, out,
					"Template1.xdp");
			out.close();
			FileInputStream taskEForm = new FileInputStream(eform);
			stream = new FileInputStream(template);
			System.out.println("E-Form to Doc: "
					+ FormConverter.eFormToDocument(taskEForm, null, stream,
							"Template1.xdp"));
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new map whose keys have every occurrence of nodeName removed, so "/Order/name"
	 * becomes "/name" for "/Order", and empties the input map. If two keys collapse to the same
	 * key, only one of their values is kept.
	 */
	private static Map<String, Object> removeNodeFromMap(String nodeName, Map<String, Object> listMap) {
		Set<String> keySet = listMap.keySet();
		Map<String, Object> newMapList = new HashMap<String, Object>();
		for(String key: keySet){
			String newKey = key.replace(nodeName, "");
			newMapList.put(newKey, listMap.get(key));
		}
		listMap.clear();
		return newMapList;
		
	}

	/**
	 * Sets "isSignal" in the pipeline so the shared publish path also sends a step signal after
	 * the document.
	 */
	public static void publishCSPSignalAndDoc(IData pipe){
		IDataCursor cursor = pipe.getCursor();
        IDataUtil.put(cursor, "isSignal", true);
        cursor.destroy();

		publishCSPEFormDoc(pipe);
	}
	
	/**
	 * Publishes the document only, unless the caller's pipeline already sets "isSignal".
	 */
	public static void publishCSPDoc(IData pipe){
		publishCSPEFormDoc(pipe);

	}
	
	/**
	 * Copies one key/value record into the metadata document, with spaces in the key turned into
	 * underscores. A null value is stored as an empty string and not counted, a record without a
	 * key is ignored, and the returned count rises only for non-null values.
	 */
	private static int handleCSPIData(IData data, IDataCursor docCursor, int count){
		IDataCursor arCursor = data.getCursor();
		String attrKey = IDataUtil.getString(arCursor, "key");
		if(attrKey != null)
			attrKey = attrKey.replace(' ', '_');
		Object attrValue = IDataUtil.get(arCursor, "value");
		arCursor.destroy();
		if(attrKey != null){
			if(attrValue != null){
				IDataUtil.put(docCursor, attrKey, attrValue);
				count++;
			} else {
				IDataUtil.put(docCursor, attrKey, "");
			}
		}
		return count;
	}
	
	/**
	 * Normalizes a pipeline value to a string array: arrays pass through, a string is split on
	 * commas ("a,b" becomes ["a","b"]), null becomes a single empty string, and any other type
	 * gives null.
	 */
	private static String[] convertObjectToStringArray(Object value){
		String[] result = null;
		if(value instanceof String[]){
			result = (String[])value;
		} else if (value instanceof String){
			result = ((String)value).split(",");
		} else if (value == null){
			result = new String[1];
			result[0] = "";
		}
		return result;
	}

	/**
	 * Builds a CSP listener definition from the pipeline and stores it on the named CSP server's
	 * repository. The listener is stored disabled and points at this class's publishCSPEFormDoc
	 * service. The server friendly name must be in the repository index.
	 */
	public static void createCSPListener(IData pipe) throws Exception{
		
		if(pipe != null) {
			IDataCursor pipeCursor = pipe.getCursor();
			IData createListener = IDataFactory.create();
			String cspServerFriendlyName = IDataUtil.getString(pipeCursor, "cspServerFriendlyName");
			String cspFriendlyName = IDataUtil.getString(pipeCursor, "cspListenerFriendlyName");	
			Object crudValues = IDataUtil.get(pipeCursor, "eventType");
			Object cmpStartNodes = IDataUtil.get(pipeCursor, "nodeIDs");		
			Object isName = IDataUtil.get(pipeCursor, "isName");
			Object description = IDataUtil.get(pipeCursor, "description");
			String searchFilter = IDataUtil.getString(pipeCursor, "searchFilter");
			String hiddenUpdate = IDataUtil.getString(pipeCursor, "hiddenUpdate");

			// With hidden updates on, the listener is registered for CREATE events only, whatever
			// event types were asked for.
			if("Yes".equals(hiddenUpdate)){
				crudValues = "CREATE";
			}

	        pipeCursor.destroy();

			IDataCursor listenerCursor = createListener.getCursor();
			IDataUtil.put(listenerCursor, "nodeIDs", convertObjectToStringArray(cmpStartNodes));
			IDataUtil.put(listenerCursor, "friendlyName", cspFriendlyName);
			IDataUtil.put(listenerCursor, "isName", convertObjectToStringArray(isName));
			IDataUtil.put(listenerCursor, "packageName", convertObjectToStringArray("wm.econtent.econtent"));
			IDataUtil.put(listenerCursor, "serviceName", convertObjectToStringArray("publishCSPEFormDoc"));
			IDataUtil.put(listenerCursor, "eventType", convertObjectToStringArray(crudValues));
			IDataUtil.put(listenerCursor, "enable", convertObjectToStringArray("No"));
			IDataUtil.put(listenerCursor, "description", convertObjectToStringArray(description));
			IDataUtil.put(listenerCursor, "filter", searchFilter);
			listenerCursor.destroy(); 
			
			IContentRepository repo = getEContentRepo(cspServerFriendlyName);
			if(repo instanceof EContentRepository){
				((EContentRepository) repo).storeListener(createListener);
			}
		}
	}

	/**
	 * Stores CSP server information from the whole pipeline, after adding "hostName" as
	 * "host:port", such as "srv:5555"; if host or port is missing, hostName is an empty string.
	 */
	public static void createCSPISServer(IData pipe) throws Exception {
		
		if(pipe != null) {
			IDataCursor pipeCursor = pipe.getCursor();

			String host = IDataUtil.getString(pipeCursor, "host");
			String port = IDataUtil.getString(pipeCursor, "port");
			StringBuffer hostName = new StringBuffer();
			
			if(host != null && port != null){
				hostName.append(host);
				hostName.append(":");
				hostName.append(port);
			}
			
			try{
				IDataUtil.put(pipeCursor, "hostName", hostName.toString());
				String cspFriendlyName = IDataUtil.getString(pipeCursor, "cspServerFriendlyName");
				
				IContentRepository repo = getEContentRepo(cspFriendlyName);
				if(repo instanceof EContentRepository){
					((EContentRepository) repo).storeServerInformation(pipe);
				}


			} catch(Exception e){
				throw e;
			} finally {
				pipeCursor.destroy();
			}
		}
	
	}

	/**
	 * Stores a CSP document filter on the named server; nothing is stored unless "cspNodeIDs" is
	 * present. The filter's fields are copied under the names the repository expects, and the
	 * filter name is taken from "cspFilterFriendlyName".
	 */
	public static void createCSPFilter(IData pipe) throws Exception {
		
		if(pipe != null) {
			IDataCursor pipeCursor = pipe.getCursor();
			try{
				String cspFriendlyName = IDataUtil.getString(pipeCursor, "cspServerFriendlyName");
				Object nodeIDs = IDataUtil.get(pipeCursor, "cspNodeIDs");
				Object contentDefs = IDataUtil.get(pipeCursor, "contentDefinition");
				Object description = IDataUtil.get(pipeCursor, "description");
								
				IContentRepository repo = getEContentRepo(cspFriendlyName);
				if(repo instanceof EContentRepository){
					if(nodeIDs != null) {
						IDataUtil.put(pipeCursor, "nodeIDs", convertObjectToStringArray(nodeIDs));
						IDataUtil.put(pipeCursor, "contentDefs", convertObjectToStringArray(contentDefs));
						IDataUtil.put(pipeCursor, "description", convertObjectToStringArray(description));
						String cspFilterName = IDataUtil.getString(pipeCursor, "cspFilterFriendlyName");
						IDataUtil.put(pipeCursor, "friendlyName", cspFilterName);
						pipeCursor.destroy();
						((EContentRepository)repo).storeDocFilter(pipe);
					}
				}	
			} catch (Exception e){
				throw e;
			} finally {
				if(pipeCursor != null)
					pipeCursor.destroy();
			}
		}
	}
	
	/**
	 * Looks up the manager by friendly name and returns its repository, connecting if needed; the
	 * name must be in the index.
	 */
	private static IContentRepository getEContentRepo(Object friendlyName) throws Exception{
		CRManager manager = ListenerManager.getRepoIndex().get(friendlyName);
		return manager.getRepo();
	}
	
	/**
	 * Registers or replaces a CSP server connection, following the same name and location checks
	 * as the form repository path. Here the duplicate-name check comes before the connection test,
	 * and the password is stored just before the config file is written.
	 */
	public static void btManager(IData pipe) throws Exception {

		if(pipe != null) {
			IDataCursor pipeCursor = pipe.getCursor();
			
			String friendlyName = IDataUtil.getString(pipeCursor, "friendlyName");	
			// Rejects any name containing a dot, a path separator or a colon; the friendly name
			// must be present.
			if(!friendlyName.contains("..") && !friendlyName.contains(".") && !friendlyName.contains(File.separator) && !friendlyName.contains(":")){
				
				boolean overwrite = IDataUtil.getBoolean(pipeCursor, "overwrite");

				File cfg = Server.getResources().getPackageConfigDir("WmPRT");
				StringBuffer btFile = new StringBuffer(friendlyName);
				btFile.append(".CSP");
				File btXML = new File(cfg, btFile.toString());
				boolean safeLocation = false;
				
				//check location before writing to file system
				String btXMLCanonicalPath = btXML.getCanonicalPath();
				File btXMLCanonical = new File(btXMLCanonicalPath);
				boolean btExists = btXMLCanonical.exists();
				if(!btExists){
					btXML.createNewFile();
					String[] fileNames = cfg.list();
					for(int i=0; i<fileNames.length && !safeLocation; i++){
						// The probe file must show up under its exact name among the config
						// directory's entries for the location to count as inside it.
						if(btFile.toString().equals(fileNames[i])){
							safeLocation  = true;
						}
					}
					btXML.delete();
				} else {
					safeLocation = true;
				}
				
				if(safeLocation){				
					try{
	
						// the password is kept in the password manager, not in the configuration
						String host = IDataUtil.getString(pipeCursor, "host");
						String port = IDataUtil.getString(pipeCursor, "port");
						// fails on a non-numeric port
						Integer.valueOf(port);
						String login = IDataUtil.getString(pipeCursor, "login");
						String password = IDataUtil.getString(pipeCursor, "password");
						
						//save password securely
						PasswordManager pm = OutboundPasswordStore.getSCPasswordManager();
						WmSecureString pass = new WmSecureString(password);
						String passHandle = BT_HANDLE + friendlyName;
						// Removing the password keeps it out of the config file that writeToFile
						// serializes from the pipeline.
						IDataUtil.remove(pipeCursor, "password");
						
						//create BT instance
						CSPContentManager btCSP = new CSPContentManager(friendlyName, host, port, login, password);
						
						if(ListenerManager.getRepoIndex().containsKey(friendlyName) && !overwrite){
							throw new ProcessException(PRTExceptionConstants.EXC_EFORM_DUP_FRIENDLYNAME, new StringBuffer(friendlyName));							
						} 
						//try to initiate connection and throw an exception if the connection failed.
						btCSP.getRepo();

						// Both "overwrite" and "update" are dropped before writing so neither
						// request flag ends up in the stored configuration.
						if(btExists && overwrite){
							btXMLCanonical.delete();
							IDataUtil.remove(pipeCursor, "overwrite");
							IDataUtil.remove(pipeCursor, "update");
							pm.storePassword(passHandle, pass);
							writeToFile(pipe, friendlyName, btXMLCanonical, btCSP);
							IDataUtil.put(pipeCursor, "status", true);
						} else if(btExists){
							throw new ProcessException(PRTExceptionConstants.EXC_EFORM_NOOVERWRITE, btFile);
						} else {
							// A new file with "update" set means a rename of an unknown server,
							// which is refused.
							boolean update = IDataUtil.getBoolean(pipeCursor, "update");
							IDataUtil.remove(pipeCursor, "update");
							if(update){
								throw new ProcessException(PRTExceptionConstants.EXC_EFORM_NORENAME, btFile);
							} else {
								IDataUtil.remove(pipeCursor, "overwrite");
								pm.storePassword(passHandle, pass);
								btXMLCanonical.createNewFile();
								writeToFile(pipe, friendlyName, btXMLCanonical, btCSP);								
								IDataUtil.put(pipeCursor, "status", true);
							}
						}		 
					} catch (IOException ioException) {
							// I/O failures are wrapped in a ProcessException carrying the
							// pipeline.
							throw new ProcessException(	ioException, PRTExceptionConstants.EXC_IDATA_ENCODE, pipe);
					} finally {
						if (pipeCursor != null)
							pipeCursor.destroy();
					}
				} else {
					// Removes the probe file left from a failed location check, ignoring any
					// error.
					if(btXML.exists()){
						try {
							btXML.delete();
						} catch(Exception e){
						}
					}
					if (pipeCursor != null)
						pipeCursor.destroy();
					System.out.println("The service wm.econtent.econtent:btManager was called with invalid characters in the 'friendlyName' parameter: '"+friendlyName);
				}
			} else {
				if (pipeCursor != null)
					pipeCursor.destroy();
				System.out.println("The service wm.econtent.econtent:btManager was called with invalid characters in the 'friendlyName' parameter: '"+friendlyName+"'. Invalid characters are '.', '..', ':', and '"+File.separatorChar+"'.");
			}
		}
	}

	/**
	 * Sets the integration server name from the pipeline on the CSP manager and stores the
	 * pipeline as server information on its repository; failures are printed and rethrown.
	 */
	private static void createSecondConfiguration(IDataCursor pipeCursor,
			IData pipe, CSPContentManager btCSP) throws Exception {
		EContentRepository repo = null;
		try{
			btCSP.setISName(IDataUtil.getString(pipeCursor, "isName"));
			repo = btCSP.getRepo();
			if(repo != null){
				repo.storeServerInformation(pipe);
			}
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Rebuilds a CSP server configuration from alias property bytes and passes it to btManager.
	 * Password handling and the update flag follow handleEForm, with a different fixed fallback
	 * password.
	 */
	private static void  handleEContent(IDataCursor cursor,
			IData[] updates,
			String ccsID,
			byte[] bytes
			) throws ProcessException, Exception
	{
		Object value = cursor.getValue();
		String[] pass = new String[2];

		cursor.destroy();
		
		if ((value instanceof IData[]) && ((IData[])value).length > 0) {
			IDataCursor passCursor = ((IData[])value)[0].getCursor();
			passCursor.next("Handle");
			pass[0] = (String)passCursor.getValue();
			passCursor.next("Value");
			pass[1] = (String)passCursor.getValue();
			
			if(DEFAULT_PWD.equals(pass[1]))
			{
				pass[1] = "operating";			
			}
			
			passCursor.destroy();
		} else {
			pass[1] = "operating";
		}
		
		//determine if the CFG portion is to be updated
		boolean updateCFG = false;
		if(updates.length == 1)
		{
			updateCFG = true;
		}
		
		btManager(parseToBTCFG(bytes, pass, updateCFG, ccsID));
	}
	
	/**
	 * Parses alias property bytes into a positional array sized to EFormUtils.KEYS_BT, taking each
	 * "entry" child's "value" in order. Reading stops once every slot is filled, and slot 4 is
	 * then set to the supplied password.
	 */
	public static IData parseToBTCFG(byte[] bytes, String[] pass, boolean update, String ccsID)
	{
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		IData btServer = FormConverter.eFormToDocument(input, new HashMap<String, Object>(), null, null);
		
		IDataCursor cursor = btServer.getCursor();
		String[] btCFG = new String[EFormUtils.KEYS_BT.length];
		
		while(cursor.next())
		{
			Object value = cursor.getValue();
			if(value instanceof IData)
			{
				IDataCursor entryCursor = ((IData)value).getCursor();
				
				int lp = 0;
				while(entryCursor.next("entry"))
				{
					IDataCursor valueCursor = ((IData)entryCursor.getValue()).getCursor();
					valueCursor.next("value");
					btCFG[lp] = (String)valueCursor.getValue();
					lp++;
					if(lp >= btCFG.length){
						break;
					}
					valueCursor.destroy();
				}
				entryCursor.destroy();		
			}		
		}
		cursor.destroy();
		
		//set the password entry
		btCFG[4] = pass[1];
		
		return createBTIData(btCFG, update, ccsID);		

	}

	/**
	 * Names each positional value with the key at the same index of EFormUtils.KEYS_BT and adds
	 * overwrite=true, so btManager replaces an existing file.
	 */
	private static IData createBTIData(String[] btCFG, boolean update, String ccsID)
	{
		IData btIData = IDataFactory.create();
		IDataCursor cursor = btIData.getCursor();
		
		for(int lp=0;lp<btCFG.length;lp++)
		{
			IDataUtil.put(cursor, EFormUtils.KEYS_BT[lp], btCFG[lp]);	
		}
		
		IDataUtil.put(cursor, "overwrite", true);
		IDataUtil.put(cursor, "update", update);
		IDataUtil.put(cursor, "ccsID", ccsID);
		
		cursor.destroy();
		return btIData;
	}

	/**
	 * Serializes the whole pipeline as XML into the config file, then puts the manager in the
	 * index; because the write comes first, a failed write leaves the index unchanged.
	 */
	private static void writeToFile(IData pipe, String friendlyName,
			File eFormXML, CRManager eFormCR) throws IOException {
		IDataCodingUtil.getXmlCoder().writeToFile(eFormXML, pipe);
		ListenerManager.getRepoIndex().put(friendlyName, eFormCR);
	}	
}
