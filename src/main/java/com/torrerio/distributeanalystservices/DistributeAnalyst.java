/*
 * Shared base for distributed analysis jobs: holds the server address, credentials and listeners,
 * logs in over HTTP, and turns a server reply into listener callbacks. Subclasses implement
 * execute and can call login first, then getMapAddr with the job reply; the login result is kept
 * in mBLogin. The address defaults to localhost on port 8090.
 */
package com.torrerio.distributeanalystservices;

import android.util.Log;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 分布式分析服务的基类：登录分析服务器，提交分析任务，把结果告诉监听器。
 */
public abstract class DistributeAnalyst {

	protected boolean mBLogin = false;
	protected String mIp = "localhost";
	protected int mPort = 8090;
	/**
	 * Vector's methods are synchronized, so listeners can be added from one thread while another
	 * reads them.
	 */
	protected Vector<DistributeAnalystListener> m_onlineChartListeners = new Vector<DistributeAnalystListener>();
	private String mUserName = "";
	private String mPassword = "";

	/**
	 * 异步执行分析任务，结果通过监听器返回。
	 */
	public abstract void execute();

	/**
	 * 设置分析服务器的 IP 地址。
	 * @param ip IP 地址或主机名。
	 */
	public void setIp(String ip) {
		mIp = ip;
	}

	/**
	 * 设置分析服务器的端口。
	 * @param port 端口号。
	 */
	public void setPort(int port) {
		mPort = port;
	}

	/**
	 * 设置登录的用户名和密码。
	 * @param userName 用户名。
	 * @param password 密码。
	 */
	public void setUser(String userName, String password) {
		mUserName = userName;
		mPassword = password;
	}

	/**
	 * 添加监听器。
	 * @param listener 监听器。
	 */
	public void addDistributeAnalystListener(DistributeAnalystListener listener) {
		m_onlineChartListeners.add(listener);
	}

	/**
	 * 登录分析服务器，成功时设置 mBLogin。
	 * @return 是否登录成功。
	 */
	protected boolean login() {
		// Built from the current ip and port, so setIp and setPort must come before login.
		String path = "http://" + mIp + ":" + mPort + "/iserver/services/security/login.json";
		try {
			JSONObject user = new JSONObject();
			user.put("username", mUserName);
			user.put("password", mPassword);
			HttpPost request = new HttpPost(path);
			StringEntity se = new StringEntity(user.toString(), "UTF-8");
			se.setContentType("application/json;charset=UTF-8");
			request.setEntity(se);
			HttpResponse response = new DefaultHttpClient().execute(request);
			// The body is read to the end and thrown away so the connection is released; only the
			// status code matters.
			EntityUtils.consume(response.getEntity());
			// Only status 200 counts as logged in; any other status, or any exception below,
			// leaves mBLogin false.
			mBLogin = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.e("login", e.toString());
			mBLogin = false;
		}
		return mBLogin;
	}

	/**
	 * 从服务器的应答中取出任务结果的地址（newResourceLocation），交给每个监听器。
	 * @param result 服务器的应答。
	 * @return 应答中有地址时返回 true。
	 */
	protected boolean getMapAddr(JSONObject result) {
		// A missing key gives null through the explicit fallback; otherwise each listener is told
		// of success with the address, in the order they were added.
		String address = result.optString("newResourceLocation", null);
		if (address == null) {
			return false;
		}
		for (int i = 0; i < m_onlineChartListeners.size(); i++) {
			m_onlineChartListeners.elementAt(i).onPostExecute(true, address);
		}
		return true;
	}
}
