/*
 * Builds a heat map cache job and submits it to a distributed analysis REST service. The setters
 * store the source dataset, query bounds, scale level, cache name and version, and they ignore
 * null or non-positive arguments so the defaults remain. execute runs on a new background thread.
 * It logs in if needed, builds a JSON body with input, output and drawing sections from those
 * fields, and posts it to the buildCache endpoint. Unless getMapAddr returns true for a succeeded
 * response, every registered listener receives onPostExecute(false, null).
 */
package com.torrerio.distributeanalystservices;

import android.util.Log;

import com.torrerio.data.Rectangle2D;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HeatMapOnline extends DistributeAnalyst {

	private final String TAG = "HeatMapOnline";
	// 基本配置参数
	private int mLevel = 5;
	private String mCacheName = "hotMap";
	/**
	 * Sent as the "serverAdresses" array. The constructor seeds one default entry, so
	 * addServerAddr appends to it rather than replacing it.
	 */
	private JSONArray mServerAddrs = new JSONArray();
	private String mServerType = "MongoDB";
	private String mDatabase = "smtiles";
	private String mVersion = "v1";
	private String mImageType = "heatmap";
	
	/*以下是分析的其他参数*/
	private String mDatasetName = "";
	/**
	 * Must be set through setBounds before execute, because the drawing section reads its four
	 * edges directly.
	 */
	private Rectangle2D mQueryBounds = null;
	
	public HeatMapOnline(){
		mServerAddrs.put("localhost:27017");
	}
	
	/**
	 * 设置原始点数据数据集名称。
	 * @param pointDataSetName 数据集名称。 
	 */
	public void setDatasetSource(String pointDataSetName) {
		if(pointDataSetName != null)
			mDatasetName = pointDataSetName;
	}

	/**
	 * 设置分析的范围。
	 * @param queryBounds 查询的范围。
	 */
	public void setBounds(Rectangle2D queryBounds) {
		// A null argument leaves any previously set bounds in place.
		if(queryBounds == null)
			return;
		mQueryBounds = queryBounds;
	}
	
	/**
	 * 设置热度图的缩放级别，只接受大于0的值。
	 * @param level 缩放级别。
	 */
	public void setScaleLevel(int level){
		// Zero or negative levels are ignored, so the previous level, 5 by default, stays.
		if(level > 0)
			mLevel = level;
	}
	
	/**
	 * 设置热度图的名称。
	 * @param cacheName 热度图名称。
	 */
	public void setCacheName(String cacheName){
		if(cacheName != null)
			mCacheName = cacheName;
	}

	/**
	 * 设置OnLineServer的地址，如果输出类型是数据库的话要设置数据库的地址，数据是MongoDB的话要用“IP：PORT”的格式。
	 * @param serverAddr 地址名。
	 */
	private void addServerAddr(String serverAddr){
		if(serverAddr != null)
			mServerAddrs.put(serverAddr);
	}
	
	/**
	 * 设置版本。
	 * @param version 版本名称。
	 */
	public void setVersion(String version){
		if(version != null)
			mVersion = version;
	}
	
	@Override
	public void execute(){
		// The HTTP call blocks, so the whole job runs off the calling thread and execute returns
		// at once. Results arrive only through listener callbacks.
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				// login stage 
				if(!mBLogin)  // 如果尚未登录，先登录
				{
					// A failed login tells each listener about the failure and ends the thread
					// without sending the job.
					if(!login())
					{
						if(m_onlineChartListeners != null)
						{
							Vector<DistributeAnalystListener> vtListeners = m_onlineChartListeners;
							int nCount = vtListeners.size();
							for (int i = 0; i < nCount; i++) {
								vtListeners.elementAt(i).onPostExecute(false, null);
							}
						}
						Log.e(TAG, "login failed!!!");
						return;
					}
				}
				Log.i(TAG, "login successful!!!");
				String path = "http://" + mIp + ":" + mPort + "/iserver/services/distributedanalyst/rest/v1/jobs/mapping/buildCache.json";
				
				try {
					JSONObject jsObject = new JSONObject();
					JSONObject input = new JSONObject();
					
					{
						input.put("datasetName", mDatasetName);
						jsObject.put("input", input);
					}
					
					JSONObject output = new JSONObject();
					
					{
						output.put("cacheName", mCacheName);
						output.put("cacheType", mServerType);
						output.put("serverAdresses", mServerAddrs);
						output.put("database", mDatabase);
						output.put("version", mVersion);

						jsObject.put("output", output);
					}
					
					JSONObject drawingOptions = new JSONObject();
					{
						drawingOptions.put("imageType", mImageType);
						// Edges are joined in left, bottom, right, top order, separated by commas.
						String bounds = String.valueOf(mQueryBounds.getLeft()) + "," + String.valueOf(mQueryBounds.getBottom())
										+ "," + String.valueOf(mQueryBounds.getRight()) + "," + String.valueOf(mQueryBounds.getTop());
						drawingOptions.put("bounds", bounds);
						// The level is sent as a string, so the default 5 becomes "5".
						drawingOptions.put("level", String.valueOf(mLevel));
						jsObject.put("drawing", drawingOptions);
					}
					
					String data =jsObject.toString();
					HttpPost request = new HttpPost(path);
					StringEntity se = new StringEntity(data, "UTF-8");
					se.setContentType("application/json;charset=UTF-8");
					request.setEntity(se);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response =httpClient.execute(request); 
					// A non-200 status, an empty body, a false "succeed" flag or any exception
					// falls through to the failure notification at the end.
					if(null != response && response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						HttpEntity resEntity = response.getEntity();
						if(resEntity != null) {
							String str=EntityUtils.toString(resEntity, "UTF-8");
							jsObject = new JSONObject(str);
							boolean bExecute = jsObject.getBoolean("succeed");
							if(!bExecute){
								Log.e("hotOnline_excute", "failed!!!");
							}else{
								// The thread returns early only when getMapAddr returns true.
								// Otherwise the listeners below are told the job failed.
								if(getMapAddr(jsObject))
									return;
							}
						}
					}
				} catch (Exception e) {
					Log.e("login", e.toString());
				}
				// Reached on every path that did not return early, including HTTP errors,
				// unsuccessful jobs and caught exceptions.
				if(m_onlineChartListeners != null)
				{
					Vector<DistributeAnalystListener> vtListeners = m_onlineChartListeners;
					int nCount = vtListeners.size();
					for (int i = 0; i < nCount; i++) {
						vtListeners.elementAt(i).onPostExecute(false, null);
					}
				}
			}
		});
		thread.start();
	}
}
