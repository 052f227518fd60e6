/*
 * Carries one device's measurements, with each quantity in its own wrapper object, plus an alarm
 * holder and a Gather sample, and can deep-copy itself. Wrapper fields start null and stay null
 * until a caller assigns them. clone writes the whole object graph through Java serialization into
 * a byte array and reads it back. Every non-null field type must therefore be Serializable, and
 * the copy shares no wrapper objects with the original.
 */
package com.torvaren.MI.dataSwitch.historyData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//设备类
public class DevData implements Cloneable,Serializable
{
	private static final long serialVersionUID = 8478695403760984346L;
	public BaseDevData hight;//井深
	public BaseDevData points;//采样点数
	public BaseDevString pointsVal;//拟合数据点，逗号分隔
	public BaseDevString graphPower;
	public BaseDevString graphDispalce;
	public BaseDevString graphLoad;
	public BaseDevString graphCurrent;
	public BaseDevData DiagMaxLoadVal;//最大载荷
	public BaseDevData DiagMinLoadVal;//最小载荷
	public BaseDevData Stroke;//冲程
	public BaseDevData instPowerA;//A相有功
	public BaseDevData instPowerB;//B相有功
	public BaseDevData instPowerC;//C相有功
	public BaseDevData instPowerTotal;//总有功
	public BaseDevData instUnPowerA;//A相无功
	public BaseDevData instUnPowerB;//B相无功
	public BaseDevData instUnPowerC;//C相无功
	public BaseDevData instUnPowerTotal;//总无功
	public BaseDevData totalEnergry;//总电能
	public BaseDevData totalDayCons;//总日耗电
	public BaseDevData inverOutFreq;//变频频率
	public BaseDevString startTime;//开机时间 
	public BaseDevString stopTime;//关机时间 
	public BaseDevData phaseCurrentA;//A相电流 
	public BaseDevData phaseCurrentB;//B相电流 
	public BaseDevData phaseCurrentC;//C相电流 
	public BaseDevData phaseVoltA;//A相电压 
	public BaseDevData phaseVoltB;//B相电压 
	public BaseDevData phaseVoltC;//C相电压 
	public BaseDevData phasePFA;//A相功率因素 
	public BaseDevData phasePFB;//B相功率因素 
	public BaseDevData phasePFC;//C相功率因素 
	public BaseDevData PFTotal;//平均功率因素 
	public BaseDevData torque;
	public BaseDevData speed;

	public BaseDevData data;
	public BaseDevData Volt;//电压值	
	public BaseDevData wellFlushValue;//井口压力 		
	public BaseDevData wellBalance;//井筒平衡
	public BaseDevData upPowerBalanVal;//上行功图平衡误差
	public BaseDevData downPowerBalanVal;//下行功图平衡误差
	public BaseDevData loadDumpEnergy;//惯量平衡误差
	public BaseDevData replaceDumpEnergy;//悬点载荷误差
	public BaseDevData upTime;//上冲程时间 
	public BaseDevData downTime;//下冲程时间
	
	public AlarmData alarm;//生产诊断开关量 
	
	public Gather gather;
	
	//深度克隆
	@Override
	public DevData clone() { 
	    // Remains null if writing or reading fails, so callers of clone must check for null
	    // instead of catching an exception.
	    DevData o=null;  
	    try
        { 
            //写入字节流 
            ByteArrayOutputStream out=new ByteArrayOutputStream(); 
            ObjectOutputStream obs=new ObjectOutputStream(out); 
            // writeObject follows every non-null field recursively; null fields are written as
            // null and come back null in the copy.
            obs.writeObject(this); 
            //分配内存，写入原始对象，生成新对象  
            ByteArrayInputStream ios=new ByteArrayInputStream(out.toByteArray()); 
            ObjectInputStream ois=new ObjectInputStream(ios);
            //返回生成的新对象 
            try {
				// The cast holds because the stream contains exactly the DevData written above.
				o=(DevData)ois.readObject();
            } catch (ClassNotFoundException e) {
				e.printStackTrace();
			} 
        }  catch (IOException e) {
			// Serialization failures are printed and swallowed here, not rethrown.
			e.printStackTrace();
		}	     
	    return o;
	}
	
}
