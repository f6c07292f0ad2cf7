/*
 * Tests UpgradeManager against a local UpgradeServer on a free loopback port. serve() writes a 300
 * KB pseudo-random package and publishes it under each given release. check() turns the callback
 * into a returned string, and runUntilFinish() pumps the main looper until isCheckFinish() is
 * true. Results are read from three things: the activity Robolectric records as started, the APK
 * under filesDir/ifap, and the number of retry log lines. The server is stopped after every test.
 */
package upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
	private static final String RETRY_LOG = "剩余重试次数";

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final File mApkFile = new File(mApp.getFilesDir(), "ifap/ifa.apk");
	private File mPackage;
	private byte[] mPackageBytes = new byte[300 * UpgradeManager.BUFFER_SIZE_1K];
	private HttpServer mServer;

	/** 启动升级服务器替身, 每个版本为 "channelCode,versionCode[,hardwareCode...]", 都发布同一个安装包 */
	private UpgradeManager serve(String... releases) throws IOException {
		// Seeding Random with 1 gives the same package bytes on every run.
		new Random(1).nextBytes(mPackageBytes);
		mPackage = mFolder.newFile("package.apk");
		Files.write(mPackage.toPath(), mPackageBytes);
		for (int i = 0; i < releases.length; i++) {
			String[] parts = releases[i].split(",", 3);
			// split with limit 3 keeps any hardware codes together. So "new,2" becomes
			// "key,new,2,<path>" and "channel,2,AA" becomes "key,channel,2,<path>,AA". The appKey
			// "key" matches the one that check() sends.
			releases[i] = "key," + parts[0] + "," + parts[1] + "," + mPackage + (parts.length > 2 ? "," + parts[2] : "");
		}
		// Port 0 lets the system choose a free port, which manager() reads back.
		mServer = UpgradeServer.start(0, releases);
		return manager();
	}

	private UpgradeManager manager() {
		return new UpgradeManager(mApp, "http://localhost:" + mServer.getAddress().getPort());
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	private static String check(UpgradeManager manager, String channelCode, String mac) throws InterruptedException {
		// Results go into a blocking queue. poll waits up to 10 seconds and gives null if no
		// callback came, which then fails the caller's assertEquals.
		final BlockingQueue<String> results = new LinkedBlockingQueue<>();
		manager.upgradeChecking(new UpgradeManager.CheckCallBack() {
			public boolean OnSuccess() {
				return results.add("OnSuccess");
			}

			public boolean OnFailure() {
				return results.add("OnFailure");
			}
		}, "device", "platform", channelCode, "key", mac);
		return results.poll(10, TimeUnit.SECONDS);
	}

	/** 像Android一样运行主线程的消息循环, 直到升级流程结束 */
	private static void runUntilFinish(UpgradeManager manager) throws InterruptedException {
		// The loop allows about 20 seconds. The assertion after it fails the test if the flow has
		// not finished by then.
		for (int i = 0; i < 2000 && !manager.isCheckFinish(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(manager.isCheckFinish());
	}

	private Intent startedInstaller() {
		return shadowOf(mApp).getNextStartedActivity();
	}

	private static long retries() {
		// Only log lines under the "UpgradeManager" tag that begin with the retry text are
		// counted, so each logged retry adds one.
		return ShadowLog.getLogsForTag("UpgradeManager").stream().filter(log -> log.msg.startsWith(RETRY_LOG)).count();
	}

	@Test
	public void checkSucceedsOnlyForNewerVersion() throws Exception {
		// Channel "new" offers versionCode 2 and channel "same" offers 1. Only the first is
		// expected to succeed.
		UpgradeManager manager = serve("new,2", "same,1");
		assertEquals("OnSuccess", check(manager, "new", "mac"));
		assertEquals("OnFailure", check(manager(), "same", "mac"));
	}

	@Test
	public void targetedReleaseGoesOnlyToItsDevice() throws Exception {
		// MAC AA should reach the release targeted at it, versionCode 2. MAC BB matches no
		// targeted release and is left with the untargeted versionCode 1.
		UpgradeManager manager = serve("channel,2,AA", "channel,1");
		assertEquals("OnSuccess", check(manager, "channel", "AA"));
		assertEquals("OnFailure", check(manager, "channel", "BB"));
	}

	@Test
	public void checkFailsWhenServerCannotAnswer() throws Exception {
		// An empty base URL gives no reachable server, so the check must fail.
		assertEquals("OnFailure", check(new UpgradeManager(mApp, ""), "channel", "mac"));
		int closedPort;
		// The port is bound and released at once, so nothing listens on it afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("OnFailure", check(new UpgradeManager(mApp, "http://localhost:" + closedPort), "channel", "mac"));
	}

	@Test
	public void downloadOpensInstallerOnCheckedPackage() throws Exception {
		UpgradeManager manager = serve("channel,2");
		// Calling upgradeTread() before any successful check must not download anything.
		manager.upgradeTread();
		assertFalse(mApkFile.exists());
		assertEquals("OnSuccess", check(manager, "channel", "mac"));
		manager.upgradeTread();
		runUntilFinish(manager);
		Intent intent = startedInstaller();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(mApkFile), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The saved APK must match the served package byte for byte.
		assertArrayEquals(mPackageBytes, Files.readAllBytes(mApkFile.toPath()));

		// "/packages/" is more specific than the server's "/" context, so downloads are now
		// answered here. A length of 0 sends the body chunked, with no Content-Length. The check
		// still takes its address and MD5 from the server's /api/apps answer.
		mServer.createContext("/packages/", exchange -> { // 不给出长度, 分块传输安装包
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(mPackageBytes);
			}
		});
		manager = manager();
		check(manager, "channel", "mac");
		manager.upgradeTread();
		runUntilFinish(manager);
		assertEquals(Uri.fromFile(mApkFile), startedInstaller().getData());
	}

	@Test
	public void downloadReportsProgressToListener() throws Exception {
		UpgradeManager manager = serve("channel,2");
		final BlockingQueue<int[]> progress = new LinkedBlockingQueue<>();
		// Both what and arg1 are recorded for every message, to be checked once the flow ends.
		manager.setOnDownloadResultListener(msg -> progress.add(new int[] { msg.what, msg.arg1 }));
		check(manager, "channel", "mac");
		manager.upgradeTread();
		runUntilFinish(manager);
		assertFalse(progress.isEmpty());
		for (int[] message : progress) {
			assertEquals(UpgradeManager.MSG_UPDATE_DWNLD_PROGRESS, message[0]);
			// Every message must be a progress update whose percentage lies within 1 to 100.
			assertTrue(message[1] >= 1 && message[1] <= 100);
		}
	}

	@Test
	public void stopDownloadLeavesNoFileAndNoInstaller() throws Exception {
		UpgradeManager manager = serve("channel,2");
		check(manager, "channel", "mac");
		manager.upgradeTread();
		// The download is stopped right after it starts. The flow must still finish, with no file
		// and no installer.
		manager.stopDownload();
		runUntilFinish(manager);
		assertNull(startedInstaller());
		assertFalse(mApkFile.exists());
	}

	@Test
	public void unInitEndsFlowAndDropsQueuedMessages() throws Exception {
		UpgradeManager manager = serve("channel,2");
		check(manager, "channel", "mac");
		// Once the package is gone, the server answers the download with 404.
		mPackage.delete(); // 下载失败, 处理该消息时会重试
		manager.upgradeTread();
		// Waits up to about 10 seconds until the main looper has a message queued, without
		// handling it.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		assertFalse(manager.isCheckFinish());
		manager.unInit();
		// The queued failure message must have been dropped by unInit(), so idling logs no retry.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isCheckFinish());
		assertEquals(0, retries());
	}

	@Test
	public void failedDownloadEndsFlowWithoutInstaller() throws Exception {
		UpgradeManager manager = serve("channel,2");
		check(manager, "channel", "mac");
		// The check already gave the MD5 of the old bytes, so the downloaded file will not match
		// it.
		Files.write(mPackage.toPath(), new byte[] { 1, 2, 3 }); // 与检查时给出的MD5不符
		manager.upgradeTread();
		runUntilFinish(manager);
		assertFalse(mApkFile.exists());
		// An MD5 mismatch ends the flow without any retry.
		assertEquals(0, retries());

		manager = manager();
		check(manager, "channel", "mac");
		mPackage.delete(); // 一直下载失败
		manager.upgradeTread();
		runUntilFinish(manager);
		// A download that keeps failing is retried ten times, and then the flow ends without an
		// installer.
		assertEquals(10, retries());
		assertNull(startedInstaller());
	}
}
