// Stand-in of the host application server: a document type (or a document field) and its fields.
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

public class NSRecord extends NSField {

	/** How the document type is published: the messaging connection alias it uses. */
	public static class EventDescription {
		/** Null, the default alias: the stand-in's document types all publish through it. */
		public String getConnectionAliasName() {
			return null;
		}
	}

	private final List<NSField> fields = new ArrayList<>();
	private final EventDescription eventDescription = new EventDescription();
	private volatile boolean disableProtoBuf;

	/** A document type of the namespace. */
	public NSRecord(NSName name) {
		super(name);
	}

	/** A document field inside another record. */
	public NSRecord(String fieldName) {
		super(fieldName);
	}

	public synchronized void addField(NSField field) {
		fields.add(field);
	}

	public synchronized NSField[] getFields() {
		return fields.toArray(new NSField[0]);
	}

	public synchronized NSField[] getFieldsByName(String name) {
		List<NSField> found = new ArrayList<>();
		for (NSField f : fields)
			if (f.getName() != null && f.getName().equals(name))
				found.add(f);
		return found.toArray(new NSField[0]);
	}

	/**
	 * The field path "a/b/c" below this record, creating the records on the way. A part ending
	 * in "[]" ("a/items[]") names a list.
	 */
	public synchronized void addFieldPath(String path) {
		String[] parts = path.split("/");
		NSRecord rec = this;
		for (int i = 0; i < parts.length; i++) {
			boolean list = parts[i].endsWith("[]");
			String part = list ? parts[i].substring(0, parts[i].length() - 2) : parts[i];
			NSField[] found = rec.getFieldsByName(part);
			boolean last = i == parts.length - 1;
			if (found.length > 0 && (last || found[0] instanceof NSRecord)) {
				if (!last)
					rec = (NSRecord) found[0];
				continue;
			}
			NSField f = last ? new NSField(part) : new NSRecord(part);
			f.setDimension(list ? 1 : 0);
			rec.addField(f);
			if (!last)
				rec = (NSRecord) f;
		}
	}

	public EventDescription getEventDescription() {
		return eventDescription;
	}

	public boolean isProtobuf() {
		return !disableProtoBuf;
	}

	public void setDisableProtoBuf(boolean disable) {
		disableProtoBuf = disable;
	}
}
