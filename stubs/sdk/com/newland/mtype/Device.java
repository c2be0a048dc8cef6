/* Stand-in for the Newland mtype SDK (a card-reader device): a connected reader; the stand-in reader is made by com.newland.me.MESeriesDriver. */
package com.newland.mtype;

import com.newland.mtype.tlv.TLVPackage;

public interface Device {
	Object getStandardModule(ModuleType type);

	DeviceInfo getDeviceInfo();

	void setDeviceParams(TLVPackage params);

	void destroy();
}
