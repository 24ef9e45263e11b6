/*
 * Drives the app's launcher activity under Robolectric and checks its recording, reversing,
 * playback and lifecycle behaviour from the outside. Every test calls start first, which sets the
 * controller, activity and audio file that the other helpers use. microphone installs fake samples
 * that the recorder's thread drains. record and written then tap the buttons, poll the main looper
 * until audio.wav holds the reversed samples, and parse the file's 44-byte WAVE header. Players
 * that the app creates are collected by a listener registered in setUp, so tests can reach them in
 * creation order.
 */
package quarotro.soundreverser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SoundsReverserTest
{
    // Robolectric's recorder buffer for 44.1 kHz mono 16-bit; the app keeps 500 of them.
    private static final int BUFFER_SIZE = 22050;

    /**
     * Filled in creation order by the listener from setUp. The play test expects a new entry for
     * each play tap that follows a stop.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Null until start runs. It lets tests pause, resume, stop and destroy the activity
     * themselves.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private File audioFile;

    @Before
    public void setUp()
    {
        // The listener is static on ShadowMediaPlayer, so it is registered again before each test
        // to fill that test's own list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    // Starts the launcher activity that the manifest names, as the app starts.
    private void start(boolean permissionHeld) throws Exception
    {
        // The permission must be granted before the activity is built so that it sees the
        // permission at creation; without it the activity requests the permission, as the second
        // test checks.
        if (permissionHeld)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("quarotro.soundreverser");
        // The class is looked up from the manifest's launch intent rather than named here. setup()
        // takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
        audioFile = new File(activity.getFilesDir(), "audio.wav");
    }

    private ImageButton button(int id)
    {
        return activity.findViewById(id);
    }

    private int icon(int id)
    {
        // Gives the resource id the button's drawable was created from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(button(id).getDrawable()).getCreatedFromResId();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for up to 20 s of real time, because recording and writing run off the
        // main thread. Each pass idles the main looper so that posted UI work, such as icon
        // changes, runs before the check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    private void tap(int id)
    {
        button(id).performClick();
    }

    // The microphone gives these samples once, then nothing until the recording stops.
    private static ByteBuffer microphone(short[] samples)
    {
        // Uses two bytes per sample in little-endian order, the layout that 16-bit PCM WAVE data
        // uses.
        ByteBuffer sound = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        sound.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // Locked because the recorder's thread reads here while record's waitFor checks
                // remaining() on the test thread.
                synchronized (sound)
                {
                    // Hands out at most the requested bytes, and 0 once drained. For example, 7
                    // samples give 14 bytes against a 22050-byte request, then 0.
                    int count = Math.min(size, sound.remaining());
                    sound.get(data, offset, count);
                    return count;
                }
            }
        });
        return sound;
    }

    private static short[] samples(int count)
    {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++)
            samples[i] = (short) (i * 0x0102 + 1);
        return samples;
    }

    // Taps record, waits until the microphone has given all the samples, then stops the recording by
    // the given action and waits for the wave file.
    private ByteBuffer record(short[] samples, Runnable stop) throws Exception
    {
        ByteBuffer sound = microphone(samples);
        tap(R.id.recordButton);
        assertEquals(R.drawable.record_button_pressed, icon(R.id.recordButton));
        // Stopping before the source is drained would leave samples unread, and written would then
        // time out on the file length.
        waitFor(() -> { synchronized (sound) { return !sound.hasRemaining(); } });
        stop.run();
        return written(samples);
    }

    // Waits until the recording has ended and audio.wav holds the samples in reverse order behind its header.
    private ByteBuffer written(short[] samples) throws Exception
    {
        // The recording is done only when the file is 44 header bytes plus 2 per sample (5 samples
        // give 54) and the record icon is back to its idle state.
        waitFor(() -> audioFile.length() == 44 + samples.length * 2L
                && icon(R.id.recordButton) == R.drawable.record_button);
        ByteBuffer wave = ByteBuffer.wrap(Files.readAllBytes(audioFile.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        short[] data = new short[samples.length];
        // Sample data starts right after the 44-byte header.
        wave.position(44).asShortBuffer().get(data);
        for (int i = 0; i < samples.length; i++)
            assertEquals(samples[samples.length - 1 - i], data[i]);
        return wave;
    }

    private void playable()
    {
        // ShadowMediaPlayer needs media info for the path before it can play. This registers a
        // 1000 ms duration with no preparation delay, which the play test relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioFile.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void startSetsUpWithThePermissionHeld() throws Exception
    {
        start(true);
        assertTrue(audioFile.exists());
        // The file exists but stays empty until something is recorded.
        assertEquals(0, audioFile.length());
        assertEquals(R.drawable.record_button, icon(R.id.recordButton));
        assertEquals(R.drawable.play_button, icon(R.id.soundButton));
    }

    @Test
    public void startAsksForThePermissionThenFinishesOnRefusalOrSetsUpOnGrant() throws Exception
    {
        // Denial is tried first, each time with a fresh activity, so the state after the loop is
        // the granted one.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED})
        {
            start(false);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
            // The file is not created until the permission is granted.
            assertFalse(audioFile.exists());
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
            assertEquals(result == PackageManager.PERMISSION_DENIED, activity.isFinishing());
        }
        assertTrue(audioFile.exists());
        tap(R.id.soundButton);
        // An empty file makes play refuse with a toast.
        assertEquals("You must record a sound to play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordWritesTheSoundReversedBehindAWaveHeader() throws Exception
    {
        start(true);
        // 3 * 22050 / 2 + 7 = 33082 samples, or 66164 bytes: three full 22050-byte buffers plus a
        // partial 14-byte read.
        short[] samples = samples(3 * BUFFER_SIZE / 2 + 7);
        ByteBuffer wave = record(samples, () -> tap(R.id.recordButton));
        byte[] text = new byte[4];
        wave.position(0);
        wave.get(text);
        assertEquals("RIFF", new String(text));
        // The RIFF size is the file length minus 8: 36 + 66164 = 66200.
        assertEquals(36 + samples.length * 2, wave.getInt());
        wave.get(text);
        assertEquals("WAVE", new String(text));
        wave.get(text);
        assertEquals("fmt ", new String(text));
        // The fmt chunk is 16 bytes: PCM format 1, one channel, 44100 Hz, a byte rate of 44100 *
        // 2, block align 2 and 16 bits per sample.
        assertEquals(16, wave.getInt());
        assertEquals(1, wave.getShort());
        assertEquals(1, wave.getShort());
        assertEquals(44100, wave.getInt());
        assertEquals(88200, wave.getInt());
        assertEquals(2, wave.getShort());
        assertEquals(16, wave.getShort());
        wave.get(text);
        assertEquals("data", new String(text));
        assertEquals(samples.length * 2, wave.getInt());

        // A second, shorter recording replaces the first.
        assertEquals(36 + 10, record(samples(5), () -> tap(R.id.recordButton)).getInt(4));
    }

    @Test
    public void recordingStopsByItselfWhenItsBufferIsFull() throws Exception
    {
        start(true);
        // 500 * 22050 / 2 samples fill exactly 500 buffers of bytes. No stop tap is made, so
        // written passes only if the app stops on its own.
        short[] samples = samples(500 * BUFFER_SIZE / 2);
        microphone(samples);
        tap(R.id.recordButton);
        written(samples);
    }

    @Test
    public void playPlaysTheRecordingUntilTappedAgainOrItEnds() throws Exception
    {
        start(true);
        record(samples(100), () -> tap(R.id.recordButton));
        playable();
        tap(R.id.soundButton);
        assertEquals(R.drawable.stop_button, icon(R.id.soundButton));
        assertTrue(players.get(0).isPlaying());
        tap(R.id.soundButton);
        assertEquals(R.drawable.play_button, icon(R.id.soundButton));
        assertFalse(players.get(0).isPlaying());

        tap(R.id.soundButton);
        assertTrue(players.get(1).isPlaying());
        // Advancing 1 s reaches the 1000 ms duration, so completion must reset the icon and stop
        // the second player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.play_button, icon(R.id.soundButton));
        assertFalse(players.get(1).isPlaying());
    }

    @Test
    public void guardsKeepRecordingAndPlayingApart() throws Exception
    {
        start(true);
        // Tapping play before any recording is refused.
        tap(R.id.soundButton);
        assertEquals("You must record a sound to play", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play_button, icon(R.id.soundButton));

        // A play tap during recording is refused with a toast before record is stopped normally.
        record(samples(100), () -> {
            tap(R.id.soundButton);
            assertEquals("Finish recording to play", ShadowToast.getTextOfLatestToast());
            tap(R.id.recordButton);
        });
        // Neither refused play tap created a player.
        assertTrue(players.isEmpty());

        playable();
        tap(R.id.soundButton);
        // A record tap during playback is refused, and the record icon stays idle.
        tap(R.id.recordButton);
        assertEquals("Finish playing to record", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.record_button, icon(R.id.recordButton));
    }

    @Test
    public void pauseStopsRecordingAndPlaybackAndDestroyReleasesTheMicrophone() throws Exception
    {
        start(true);
        // Pausing must end the recording and still leave a complete reversed file.
        record(samples(100), () -> controller.pause());
        controller.resume();
        playable();
        tap(R.id.soundButton);
        // Pausing must also stop playback and restore the play icon.
        controller.pause();
        assertFalse(players.get(0).isPlaying());
        assertEquals(R.drawable.play_button, icon(R.id.soundButton));

        controller.stop().destroy();
        // Reads the activity's private recorder field. STATE_UNINITIALIZED after destroy shows the
        // AudioRecord was released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED,
                ((AudioRecord) ReflectionHelpers.getField(activity, "recorder")).getState());
    }
}
