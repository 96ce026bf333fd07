package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Static forms of two platform calls.
 */
public final class u5104 {
	private u5104() {
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}

	public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags) throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}
}
