/*
 * Exercises the device-facing services through scripts run in the started container under
 * Robolectric. Robolectric's shadows take the place of the clipboard, sensors, camera, displays,
 * alarms, fingerprint hardware and content providers. Each test runs a script and then drives the
 * Android side by hand: it answers permission requests, clicks dialog items, feeds sensor events,
 * returns activity results or calls receivers. It then waits with waitFor until the script's
 * callbacks have set the globals it checks. Two small ContentProvider subclasses serve fixed rows
 * for the address book and the media store, and each test that needs them registers them under the
 * framework's own authority.
 */
package com.hp.eos.android.service;

import static com.solrotor.tni.ui.activity.AppStart.global;
import static com.solrotor.tni.ui.activity.AppStart.run;
import static com.solrotor.tni.ui.activity.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Presentation;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.hp.eos.android.activity.CameraActivity;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.event.ShakeListener;
import com.pelroria.finger.FingerprintIdentify;
import com.solrotor.tni.ui.activity.AppStart;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device services, reached from a script of the started container.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    /**
     * All scripts run in this app, and global reads their variables from it.
     */
    private static final String APP = "Bootstrap";

    /**
     * Every test starts from a container started anew, so the permissions, intents and dialogs
     * recorded by one test are not read by the next.
     */
    @Before
    public void start() throws Exception {
        AppStart.start();
    }

    @Test
    public void deviceInfoAndPasteboard() throws Exception {
        // One script reads two device properties and writes the clipboard. The key holding a dot
        // must be read with bracket indexing.
        assertEquals(0, run(APP, "device = registry.getService('device')\n"
                + "osName = device['os.name']\n"
                + "bundle = device.bundleidentifier\n"
                + "device:setPasteboardText('copied')"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // The test waits for the clip to appear before reading it, because the write may land only
        // after the script's call has returned.
        assertTrue(waitFor(() -> clipboard.hasPrimaryClip()));
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A second script reads the clipboard back, so the text makes a full round trip through
        // the system clipboard and not through a script variable.
        assertEquals(0, run(APP, "pasted = device:getPasteboardText()"));
        assertEquals("copied", global(APP, "pasted"));
        assertEquals("ANDROID", global(APP, "osName"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), global(APP, "bundle"));
    }

    @Test
    public void localeReadsTheAppsAndLibrariesFilesAndAMissingFileIsNil() throws Exception {
        // The locale service gives its string entries as fields. The file service's load answers
        // nil for a file that does not exist instead of failing the script.
        assertEquals(0, run(APP, "local locale = registry.getService('locale')\n"
                + "greeting, farewell, shared = locale.greeting, locale.farewell, locale.shared\n"
                + "missing = registry.getService('file'):load('no-such.txt') == nil"));
        assertEquals("Hello", global(APP, "greeting"));
        // the app's own entry wins over the framework library's
        assertEquals("Bye", global(APP, "farewell"));
        // An entry defined only by the framework library still shows through the app's locale.
        assertEquals("From the framework", global(APP, "shared"));
        assertEquals(true, global(APP, "missing"));
    }

    @Test
    public void emailCallsSmsAndUrlsLeaveAsIntentsAndTheScreenTurns() throws Exception {
        // The shadow of the current activity records every intent that the activity started.
        ShadowActivity activity = shadowOf(CAPManager.getCurrentActivity());
        // One script sends mail with an attachment, dials a number, sends a text and opens a URL.
        // Each of these becomes one started intent on the current activity.
        assertEquals(0, run(APP, "registry.getService('email'):send{recipients = {'a@example.com'}, "
                + "subject = 'Hi', body = 'text', attachments = {{data = '/sdcard/a.txt'}}}\n"
                + "helper:phonecall('123')\n"
                + "helper:phonesms{message = 'sms', numbers = '456'}\n"
                + "helper:navigateURL('http://127.0.0.1/x')"));
        // the activity hands the started intents back last first
        assertEquals("http://127.0.0.1/x", activity.getNextStartedActivity().getDataString());
        // The message text travels in the sms_body extra, and the smsto: data URI carries the
        // number.
        Intent sms = activity.getNextStartedActivity();
        assertEquals("smsto:456", sms.getDataString());
        assertEquals("sms", sms.getStringExtra("sms_body"));
        // phonecall opens the dialer with ACTION_DIAL instead of placing the call, so the user
        // still has to press call.
        Intent dial = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:123", dial.getDataString());

        // The mail intent started on the activity is a wrapper. The send intent itself is carried
        // in its EXTRA_INTENT extra.
        Intent email = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals("a@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // A plain file path given as an attachment becomes a file: URI in the EXTRA_STREAM list.
        assertEquals("file:///sdcard/a.txt",
                email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());

        // 1 lets the sensor turn the screen, and 0 locks the screen to portrait.
        assertEquals(0, run(APP, "helper:setScreenAutoRotation(1)"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR,
                CAPManager.getCurrentActivity().getRequestedOrientation());
        assertEquals(0, run(APP, "helper:setScreenAutoRotation(0)"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                CAPManager.getCurrentActivity().getRequestedOrientation());
    }

    @Test
    public void takePhotoHandsTheCapturedPictureToLua() throws Exception {
        // With camera = true and the camera permission granted, takePhoto starts the camera
        // activity for a result directly, without offering a choice first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = CAPManager.getCurrentActivity();
        assertEquals(0, run(APP, "helper:takePhoto{allowsCrop = false, camera = true, "
                + "onsuccess = function(img) photo = img:getPath() end, oncancel = function() cancelled = true end}"));
        // peek leaves the request in place, so the get on the next line takes the same request.
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        // the container's own camera takes the picture and writes it where the request says
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        // The content view holds a frame whose first child is the preview SurfaceView and whose
        // second child is clicked to take the picture. surfaceCreated is called by hand because no
        // real surface is ever created here.
        ViewGroup root = (ViewGroup) camera.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        camera.surfaceCreated(((SurfaceView) frame.getChildAt(0)).getHolder());
        frame.getChildAt(1).performClick();
        assertTrue(waitFor(camera::isFinishing));

        // Hands the camera's result code and intent back to the main activity, as the system
        // would. This result is what leads to the script's onsuccess.
        shadowOf(main).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertTrue(waitFor(() -> global(APP, "photo") != null));
        File picture = new File((String) global(APP, "photo"));
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture's file name equals the last segment of EXTRA_OUTPUT, which shows it was
        // written where the request asked.
        assertEquals(output.getLastPathSegment(), picture.getName());
        assertTrue(picture.exists());
    }

    @Test
    public void screenShowsATreeOnTheSecondDisplayAndHidesIt() throws Exception {
        // Adds a second display described by resource qualifiers, so the screen service has a
        // display on which to show its presentation.
        ShadowDisplayManager.addDisplay("w400dp-h300dp");
        assertEquals(0, run(APP, "screen = registry.getService('screen')\n"
                + "screen:show{qName = 'label', text = 'On the wall', width = 200, height = 40}"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation);
        assertTrue(shown.isShowing());
        // AppStart.find looks under the dialog's decor view for a view that shows the given text.
        assertTrue(AppStart.find(shown.getWindow().getDecorView(), "On the wall") != null);

        // hide dismisses the same Presentation that show opened.
        assertEquals(0, run(APP, "screen:hide()"));
        assertTrue(!shown.isShowing());
    }

    @Test
    public void takePhotoOffersCameraGalleryOrCancel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = CAPManager.getCurrentActivity();
        // Without camera = true, takePhoto first asks through an alert dialog. The test treats
        // item 1 as picking from the gallery and item 2 as cancelling.
        String takePhoto = "helper:takePhoto{allowsCrop = false, "
                + "onsuccess = function(img) picked = img.path end, oncancel = function() cancelled = true end}";

        assertEquals(0, run(APP, takePhoto));
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Item 2 cancels, and the script's oncancel sets cancelled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "cancelled"))));

        assertEquals(0, run(APP, takePhoto));
        // Item 1 starts a gallery pick with ACTION_GET_CONTENT for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        // A file from the app's own folder is returned as the chosen picture. onsuccess gets its
        // absolute path as img.path.
        File photo = new File(AppStart.globalSandbox().getAppFolder(APP), "images/logo.png");
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        assertTrue(waitFor(() -> photo.getAbsolutePath().equals(global(APP, "picked"))));
    }

    /** A provider answering every query with the rows of its subclass. */
    public abstract static class RowsProvider extends ContentProvider {
        /**
         * Each inner array is one row, with values in the order of the projection the caller asks
         * for. MatrixCursor rejects a row whose length differs from the number of columns.
         */
        protected abstract Object[][] rows();

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded successfully.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // The projection becomes the cursor's column names. Selection, arguments and sort
            // order are ignored, so every query gets every row, read by the column names it asked
            // for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    /** The phone rows of the address book: name, number, contact id. */
    public static class PhonesProvider extends RowsProvider {
        @Override
        protected Object[][] rows() {
            // Rows are name, number and contact id. Two rows share a name and an id, and the last
            // row has an empty number. The contacts test expects them to come out as one contact
            // with two phones and one with one phone.
            return new Object[][] { { "Zoe", "111", 1 }, { "Adam", "222", 2 }, { "Zoe", "333", 1 }, { "Nobody", "", 3 } };
        }
    }

    /** The media store's images, newest first: id, name, path, size, height, width, added, modified. */
    public static class ImagesProvider extends RowsProvider {
        @Override
        protected Object[][] rows() {
            // Two folders differ only by case, so grouping by exact name makes separate albums.
            // The added and modified values fall from 3 to 1, so each row is older than the one
            // before it.
            return new Object[][] { { 1, "s.png", "/sdcard/Pictures/Screenshots/s.png", 10, 4, 3, 3, 3 },
                    { 2, "b.jpg", "/sdcard/DCIM/Camera/b.jpg", 20, 4, 3, 2, 2 },
                    { 3, "a.jpg", "/sdcard/DCIM/camera/a.jpg", 30, 4, 3, 1, 1 } };
        }
    }

    @Test
    public void photoAlbumsGroupTheMediaStoreByFolder() throws Exception {
        // Registered under the media store's authority, so the photo service's queries reach these
        // rows.
        Robolectric.setupContentProvider(ImagesProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each album is flattened to 'name size firstPath', so grouping, count and order can be
        // checked with one list.
        assertEquals(0, run(APP, "registry.getService('photo'):load(function(albums)\n"
                + "  names = {}\n"
                + "  for i, a in ipairs(albums) do names[#names + 1] = a.name .. ' ' .. a.size .. ' ' .. a.photos[1].path end\n"
                + "end)"));
        // The albums reach the callback after run has returned, hence the wait.
        assertTrue(waitFor(() -> global(APP, "names") != null));
        // sorted by folder name whatever its case, grouped by the exact name, newest first within
        assertEquals(Arrays.asList("Camera 1 /sdcard/DCIM/Camera/b.jpg", "camera 1 /sdcard/DCIM/camera/a.jpg",
                "Screenshots 1 /sdcard/Pictures/Screenshots/s.png"), global(APP, "names"));
    }

    @Test
    public void contactsLoadAfterThePermissionAndWatchChanges() throws Exception {
        // Registered under the contacts authority, so the service's phone queries reach these
        // rows.
        Robolectric.setupContentProvider(PhonesProvider.class, ContactsContract.AUTHORITY);
        Activity main = CAPManager.getCurrentActivity();
        String[] permission = { Manifest.permission.READ_CONTACTS };
        // The callback gets the service and whether loading succeeded. It then builds one
        // 'fullName phoneCount' string for each contact.
        String load = "registry.getService('contacts'):load(function(svc, ok)\n"
                + "  loaded = ok; names = {}\n"
                + "  for i, c in ipairs(svc:getAll()) do names[#names + 1] = c.fullName .. ' ' .. #c.phones end\n"
                + "end)";

        // denied: the script hears nothing
        assertEquals(0, run(APP, load));
        // load asks the current activity for READ_CONTACTS. The test reads that request to answer
        // it with the same request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(permission[0], asked.requestedPermissions[0]);
        // -1 is PERMISSION_DENIED. The callback is never called, so loaded stays nil.
        main.onRequestPermissionsResult(asked.requestCode, permission, new int[] { -1 });
        assertEquals(null, global(APP, "loaded"));

        // granted: the rows come merged by name, sorted, without the ones with no number
        assertEquals(0, run(APP, load));
        asked = shadowOf(main).getLastRequestedPermission();
        // The permission is also granted on the application, so that a later permission check
        // agrees with the 0, PERMISSION_GRANTED, answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(asked.requestCode, permission, new int[] { 0 });
        assertEquals(true, global(APP, "loaded"));
        // The rows sharing a name merge into one contact with two phones. The row with an empty
        // number is dropped, and the result is sorted by name.
        assertEquals(Arrays.asList("Adam 1", "Zoe 2"), global(APP, "names"));

        assertEquals(0, run(APP, "registry.getService('contacts'):addChangeWatcher(function() changed = true end)"));
        // A change notified on the contacts URI is what makes the script's change watcher run.
        main.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "changed"))));
    }

    @Test
    public void fingerprintAuthAnswersTheScript() throws Exception {
        FingerprintManager fingerprints = RuntimeEnvironment.getApplication()
                .getSystemService(FingerprintManager.class);
        assertEquals(0, run(APP, "device = registry.getService('device')\n"
                + "supported, status = device:hasAuth()"));
        // With no fingerprint hardware detected, hasAuth answers false and the not-available
        // status. The status comes back as a script number, so it is compared as a double.
        assertEquals(false, global(APP, "supported"));
        assertEquals((double) FingerprintIdentify.Auth_TouchIDNotAvailable,
                ((Number) global(APP, "status")).doubleValue(), 0);

        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        // Detected hardware and one enrolled fingerprint make authentication possible. auth then
        // answers true once it has shown its prompt.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        assertEquals(0, run(APP, "shown = device:auth('Touch the sensor', function(ok, err) authed = ok end)"));
        assertEquals(true, global(APP, "shown"));
        // The prompt is a fragment tagged fingerFragment. Waiting for it means the authentication
        // request is pending before the shadow reports success.
        assertTrue(waitFor(() -> CAPManager.getCurrentActivity().getFragmentManager()
                .findFragmentByTag("fingerFragment") != null));
        // Reports success to the pending authentication callback, which calls the script's
        // function with ok true.
        sensor.authenticationSucceeds();
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "authed"))));
    }

    @Test
    public void aShakeOfTheDeviceReachesLuaOnceTheSensorPermissionIsGranted() throws Exception {
        Activity main = CAPManager.getCurrentActivity();
        SensorManager sensors = (SensorManager) main
                .getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no sensors unless they are added. The accelerometer is added before the
        // permission answer that starts the listener.
        Sensor accelerometer = ShadowSensor
                .newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // The script listens for the dispatcher's Shake event.
        assertEquals(0, run(APP, "sandbox.globalSandbox.dispatcher:bind('Shake', function(data) shaken = true end)"));

        // the start asked for the sensor permission; the answer starts the listener
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.BODY_SENSORS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS);
        // 0 is PERMISSION_GRANTED. This answer, together with the grant on the application, starts
        // the listener.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });

        // A resting reading and then a large reading on every axis give the listener a shake. The
        // sleep between them gives the two readings different times.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(accelerometer, new float[] { 0, 0, 0 }).build());
        Thread.sleep(100);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                .newBuilder(accelerometer, new float[] { 40, 40, 40 }).build());
        assertTrue(waitFor(() -> Boolean.TRUE.equals(global(APP, "shaken"))));

        // closing the app stops listening, also after the pause that follows a shake
        ShakeListener listening = ShakeService.mShakeListener;
        AppStart.launched.pause().stop().destroy();
        // Advances the main looper's clock by three seconds, so that tasks posted with a delay
        // have run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(sensors).hasListener(listening));
    }

    @Test
    public void localNotificationFiresAndIsSetAgainAfterBoot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // The due time is in epoch seconds, one hour ahead. The alarm is set in milliseconds, so a
        // due time of 5000 seconds gives a trigger of 5000000 ms.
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
        // The notification's content intent is delivered to the same receiver, with the current
        // activity as the context.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        new AlarmReceiver().onReceive(CAPManager.getCurrentActivity(), click);
        assertTrue(waitFor(() -> "cup".equals(global(APP, "pushed"))));
        // The body is also kept in the global sandbox under notification_data.
        assertEquals("cup", AppStart.globalSandbox().get("notification_data"));
    }
}
