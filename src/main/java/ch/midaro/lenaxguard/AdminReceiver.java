package ch.midaro.lenaxguard;

import android.app.admin.DeviceAdminReceiver;

// PLACEHOLDER (issue 5)
public class AdminReceiver extends DeviceAdminReceiver {
}
