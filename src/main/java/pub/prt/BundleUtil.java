package pub.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** 
 * This class provides some convenience methods for your resource bundles. 
 */  
public class BundleUtil 
{ 
/**
 * This API returns a resource bundle for the session locale of the invoke state.
 */
public static ResourceBundle getBundle(String bundle) {
		 // Returns null when there is no current session or no bundle is found; the error is only
		 // printed.
		 java.util.ResourceBundle rBundle = null;
		 try {
			       Session session = InvokeState.getCurrentSession();
			       java.util.Locale locale = session.getLocale();
			       rBundle = getBundle(bundle,locale);
			} catch (Exception e) {
				   System.out.println(e);
			}
			// Callers must handle null; getString returns the key when it gets a null bundle.
			return rBundle;
}

/**
 * This API returns a resource bundle for the given locale.
 */
public static ResourceBundle getBundle(String bundle, Locale locale) {
		 java.util.ResourceBundle rBundle = null;
		 try {
			       rBundle  = java.util.ResourceBundle.getBundle(
            bundle,
            locale);
			} catch (Exception e) {
				   System.out.println(e);
			}
			return rBundle;
}

/**
 * Utility method to get a string from the passed ResourceBundle 
 * with the passed key.
 * @param bundle ResourceBundle
 * @param key String
 * @return String the value for the passed key or the key if the value 
 * was not found.
 */  
public static String getString(ResourceBundle bundle, String key) 
{
 	if (bundle == null)
 	{
 	 	return key; 
 	}
 	try
 	{
 	  // Falls back to the key when it is missing, so callers always get a non-null string for a
 	  // non-null key.
 	  return bundle.getString(key);
 	}catch(MissingResourceException mre)
 	{
 	  return key;
 	}
}  

/**
 * Utility method to get a string from the passed ResourceBundle 
 * with the passed key.
 * @param bundle ResourceBundle
 * @param key String 
 * @param params some parameters to merge into the message
 * @return String the value for the passed key or the key if the value 
 * was not found.
 */
public static String getString(ResourceBundle bundle, String key,Object[] params)
{
 	// Every failure path, including an invalid MessageFormat pattern, returns the key and never
 	// throws.
 	try
 	{
 		if (bundle == null)
 		{
 	 		return key;
 		}
 		String msg = null;
 		try
 		{
 			msg = bundle.getString(key);
 		}catch(MissingResourceException mre)
 		{
 			return key;
 		}
 		if (msg == null)
 		{
 	 		return key;
 		}
 		if (params == null)
 		{
 	 		// With no params the raw pattern is returned, so quotes and {n} placeholders stay as
 	 		// written.
 	 		return msg;  
 		}
 		MessageFormat mf = new MessageFormat(msg);
 		mf.applyPattern(msg);
 		return mf.format(params).toString();
	} catch(Exception e) 
	{
			return key;
	}
 }
}
