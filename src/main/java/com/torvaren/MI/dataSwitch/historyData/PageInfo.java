/*
 * Runs one fixed query, field list and sort against one collection and returns the matches a page
 * at a time using skip and limit. The constructor leaves nTotalSize and nPageItems at 0, so
 * whoever creates it must set both before asking for a page. With nTotalSize at 0, every page
 * request fails. All navigation goes through getPage, and nCurrentPage is the base for each
 * relative move.
 */
package com.torvaren.MI.dataSwitch.historyData;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class PageInfo {
	// 构造函数
	public PageInfo(BasicDBObject q, BasicDBObject k, BasicDBObject s,
			DBCollection db) {
		// 查询条件
		query = q;
		// 需要返回的字段
		keys = k;
		// 1 是顺序，也就是升序，-1 是降序
		sort = s;
		// 获取集合
		dbCollection = db;
	}

	// 总数
	public int nTotalSize = 0;
	// 开始索引
	public int nStartIndex = 0;
	// 结果总共有多少个
	public int nResultSize = 0;
	// 一页有多少个数据
	public int nPageItems = 0;

	// 查询到的数据
	public ArrayList<DBObject> result;
	// 查询条件
	private BasicDBObject query = null;
	// 需要的字段
	private BasicDBObject keys = null;
	// 1表示按升序，-1表示按照降序
	private BasicDBObject sort = null;
	// collection,也就是相应的集合，类比表
	private DBCollection dbCollection = null;
	// 当前的页数
	private int nCurrentPage = 0;

	static Logger log = Logger.getLogger(PageInfo.class);
	
	/**
	 * 根据页数查询相应的数据
	 * @param nPage
	 *            页数
	 * @return
	 */
	public boolean getPage(int nPage) {
		// 开始的索引就是每页的条数与页数的积，比如20*3=60
		nStartIndex = nPageItems * nPage;
		// A page outside the results clears result but leaves nCurrentPage unchanged. So nextPage
		// past the end, or prePage before page 0, returns false and stays where it was.
		if ((nStartIndex < nTotalSize) && nStartIndex >= 0) {
			// 赋值给当前页数
			nCurrentPage = nPage;
			// 第一个参数是查询条件，第二个参数是查询出来的key的值，如果为0则表示不显示字段，
			// skip表明从第几条数据开始查询,limit表明最多查询多少条数据
			DBCursor cur = dbCollection.find(query, keys).sort(sort)
					.skip(nStartIndex).limit(nPageItems);
			// 结果
			ArrayList<DBObject> datas = new ArrayList<>();
			if (cur != null) {
				// cur.explain()显示该查询的执行计划
				log.info("history query" + cur.explain());
				log.info("cur size:" + cur.size());
				int i;
				// 遍历一页的元素个数，或者是结果集合中的所有元素
				for (i = 0; i < nPageItems && cur.hasNext(); ++i) {
					DBObject data = cur.next();
					// 获得每一条数据的id
					ObjectId oid = (ObjectId) data.get("_id");
					// 转化成十六进制字符串
					String strOid = oid.toHexString();
					// The cast above needs _id to be an ObjectId, which is then swapped for its
					// hex string. orderNum counts from 1 across pages: the first row of page 2
					// with 20 items gets 0+40+1 = 41.
					data.put("_id", strOid);
					// 序号
					data.put("orderNum", i + nStartIndex + 1);

					datas.add(data);
				}
				// The rows actually read, which is fewer than nPageItems on a short last page.
				nResultSize = i;
				result = datas;
			}
			return true;
		} else {
			// 清除数据
			nResultSize = 0;
			result = new ArrayList<>();
			return false;
		}
	}

	// 往前一页
	public boolean prePage() {
		return getPage(nCurrentPage - 1);
	}

	// 往后一页
	public boolean nextPage() {
		return getPage(nCurrentPage + 1);
	}

	// 首页
	public boolean firstPage() {
		return getPage(0);
	}

	// 尾页
	public boolean lastPage() {
		// With 45 results and 20 per page, the remainder is 5 and 45/20 = 2, so page 2 holds rows
		// 40-44. With 40 results the remainder is 0, so the last page drops to 1.
		int nLastPageM = nTotalSize % nPageItems;
		int nLastPage = nTotalSize / nPageItems;
		if (nLastPageM == 0) {
			nLastPage -= 1;
		}
		return getPage(nLastPage);
	}
}
