/*
 * Runs one full upgrade against a server named by system properties, under Robolectric. The check
 * callback starts the download when it succeeds. The main looper is then pumped until the manager
 * reports that the flow has finished. Finally the test prints the installer intent, if one was
 * started.
 */
package upgrade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 示例: 宿主应用一方的调用(Robolectric下), 不在普通测试中运行, 用法见README */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
	@Test
	public void upgrade() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final UpgradeManager manager = new UpgradeManager(app, System.getProperty("upgrade.url"));
		// Each message's arg1 is printed as a download percentage.
		manager.setOnDownloadResultListener(msg -> System.out.println("progress: " + msg.arg1 + "%"));
		manager.upgradeChecking(new UpgradeManager.CheckCallBack() {
			public boolean OnSuccess() {
				System.out.println("OnSuccess");
				manager.upgradeTread();
				return true;
			}

			public boolean OnFailure() {
				System.out.println("OnFailure");
				return true;
			}
		}, "device", "platform", System.getProperty("upgrade.channelCode"), System.getProperty("upgrade.appKey"),
				System.getProperty("upgrade.mac"));
		// 6000 rounds of at least 10 ms give the flow about a minute. The main looper is idled by
		// hand so that messages posted to it get handled.
		for (int i = 0; i < 6000 && !manager.isCheckFinish(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// This gives null when no activity was started, for example when the check or the download
		// failed.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent != null) {
			System.out.println("installer: " + intent.getAction() + " " + intent.getData().getPath() + " " + intent.getType());
		}
	}
}
