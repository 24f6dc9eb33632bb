package com.torrerio.distributeanalystservices;

/**
 * 分布式分析任务的监听器。
 */
public interface DistributeAnalystListener {

	/**
	 * 分析任务结束时调用。
	 * @param bSucceed 任务是否成功。
	 * @param address 成功时为任务结果的地址，失败时为 null。
	 */
	void onPostExecute(boolean bSucceed, String address);
}
