package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static com.solrotor.tni.ui.activity.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.hp.eos.android.conf.CAPManager;
import com.solrotor.tni.ui.activity.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The device services, reached from a script of the started container.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    private static final String APP = "Bootstrap";

    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    @Test
    public void deviceInfoAndPasteboard() throws Exception {
        assertEquals(0, run(APP, "device = registry.getService('device')\n"
                + "osName = device['os.name']\n"
                + "bundle = device.bundleidentifier\n"
                + "device:setPasteboardText('copied')"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(waitFor(() -> clipboard.hasPrimaryClip()));
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0, run(APP, "pasted = device:getPasteboardText()"));
        assertEquals("copied", global(APP, "pasted"));
        assertEquals("ANDROID", global(APP, "osName"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), global(APP, "bundle"));
    }

    @Test
    public void localeReadsTheAppsAndLibrariesFilesAndAMissingFileIsNil() throws Exception {
        assertEquals(0, run(APP, "local locale = registry.getService('locale')\n"
                + "greeting, farewell, shared = locale.greeting, locale.farewell, locale.shared\n"
                + "missing = registry.getService('file'):load('no-such.txt') == nil"));
        assertEquals("Hello", global(APP, "greeting"));
        // the app's own entry wins over the framework library's
        assertEquals("Bye", global(APP, "farewell"));
        assertEquals("From the framework", global(APP, "shared"));
        assertEquals(true, global(APP, "missing"));
    }

    @Test
    public void emailCallsSmsAndUrlsLeaveAsIntentsAndTheScreenTurns() throws Exception {
        org.robolectric.shadows.ShadowActivity activity = shadowOf(CAPManager.getCurrentActivity());
        assertEquals(0, run(APP, "registry.getService('email'):send{recipients = {'a@example.com'}, "
                + "subject = 'Hi', body = 'text', attachments = {{data = '/sdcard/a.txt'}}}\n"
                + "helper:phonecall('123')\n"
                + "helper:phonesms{message = 'sms', numbers = '456'}\n"
                + "helper:navigateURL('http://127.0.0.1/x')"));
        // the activity hands the started intents back last first
        assertEquals("http://127.0.0.1/x", activity.getNextStartedActivity().getDataString());
        Intent sms = activity.getNextStartedActivity();
        assertEquals("smsto:456", sms.getDataString());
        assertEquals("sms", sms.getStringExtra("sms_body"));
        Intent dial = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        Intent email = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("a@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("file:///sdcard/a.txt",
                email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());

        assertEquals(0, run(APP, "helper:setScreenAutoRotation(1)"));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                CAPManager.getCurrentActivity().getRequestedOrientation());
        assertEquals(0, run(APP, "helper:setScreenAutoRotation(0)"));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                CAPManager.getCurrentActivity().getRequestedOrientation());
    }

    @Test
    public void takePhotoHandsTheCapturedPictureToLua() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.app.Activity main = CAPManager.getCurrentActivity();
        assertEquals(0, run(APP, "helper:takePhoto{allowsCrop = false, camera = true, "
                + "onsuccess = function(img) photo = img end, oncancel = function() cancelled = true end}"));
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(main).getNextStartedActivityForResult();

        // the container's own camera takes the picture and writes it where the request says
        com.hp.eos.android.activity.CameraActivity camera = org.robolectric.Robolectric
                .buildActivity(com.hp.eos.android.activity.CameraActivity.class, started.intent).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) camera.findViewById(android.R.id.content);
        android.view.ViewGroup frame = (android.view.ViewGroup) root.getChildAt(0);
        camera.surfaceCreated(((android.view.SurfaceView) frame.getChildAt(0)).getHolder());
        frame.getChildAt(1).performClick();
        assertTrue(waitFor(camera::isFinishing));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(camera).getResultCode());

        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(waitFor(() -> global(APP, "photo") != null));
    }

    @Test
    public void screenShowsATreeOnTheSecondDisplayAndHidesIt() throws Exception {
        org.robolectric.shadows.ShadowDisplayManager.addDisplay("w400dp-h300dp");
        assertEquals(0, run(APP, "screen = registry.getService('screen')\n"
                + "screen:show{qName = 'label', text = 'On the wall', width = 200, height = 40}"));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof android.app.Presentation);
        assertTrue(shown.isShowing());
        assertTrue(AppStart.find(shown.getWindow().getDecorView(), "On the wall") != null);

        assertEquals(0, run(APP, "screen:hide()"));
        assertTrue(!shown.isShowing());
    }

    @Test
    public void takePhotoOffersCameraGalleryOrCancel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.app.Activity main = CAPManager.getCurrentActivity();
        String takePhoto = "helper:takePhoto{allowsCrop = false, "
                + "onsuccess = function(img) picked = img.path end, oncancel = function() cancelled = true end}";

        assertEquals(0, run(APP, takePhoto));
        assertTrue(waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "cancelled"))));

        assertEquals(0, run(APP, takePhoto));
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        java.io.File photo = new java.io.File(AppStart.globalSandbox().getAppFolder(APP), "images/logo.png");
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));
        assertTrue(waitFor(() -> photo.getAbsolutePath().equals(global(APP, "picked"))));
    }

    /** A provider answering every query with the rows of its subclass. */
    public abstract static class RowsProvider extends android.content.ContentProvider {
        protected abstract Object[][] rows();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            for (Object[] row : rows()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    /** The phone rows of the address book: name, number, contact id. */
    public static class PhonesProvider extends RowsProvider {
        @Override
        protected Object[][] rows() {
            return new Object[][] { { "Zoe", "111", 1 }, { "Adam", "222", 2 }, { "Zoe", "333", 1 }, { "Nobody", "", 3 } };
        }
    }

    /** The media store's images, newest first: id, name, path, size, height, width, added, modified. */
    public static class ImagesProvider extends RowsProvider {
        @Override
        protected Object[][] rows() {
            return new Object[][] { { 1, "s.png", "/sdcard/Pictures/Screenshots/s.png", 10, 4, 3, 3, 3 },
                    { 2, "b.jpg", "/sdcard/DCIM/Camera/b.jpg", 20, 4, 3, 2, 2 },
                    { 3, "a.jpg", "/sdcard/DCIM/camera/a.jpg", 30, 4, 3, 1, 1 } };
        }
    }

    @Test
    public void photoAlbumsGroupTheMediaStoreByFolder() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(ImagesProvider.class, android.provider.MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(0, run(APP, "registry.getService('photo'):load(function(albums)\n"
                + "  names = {}\n"
                + "  for i, a in ipairs(albums) do names[#names + 1] = a.name .. ' ' .. a.size .. ' ' .. a.photos[1].path end\n"
                + "end)"));
        assertTrue(waitFor(() -> global(APP, "names") != null));
        // sorted by folder name whatever its case, grouped by the exact name, newest first within
        assertEquals(java.util.Arrays.asList("Camera 1 /sdcard/DCIM/Camera/b.jpg", "camera 1 /sdcard/DCIM/camera/a.jpg",
                "Screenshots 1 /sdcard/Pictures/Screenshots/s.png"), global(APP, "names"));
    }

    @Test
    public void contactsLoadAfterThePermissionAndWatchChanges() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhonesProvider.class, android.provider.ContactsContract.AUTHORITY);
        android.app.Activity main = CAPManager.getCurrentActivity();
        String[] permission = { android.Manifest.permission.READ_CONTACTS };
        String load = "registry.getService('contacts'):load(function(svc, ok)\n"
                + "  loaded = ok; names = {}\n"
                + "  for i, c in ipairs(svc:getAll()) do names[#names + 1] = c.fullName .. ' ' .. #c.phones end\n"
                + "end)";

        // denied: the script hears nothing
        assertEquals(0, run(APP, load));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(permission[0], asked.requestedPermissions[0]);
        main.onRequestPermissionsResult(asked.requestCode, permission, new int[] { -1 });
        assertEquals(null, global(APP, "loaded"));

        // granted: the rows come merged by name, sorted, without the ones with no number
        assertEquals(0, run(APP, load));
        asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(asked.requestCode, permission, new int[] { 0 });
        assertEquals(true, global(APP, "loaded"));
        assertEquals(java.util.Arrays.asList("Adam 1", "Zoe 2"), global(APP, "names"));

        assertEquals(0, run(APP, "registry.getService('contacts'):addChangeWatcher(function() changed = true end)"));
        main.getContentResolver().notifyChange(android.provider.ContactsContract.Contacts.CONTENT_URI, null);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "changed"))));
    }

    @Test
    public void fingerprintAuthAnswersTheScript() throws Exception {
        android.hardware.fingerprint.FingerprintManager fingerprints = RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        assertEquals(0, run(APP, "device = registry.getService('device')\n"
                + "supported, status = device:hasAuth()"));
        assertEquals(false, global(APP, "supported"));
        assertEquals((double) com.pelroria.finger.FingerprintIdentify.Auth_TouchIDNotAvailable,
                ((Number) global(APP, "status")).doubleValue(), 0);

        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        assertEquals(0, run(APP, "shown = device:auth('Touch the sensor', function(ok, err) authed = ok end)"));
        assertEquals(true, global(APP, "shown"));
        assertTrue(waitFor(() -> CAPManager.getCurrentActivity().getFragmentManager()
                .findFragmentByTag("fingerFragment") != null));
        sensor.authenticationSucceeds();
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "authed"))));
    }

    @Test
    public void aShakeOfTheDeviceReachesLuaOnceTheSensorPermissionIsGranted() throws Exception {
        android.app.Activity main = CAPManager.getCurrentActivity();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) main
                .getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor
                .newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        assertEquals(0, run(APP, "sandbox.globalSandbox.dispatcher:bind('Shake', function(data) shaken = true end)"));

        // the start asked for the sensor permission; the answer starts the listener
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.BODY_SENSORS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });

        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                .newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
        Thread.sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                .newBuilder(accelerometer, new float[] { 40, 40, 40 }).build());
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "shaken"))));
    }

    @Test
    public void localNotificationFiresAndIsSetAgainAfterBoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        long due = System.currentTimeMillis() / 1000 + 3600;

        assertEquals(0, run(APP, "registry.getService('localnotification'):add{title = 'Tea', "
                + "action = 'Drink it', body = 'cup', datetime = '" + due + "'}"));
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(due * 1000, alarm.getTriggerAtMs());

        // After a reboot the stored row is scheduled again.
        alarms.getScheduledAlarms().clear();
        new AlarmReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        assertEquals(due * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // When it fires, the receiver posts the notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlarmReceiver().onReceive(context, fired);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).size() == 1));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Tea", shadowOf(notification).getContentTitle());
        assertEquals("Drink it", shadowOf(notification).getContentText());

        // A click on it hands the body to the app's scripts.
        assertEquals(0, run(APP, "sandbox.globalSandbox.dispatcher:bind('PushNotification', "
                + "function(data) pushed = data end)"));
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        new AlarmReceiver().onReceive(CAPManager.getCurrentActivity(), click);
        assertTrue(waitFor(() -> "cup".equals(global(APP, "pushed"))));
        assertEquals("cup", AppStart.globalSandbox().get("notification_data"));
    }
}
