/*
 * Keeps an ordered list of expand-row instances, with the root at index 0 and the current node at
 * the end; nodes are appended and removed by index.
 */
package com.syvalor.report.inst2;

import java.util.ArrayList;

/**
 * 报表循环行实例路径节点
 */
public class RepExpandRowPath
{
	// 由多层循环行信息构成的路径 pathInfo.size() > 1的话表示二级或更多层循环
	public ArrayList<ReportExpandRowInst.ExpOneRowInst> pathInfo = new ArrayList<ReportExpandRowInst.ExpOneRowInst>();

	public int nodeSize()
	{
		return pathInfo.size();
	}

	public void addNode(ReportExpandRowInst.ExpOneRowInst node)
	{
		pathInfo.add(node);
	}
	
	public void removeNode(int nodeIndex)
	{
		pathInfo.remove(nodeIndex);
	}

	public ReportExpandRowInst.ExpOneRowInst getCurrNode()
	{
		// Throws IndexOutOfBoundsException when the path is empty; getRootNode behaves the same
		// way.
		return pathInfo.get(pathInfo.size() - 1);
	}

	public ReportExpandRowInst.ExpOneRowInst getRootNode()
	{
		return pathInfo.get(0);
	}
}
