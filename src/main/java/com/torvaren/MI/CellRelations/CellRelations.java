/*
 * Receives node registration messages from the topic bus, parses each one's JSON into a RegInfo,
 * and rewrites the stored cell relations when the stored version differs. TopicPerformed drives
 * the flow: getRegInfo streams the top-level fields and the nested CData block, calling the
 * recursive parserNode for the node tree and Gson for device arrays. It then compares the parsed
 * version with the stored one and, only on a mismatch, passes the collected sensor ids to
 * CellRelationsDataUtils.updateCellRelations.
 */
package com.torvaren.MI.CellRelations;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.torvaren.MI.MongodbUtils.CellRelationsDataUtils;
import com.torvaren.msgQueue.Bundle.TopicListener;
import com.torvaren.msgQueue.Bundle.TopicReceiver;
import com.torvaren.msgQueue.DataTransfer.TopicData;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class CellRelations implements TopicListener {
	private TopicReceiver tpReceive=null;
	public CellRelations()
	{
		tpReceive = new TopicReceiver(this);
		tpReceive.registerTopic("*/*/RG");//注册节点注册信息
	}
	
	@Override
	public void TopicPerformed(TopicData tpData) {
		// The payload is cast to String outside getRegInfo's try block, so a payload of another
		// type throws here rather than being treated as incomplete.
		RegInfo regInfo = getRegInfo((String)tpData.objTpData);
		if(regInfo == null)
		{
			return;//注册信息不完整，不更新
		}
		//是否已注册，并比较版本
	    int nOldVersion = CellRelationsDataUtils.getRtuVersion(regInfo.CID, regInfo.FROM);
	    // Any mismatch triggers a full update, whether the incoming version is higher or lower
	    // than the stored one.
	    if(nOldVersion != regInfo.cdata.version)
	    {
	    	ArrayList<String> lSensors = getSensorIds(regInfo);
	    	CellRelationsDataUtils.updateCellRelations(regInfo, lSensors);
	    }
	}
	
	/**
	 * Keys are matched case-insensitively and unknown keys are skipped. Missing keys simply leave
	 * RegInfo defaults in place. Null is returned only when reading throws, for example on
	 * malformed JSON or a non-string value, so one bad field discards the whole message.
	 */
	private RegInfo getRegInfo(String strJson)
	{
		RegInfo regInfo  = new RegInfo();
		try
		{
			JsonReader reader = new JsonReader(new StringReader(strJson));
			reader.beginObject();
			while(reader.hasNext())
			{
				String tagName = reader.nextName();
				if(tagName.equalsIgnoreCase("CellType"))
				{
					regInfo.CellType = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("CID"))
				{
					regInfo.CID = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("Event"))
				{
					regInfo.Event = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("FROM"))
				{
					regInfo.FROM = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("TO"))
				{
					regInfo.TO = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("QNO"))
				{
					regInfo.QNO = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("QOS"))
				{
					regInfo.QOS = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("ENCODE"))
				{
					regInfo.ENCODE = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("TimeStamp"))
				{
					regInfo.TimeStamp = reader.nextString();
				}
				else if(tagName.equalsIgnoreCase("CData"))
				{
					reader.beginObject();
					while(reader.hasNext())
					{
						tagName = reader.nextName();
						if(tagName.equalsIgnoreCase("version"))
						{
							regInfo.cdata.version = reader.nextInt();
						}
						else if(tagName.equalsIgnoreCase("node"))
						{
							// Nested nodes are flattened into cdata.nodes by parserNode, and the
							// parent links record the tree.
							parserNode(reader, regInfo.cdata.nodes,null);
						}
						else if(tagName.equalsIgnoreCase("dev"))
						{
							Gson gson = new Gson();
							// Gson consumes the entire dev array from the reader's current
							// position, so the loop continues at the next CData key.
							ArrayList<Sensor> ls = gson.fromJson(reader, new TypeToken<ArrayList<Sensor>>(){}.getType());
							regInfo.cdata.dev = ls;
						}
						else
						{
							reader.skipValue();
						}
					}
					reader.endObject();
				}
				else 
				{
					reader.skipValue();
				}
			}
			reader.endObject();
			return regInfo;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each array element becomes a CellNode that is appended to the flat list before its own
	 * children are parsed, which gives pre-order. For example, [{NodeID:A,node:[{NodeID:B}]}]
	 * yields nodes [A,B] with A.child=[B].
	 */
	private void parserNode(JsonReader reader,ArrayList<CellNode> nodes,CellNode parent) throws IOException
	{
		try
		{
			reader.beginArray();
			while(reader.hasNext())
			{
				CellNode node = new CellNode(parent);
				if(parent != null)
				{
					parent.child.add(node);
				}
				nodes.add(node);
				reader.beginObject();
				while(reader.hasNext())
				{
				   String tagName = reader.nextName();
				    if(tagName.equalsIgnoreCase("dev"))
					{
						Gson gson = new Gson();
						ArrayList<Sensor> ls = gson.fromJson(reader, new TypeToken<ArrayList<Sensor>>(){}.getType());
						node.dev.addAll(ls);
					}
					else if(tagName.equalsIgnoreCase("NodeID"))
					{
						node.NodeID = reader.nextString();
					}
					else if(tagName.equalsIgnoreCase("NodeName"))
					{
						node.NodeName = reader.nextString();
					}
					else if(tagName.equalsIgnoreCase("NodeType"))
					{
						node.NodeType = reader.nextString();
					}
					else if(tagName.equalsIgnoreCase("node"))
					{
						parserNode(reader,nodes,node);
					}
					else 
					{
						reader.skipValue();
					}
				}
				reader.endObject();
			}
			reader.endArray();
		}
		catch(IOException e)
		{
		    e.printStackTrace();
		    // The exception is rethrown after logging so that getRegInfo's catch drops the whole
		    // message.
		    throw e;
		}
	}
	
	/**
	 * Device ids of every node in the flat list come first, in pre-order, followed by the
	 * CData-level devices. Duplicates are kept.
	 */
	private ArrayList<String> getSensorIds(RegInfo regInfo)
	{
		ArrayList<String> lSensors = new ArrayList<String>();
		for(int i=0;i<regInfo.cdata.nodes.size();i++)
		{
			for(int j=0;j<regInfo.cdata.nodes.get(i).dev.size();j++)
			{
				lSensors.add(regInfo.cdata.nodes.get(i).dev.get(j).devId);
			}
		}
		for(int j=0;j<regInfo.cdata.dev.size();j++)
		{
			lSensors.add(regInfo.cdata.dev.get(j).devId);
		}
		return lSensors;
	}
	
}
