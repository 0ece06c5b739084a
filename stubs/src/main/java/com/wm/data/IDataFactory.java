// Stand-in of the host application server: creates IData objects.
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new OrderedData();
	}

	/** Each row is {key, value}; entries keep row order and null values. */
	public static IData create(Object[][] rows) {
		OrderedData d = new OrderedData();
		if (rows != null)
			for (Object[] row : rows)
				d.entries.add(new OrderedData.Entry((String) row[0], row.length > 1 ? row[1] : null));
		return d;
	}
}
