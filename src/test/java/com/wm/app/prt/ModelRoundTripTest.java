package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * Every fragment file of the test models, with all their kinds of step, reads back equal after it
 * is written again by the XML coder, and the deployed fragment is found by model, fragment and
 * trigger.
 */
class ModelRoundTripTest {

	@Test
	void fragmentsReadBackEqualAndAreIndexed() throws Exception {
		File packages = new File(TestHost.start(), "packages");
		int count = 0;
		IDataXMLCoder coder = new IDataXMLCoder();
		for (File pkg : packages.listFiles(File::isDirectory)) {
			File[] files = new File(pkg, "config/fragments").listFiles();
			// A package without config/fragments gives null here and is skipped.
			if (files == null)
				continue;
			for (File file : files) {
				PRTFragmentDef read = new PRTFragmentDef();
				// A fragment file holds its definition under the key "fragment".
				read.setIData((IData) IDataUtil.get(coder.readFromFile(file).getCursor(), "fragment"));
				IData written = read.getIData();
				PRTFragmentDef again = new PRTFragmentDef();
				// The definition goes to IData, through the coder's bytes, and back into a
				// definition, then is compared as text. A field lost on either side shows as a
				// difference.
				again.setIData(coder.decodeFromBytes(coder.encodeToBytes(written)));
				assertEquals(written.toString(), again.getIData().toString(), file.getPath());

				assertNotNull(ModelIndexer.getFragment(read.getModelIdentifier(), read.fragmentId), file.getPath());
				assertNotNull(ModelIndexer.getFirstFragforMid(read.getModelIdentifier()), file.getPath());
				if (read.triggerName != null)
					assertTrue(Arrays.stream(ModelIndexer.identifyTrigger(read.triggerName))
							.anyMatch(f -> f.getModelIdentifier().equals(read.getModelIdentifier())), file.getPath());
				count++;
			}
		}
		// This keeps the test from passing when no fragment files were found at all.
		assertTrue(count > 10, "the test models were read");
	}
}
