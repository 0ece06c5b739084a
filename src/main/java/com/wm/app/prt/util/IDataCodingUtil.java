/*
 * Turns IData pipelines and single values into bytes or UTF-8 XML text and back, and reports any
 * coder failure as a ProcessException. The wrapped forms store a value under one fixed key in a
 * new IData before encoding, and read that key after decoding. A wrapped encoder must therefore be
 * paired with the wrapped decoder of the same format.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes pipelines and other engine objects for storage and transport with the server's coders:
 * as compact bytes, or as XML text. A single object is "wrapped" as the only entry of an IData.
 */
public final class IDataCodingUtil {

    /**
     * The only key that wrap writes and unwrap reads. Data encoded under a different key would
     * decode to no value.
     */
    private static final String WRAPPED = "value";

    private IDataCodingUtil() {
    }

    public static byte[] binEncode(IData data) throws ProcessException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new IDataBinCoder().encode(out, data);
            return out.toByteArray();
        } catch (Exception e) {
            // Exception is caught, so runtime failures inside the coder are converted too. Encode
            // errors carry the cause's message as a parameter; decode errors carry only the cause.
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_ENCODE, e.getMessage());
        }
    }

    public static IData binDecode(byte[] bytes) throws ProcessException {
        try {
            // A new coder is built on every call, so calls share no coder instance.
            return new IDataBinCoder().decode(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_DECODE);
        }
    }

    public static byte[] wrappedBinEncode(Object value) throws ProcessException {
        return binEncode(wrap(value));
    }

    public static Object wrappedBinDecode(byte[] bytes) throws ProcessException {
        return unwrap(binDecode(bytes));
    }

    public static String wrappedXmlEncode(Object value) throws ProcessException {
        try {
            // The XML bytes are read as UTF-8, which matches the UTF-8 conversion in
            // wrappedXmlDecode. Text round-trips reliably only through that pair.
            return new String(new IDataXMLCoder().encodeToBytes(wrap(value)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_ENCODE, e.getMessage());
        }
    }

    public static Object wrappedXmlDecode(String xml) throws ProcessException {
        try {
            return unwrap(new IDataXMLCoder().decodeFromBytes(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_DECODE);
        }
    }

    public static IDataXMLCoder getXmlCoder() {
        return new IDataXMLCoder();
    }

    private static IData wrap(Object value) {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter(WRAPPED, value);
        // The cursor is released as soon as the single entry is in place.
        cursor.destroy();
        return data;
    }

    private static Object unwrap(IData data) {
        IDataCursor cursor = data.getCursor();
        // An IData that lacks this key, such as one written directly by binEncode, has no wrapped
        // value to return.
        Object value = IDataUtil.get(cursor, WRAPPED);
        cursor.destroy();
        return value;
    }
}
