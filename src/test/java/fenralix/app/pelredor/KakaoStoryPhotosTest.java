/*
 * Drives the photo picker through its social sources under Robolectric: the Kakao button's sign-in
 * and story listing, a Kakao photo that is not received on Next, and the Facebook button with no
 * Facebook app. Each test runs AsyncTask work inline, puts two 600x900 device photos in the media
 * store, opens the picker from the photo_make_4x6 menu entry and opens the source bar by pressing
 * the title. Each screen started for a result is built separately, so its result is handed back
 * with receiveResult. Static Kakao and selection state is set in each test and reset after it.
 */
package fenralix.app.pelredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.story.StoryApiClient;
import com.kakao.sdk.story.model.Story;
import com.kakao.sdk.story.model.StoryImage;
import com.kakao.sdk.user.UserApiClient;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.book.model.ImageSources;
import app.book.model.SelectedPhotos;
import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import frame.FrameFlow;

@RunWith(RobolectricTestRunner.class)
public class KakaoStoryPhotosTest {
    /**
     * The Robolectric application, in whose files directory putPhotos writes its image files.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedOut() {
        // SelectedPhotos is static, so a selection left by an earlier test would otherwise change
        // the grid and the counts here.
        SelectedPhotos.clear();
    }

    @After
    public void signOutOfTheStandIn() {
        // These Kakao fields are static and outlive the test; clearing them keeps a later test
        // from finding a token or stories it did not set.
        UserApiClient.signedInToken = null;
        StoryApiClient.myStories = null;
        SelectedPhotos.clear();
        // Each idle runs the main looper for up to two seconds, so pending thumbnail loads get up
        // to forty seconds of looper time before the next test.
        for (int i = 0; i < 20; i++) {
            PhotoPrintFlowTest.idle(); // thumbnails
        }
    }

    /** The picker's Kakao button signs in to Kakao and lists every image of the account's stories. */
    @Test
    public void theKakaoButtonBringsTheStoryPhotosIntoThePicker() throws Exception {
        // AsyncTask work runs at once on the calling thread, so loads finish inside the calls that
        // start them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoPrintFlowTest.putPhotos(app, 600, 900);
        // With this token set, the sign-in screen below finishes with RESULT_OK, as asserted.
        UserApiClient.signedInToken = new OAuthToken("kakao-token");
        // Three stories with 2, 0 and 1 images: the grid's 3 items are s1a, s1b and s3 in that
        // order, and the note without images adds nothing.
        StoryApiClient.myStories = Arrays.asList(
                new Story("s1", new Date(1401685382000L), Arrays.asList(
                        new StoryImage("https://k.kakaocdn.net/story/s1a_small.jpg", "https://k.kakaocdn.net/story/s1a.jpg"),
                        new StoryImage("https://k.kakaocdn.net/story/s1b_small.jpg", "https://k.kakaocdn.net/story/s1b.jpg"))),
                new Story("s2", new Date(1401685382000L), null), // a note: no images
                new Story("s3", new Date(1420070400000L), Arrays.asList(
                        new StoryImage("https://k.kakaocdn.net/story/s3_small.jpg", "https://k.kakaocdn.net/story/s3.jpg"))));
        PhotoSelectMainActivity select = FrameFlow.next(FrameFlow.menu("photo_make_4x6"), PhotoSelectMainActivity.class);
        PhotoPrintFlowTest.idle();

        FrameFlow.press(select.findViewById(R.id.txtDetailTitle)); // the photo sources, under the folder list
        FrameFlow.press(select.findViewById(R.id.btnSNSKakao));
        // The picker starts the Kakao sign-in for a result; that intent is taken from the queue
        // and checked to name NewKaKaoLoginActivity.
        ShadowActivity.IntentForResult toKakao = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(NewKaKaoLoginActivity.class.getName(), toKakao.intent.getComponent().getClassName());
        // Built from the picker's own intent and run through setup, the sign-in screen sets its
        // result with no further input.
        Activity kakao = Robolectric.buildActivity(NewKaKaoLoginActivity.class, toKakao.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(kakao).getResultCode());
        // The sign-in's result does not reach the picker on its own, so it is delivered here as
        // RESULT_OK.
        shadowOf(select).receiveResult(toKakao.intent, Activity.RESULT_OK, null);
        PhotoPrintFlowTest.idle();

        // The title switches from the folder name to the Kakao Story source.
        assertEquals("카카오스토리", ((TextView) select.findViewById(R.id.txtDetailTitle)).getText().toString());
        RecyclerView grid = select.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The Kakao photos are kept under KAKAO_SOURCE; index 1 is the second image of s1 and
        // index 2 the only image of s3.
        ImageSources kakaoPhotos = SelectedPhotos.sources.elementAt(NewKaKaoLoginActivity.KAKAO_SOURCE);
        assertEquals("https://k.kakaocdn.net/story/s1b.jpg", kakaoPhotos.photos.get(1).url);
        assertEquals("https://k.kakaocdn.net/story/s3_small.jpg", kakaoPhotos.photos.get(2).thumbnailUrl);
        // A StoryImage carries no date, so this text comes from the date of story s3.
        assertEquals("2015.01.01", kakaoPhotos.photos.get(2).date);
    }

