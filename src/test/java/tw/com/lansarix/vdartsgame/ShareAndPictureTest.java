/*
 * Tests the game's share and picture calls. It reads the activities that the shadow activity
 * records as started and feeds results back with receiveResult. sent unwraps a chooser intent into
 * its ACTION_SEND intent and checks the type. The picture flow is a pick, then a crop of the
 * picked URI, then saving the cropped bitmap as logo.jpg in the files directory. getUserPicStu
 * reports 1 while the pick is open, 2 once the picture is saved, and 0 when it is cancelled or no
 * bitmap comes back.
 */
package tw.com.lansarix.vdartsgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lansarix.screenshotshare.Share;
import com.lansarix.screenshotshare.ShareActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import examples.Game;

/** The screenshot share, the player's picture and the share plug-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPictureTest {

    private MainActivity game;
    private ShadowActivity android;

    @Before
    public void setUp() throws Exception {
        Game.bluetoothOn();
        game = Game.launch(MainActivity.class);
        android = shadowOf(game);
        // Drops activities started during launch, so each test sees only the ones it causes.
        android.clearNextStartedActivities();
    }

    private static Intent sent(Intent chooser, String type) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    @Test
    public void screenshotIsSavedAndOfferedAsJpegStream() throws Exception {
        // Only the JPEG start and end markers around three bytes. The saved file must hold these
        // exact bytes, so setShareData writes them as given.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        game.setShareData(jpeg);

        // The screenshot is saved as 2.jpg in the files directory and offered as a file URI in
        // EXTRA_STREAM.
        File saved = new File(game.getFilesDir(), "2.jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
        Intent send = sent(android.getNextStartedActivity(), "image/jpeg");
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pickedAndCroppedPictureIsSavedAsLogo() throws Exception {
        // GetUserFilePath answers the files directory, the same place logo.jpg is written.
        assertEquals(game.getFilesDir().toString(), game.GetUserFilePath());
        game.setUserPic();
        Intent pick = android.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = android.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The picked image's URI goes straight into the crop request as its data.
        assertEquals(Uri.parse("content://media/external/images/media/7"), crop.getData());

        // The crop returns its bitmap in the "data" extra, and it is saved at its own 300 x 200
        // size.
        android.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(2, game.getUserPicStu());
        File logo = new File(game.getFilesDir(), "logo.jpg");
        byte[] jpegStart = {(byte) 0xFF, (byte) 0xD8};
        // Only the first two bytes are compared, since the compressed body is not fixed.
        assertArrayEquals(jpegStart, Arrays.copyOf(Files.readAllBytes(logo.toPath()), 2));
        Bitmap saved = BitmapFactory.decodeFile(logo.getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
    }

    @Test
    public void cancelledOrEmptyPictureGivesZero() {
        game.setUserPic();
        Intent pick = android.getNextStartedActivity();
        // Status is 1 while the pick is open, and cancelling sets it to 0.
        assertEquals(1, game.getUserPicStu());
        android.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(0, game.getUserPicStu());

        game.setUserPic();
        android.receiveResult(android.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://p/1")));
        // A crop result without a "data" bitmap also gives 0.
        android.receiveResult(android.getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(0, game.getUserPicStu());
    }

    @Test
    public void sharePlugInOffersTextFromTheApplicationAndTheActivity() {
        // Here the application object is the plug-in's Share class. Both it and a ShareActivity
        // must offer the same chooser title and text.
        Share application = (Share) RuntimeEnvironment.getApplication();
        application.setShare();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals("V&Fun", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hello vdarts", sent(chooser, "text/plain").getStringExtra(Intent.EXTRA_TEXT));

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        activity.setShare();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("V&Fun", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("hello vdarts", sent(chooser, "text/plain").getStringExtra(Intent.EXTRA_TEXT));
    }
}
