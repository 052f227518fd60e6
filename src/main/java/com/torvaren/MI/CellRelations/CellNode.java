/*
 * Cell tree node linking up to its parent and down to children, carrying sensors.
 */
package com.torvaren.MI.CellRelations;

import java.util.ArrayList;

public class CellNode {
	public CellNode(CellNode p)
	{
		// Only records the parent; it does not add this node to the parent's child list.
		parent = p;
	}
	public String NodeID="";//节点ID
	public String NodeType="";//节点类型
	public String NodeName="";//节点名称
	public CellNode parent=null;
	public ArrayList<CellNode> child = new ArrayList<CellNode>();
    public ArrayList<Sensor> dev = new ArrayList<Sensor>();
}
