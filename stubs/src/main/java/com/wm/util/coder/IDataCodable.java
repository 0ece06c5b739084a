// Stand-in of the host application server: an object that encodes itself as IData.
package com.wm.util.coder;

import com.wm.data.IData;

public interface IDataCodable {
	IData getIData();
	void setIData(IData data);
}
