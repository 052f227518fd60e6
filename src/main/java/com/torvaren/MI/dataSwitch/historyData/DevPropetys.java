/*
 * Holds the supported device type codes as an eleven-entry, package-private array.
 */
package com.torvaren.MI.dataSwitch.historyData;

public class DevPropetys {
	///支持的设备类型
	String[] devTypes ={"PW","TM","EL","DG","DL","RF","TB","AR","DR","TP","TQ"};
}
