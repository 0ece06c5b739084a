// Stand-in of the host application server: writes and reads IData as compact bytes (compressed coder XML).
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import com.wm.data.IData;

public class IDataBinCoder extends IDataXMLCoder {

	public IDataBinCoder() {
	}

	/**
	 * This stub writes deflated XML from the XML coder, not the host's own binary format, so bytes
	 * written by one cannot be read by the other.
	 */
	public void encode(OutputStream out, IData data) throws IOException {
		DeflaterOutputStream z = new DeflaterOutputStream(out);
		super.encode(z, data);
		z.finish();
		z.flush();
	}

	public IData decode(InputStream in) throws IOException, InvalidDatatypeException {
		return super.decode(new InflaterInputStream(in));
	}
}
