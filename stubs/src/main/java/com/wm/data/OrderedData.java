// Stand-in of the host application server: the in-memory IData (ordered entries, duplicate keys allowed).
package com.wm.data;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OrderedData implements IData {

	/** One key/value pair; identity marks a cursor position. */
	static final class Entry {
		final String key;
		Object value;
		Entry(String key, Object value) { this.key = key; this.value = value; }
	}

	final List<Entry> entries = new ArrayList<>();

	public IDataCursor getCursor() {
		return new Cursor();
	}

	synchronized int indexOf(String key) {
		return indexOf(key, 0);
	}

	/** The index of the first entry at or after from with the key, or -1. */
	synchronized int indexOf(String key, int from) {
		for (int i = from; i < entries.size(); i++)
			if (Objects.equals(key, entries.get(i).key))
				return i;
		return -1;
	}

	synchronized Object getValue(String key) {
		int i = indexOf(key);
		return i < 0 ? null : entries.get(i).value;
	}

	/** Replaces the first entry with the key, else appends. */
	public synchronized void putValue(String key, Object value) {
		int i = indexOf(key);
		if (i < 0)
			entries.add(new Entry(key, value));
		else
			entries.get(i).value = value;
	}

	synchronized int removeKey(String key) {
		int i = indexOf(key);
		if (i >= 0)
			entries.remove(i);
		return i;
	}

	synchronized List<Entry> snapshot() {
		return new ArrayList<>(entries);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		render(this, sb);
		return sb.toString();
	}

	static void render(Object v, StringBuilder sb) {
		if (v instanceof OrderedData) {
			sb.append('{');
			boolean firstOne = true;
			for (Entry e : ((OrderedData) v).snapshot()) {
				if (!firstOne)
					sb.append(", ");
				firstOne = false;
				sb.append(e.key).append('=');
				render(e.value, sb);
			}
			sb.append('}');
		} else if (v != null && v.getClass().isArray()) {
			sb.append('[');
			int n = Array.getLength(v);
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(", ");
				render(Array.get(v, i), sb);
			}
			sb.append(']');
		} else if (v instanceof com.wm.util.coder.IDataCodable && !ownToString(v)) {
			sb.append(v.getClass().getSimpleName());
			render(((com.wm.util.coder.IDataCodable) v).getIData(), sb);
		} else {
			sb.append(v);
		}
	}

	private static boolean ownToString(Object v) {
		try {
			return v.getClass().getMethod("toString").getDeclaringClass() != Object.class;
		} catch (NoSuchMethodException e) {
			return true;
		}
	}

	/** A live cursor: it keeps the entry it stands on and finds it again after changes by others. */
	final class Cursor implements IDataCursor {
		private Entry current;
		private int index = -1;

		OrderedData owner() {
			return OrderedData.this;
		}

		private int position() {
			if (current == null)
				return -1;
			if (index < entries.size() && entries.get(index) == current)
				return index;
			for (int i = 0; i < entries.size(); i++)
				if (entries.get(i) == current)
					return index = i;
			current = null;
			return index = -1;
		}

		private boolean moveTo(int i) {
			if (i < 0 || i >= entries.size()) {
				current = null;
				index = -1;
				return false;
			}
			index = i;
			current = entries.get(i);
			return true;
		}

		private boolean find(int from, String key) {
			int i = indexOf(key, from);
			return i >= 0 && moveTo(i);
		}

		public boolean first() {
			synchronized (OrderedData.this) { return moveTo(0); }
		}

		public boolean first(String key) {
			synchronized (OrderedData.this) { return find(0, key); }
		}

		public boolean next() {
			synchronized (OrderedData.this) { return moveTo(position() + 1); }
		}

		public boolean next(String key) {
			synchronized (OrderedData.this) { return find(position() + 1, key); }
		}

		public boolean last() {
			synchronized (OrderedData.this) { return moveTo(entries.size() - 1); }
		}

		public String getKey() {
			synchronized (OrderedData.this) { return position() < 0 ? null : current.key; }
		}

		public Object getValue() {
			synchronized (OrderedData.this) { return position() < 0 ? null : current.value; }
		}

		public void setValue(Object value) {
			synchronized (OrderedData.this) {
				if (position() >= 0)
					current.value = value;
			}
		}

		public void insertAfter(String key, Object value) {
			synchronized (OrderedData.this) {
				int p = position();
				int at = p < 0 ? entries.size() : p + 1;
				entries.add(at, new Entry(key, value));
				moveTo(at);
			}
		}

		/** Cursors hold nothing to free; destroying twice is harmless. */
		public void destroy() {
			current = null;
			index = -1;
		}
	}
}