    /** A story photo that cannot be received on Next does not go on to print settings, and the picker says so. */
    @Test
    public void aStoryPhotoNotReceivedDoesNotGoOnToPrintSettings() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoPrintFlowTest.putPhotos(app, 600, 900);
        UserApiClient.signedInToken = new OAuthToken("kakao-token");
        StoryApiClient.myStories = Arrays.asList(new Story("s1", new Date(1401685382000L), Arrays.asList(
                new StoryImage("https://k.kakaocdn.net/story/s1a_small.jpg", "https://k.kakaocdn.net/story/s1a.jpg"))));
        PhotoSelectMainActivity select = FrameFlow.next(FrameFlow.menu("photo_make_4x6"), PhotoSelectMainActivity.class);
        PhotoPrintFlowTest.idle();
        FrameFlow.press(select.findViewById(R.id.txtDetailTitle));
        FrameFlow.press(select.findViewById(R.id.btnSNSKakao));
        ShadowActivity.IntentForResult toKakao = shadowOf(select).getNextStartedActivityForResult();
        // A start for a result is also recorded in the plain started-activity queue; draining it
        // here leaves that queue empty, so the null check after Next sees only screens that Next
        // starts.
        shadowOf(select).getNextStartedActivity(); // the sign-in, started for its result
        Robolectric.buildActivity(NewKaKaoLoginActivity.class, toKakao.intent).setup();
        // Delivered by hand, as in the first test.
        shadowOf(select).receiveResult(toKakao.intent, Activity.RESULT_OK, null);
        PhotoPrintFlowTest.idle();

        FrameFlow.tapPhotos(select, 1);
        FrameFlow.press(ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm)); // its size unknown: taken all the same
        // Next tries to receive the picked Kakao photo, which is not received here.
        FrameFlow.press(select.findViewById(R.id.btnNext));
        // No screen is started, so print settings never opens.
        assertNull(shadowOf(select).getNextStartedActivity());
        assertEquals("사진을 받지 못했습니다.\n인터넷 연결을 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The picker's Facebook button opens the Facebook sign-in, which the app's SDK start has made ready:
     * with no Facebook app on the device the SDK's login screen answers with an error, and the sign-in
     * screen closes back to the picker.
     */
    @Test
    public void theFacebookButtonWithoutAFacebookAppClosesItsScreen() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhotoPrintFlowTest.putPhotos(app, 600, 900);
        PhotoSelectMainActivity select = FrameFlow.next(FrameFlow.menu("photo_make_4x6"), PhotoSelectMainActivity.class);
        PhotoPrintFlowTest.idle();

        FrameFlow.press(select.findViewById(R.id.txtDetailTitle)); // the photo sources, under the folder list
        // Kept to show afterwards that the cancelled sign-in left the picker on the same source.
        String title = ((TextView) select.findViewById(R.id.txtDetailTitle)).getText().toString();
        FrameFlow.press(select.findViewById(R.id.btnSNSFacebook));
        ShadowActivity.IntentForResult toFacebook = shadowOf(select).getNextStartedActivityForResult();
        Activity facebook = Robolectric.buildActivity(FacebookLoginActivity.class, toFacebook.intent).setup().get();
        // FacebookLoginActivity, once set up, starts the SDK's FacebookActivity for a result.
        ShadowActivity.IntentForResult toSdk = shadowOf(facebook).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), toSdk.intent.getComponent().getClassName());
        ActivityController<FacebookActivity> sdk = Robolectric.buildActivity(FacebookActivity.class, toSdk.intent);
        shadowOf(sdk.get()).setCallingActivity(facebook.getComponentName()); // as Android tells a screen started for a result
        // Setup runs the SDK screen, which with no Facebook app answers with an error and finishes
        // itself.
        sdk.setup();
        PhotoPrintFlowTest.idle();
        assertTrue(sdk.get().isFinishing());
        // The SDK's result code and intent are passed on to FacebookLoginActivity, which then
        // finishes with RESULT_CANCELED.
        shadowOf(facebook).receiveResult(toSdk.intent, shadowOf(sdk.get()).getResultCode(), shadowOf(sdk.get()).getResultIntent());
        assertTrue(facebook.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(facebook).getResultCode());
        // The cancelled result goes back to the picker, whose title must stay as recorded.
        shadowOf(select).receiveResult(toFacebook.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        assertEquals(title, ((TextView) select.findViewById(R.id.txtDetailTitle)).getText().toString());
    }
}
