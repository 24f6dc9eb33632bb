/*
 * Runs a heat map job against a local stub server and records each listener callback as "success
 * address" text in a queue, so a test can wait for the asynchronous result. The cases cover a
 * built cache that reports its job address, a refused login, and a job with no bounds.
 */
package com.torrerio.distributeanalystservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrerio.data.Rectangle2D;
import com.torrerio.stubs.ServerStub;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeatMapOnlineTest {

	private ServerStub mServer;
	private HeatMapOnline mHeatMap;
	/**
	 * A blocking queue lets the test thread wait for a callback that can arrive from another
	 * thread.
	 */
	private final BlockingQueue<String> mResults = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		mServer = new ServerStub(ServerStub.load(), 0);
		mHeatMap = new HeatMapOnline();
		mHeatMap.setIp("localhost");
		mHeatMap.setPort(mServer.getPort());
		mHeatMap.setUser("admin", "iserver123");
		mHeatMap.setDatasetSource("Capitals");
		mHeatMap.addDistributeAnalystListener(new DistributeAnalystListener() {
			@Override
			public void onPostExecute(boolean bSucceed, String address) {
				mResults.add(bSucceed + " " + address);
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private String result() throws InterruptedException {
		// Gives null if nothing arrived within 60 seconds, which then fails the caller's
		// assertEquals.
		String result = mResults.poll(60, TimeUnit.SECONDS);
		// 每次执行只通知一次
		assertNull(mResults.poll(500, TimeUnit.MILLISECONDS));
		return result;
	}

	@Test
	public void buildsCacheAndGivesItsAddress() throws Exception {
		mHeatMap.setBounds(new Rectangle2D(-180, -90, 180, 90));
		mHeatMap.setScaleLevel(8);
		mHeatMap.execute();
		// The expected address must carry the stub's actual port.
		assertEquals("true http://localhost:" + mServer.getPort()
				+ "/iserver/services/distributedanalyst/rest/v1/jobs/mapping/buildCache/1", result());
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		mHeatMap.setUser("admin", "guess");
		mHeatMap.setBounds(new Rectangle2D(-180, -90, 180, 90));
		mHeatMap.execute();
		// Failure reaches listeners as false with a null address, as the listener contract says.
		assertEquals("false null", result());
	}

	@Test
	public void missingBoundsFails() throws Exception {
		// Without setBounds the job must still report, as a failure.
		mHeatMap.execute();
		assertEquals("false null", result());
	}
}
