/*
 * Checks by reflection that each static String constant of PRTExceptionConstants is a key of the
 * PRTExceptionBundle resource bundle. Misses are gathered as name=value pairs, so one failure
 * lists them all. It then builds one ProcessException with an argument to see that its message
 * text is filled.
 */
package com.wm.app.prt.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import com.wm.app.prt.ProcessException;

/** Every exception number the code can raise has a text, and the text is filled with the arguments. */
class BundleTest {

	@Test
	void everyExceptionConstantHasATextFilledWithItsArguments() throws Exception {
		ResourceBundle bundle = ResourceBundle.getBundle(PRTExceptionBundle.class.getName());
		List<String> missing = new ArrayList<>();
		for (Field f : PRTExceptionConstants.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class
					&& !bundle.containsKey((String) f.get(null)))
				missing.add(f.getName() + "=" + f.get(null));
		assertEquals(List.of(), missing);

		String text = new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "ProcessModelID").getMessage();
		// The argument must appear and the {0} placeholder must be gone; either check alone would
		// pass on a half-filled text.
		assertTrue(text.contains("ProcessModelID") && !text.contains("{0}"), text);
	}
}
