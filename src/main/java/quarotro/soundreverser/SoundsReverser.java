package quarotro.soundreverser;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundsReverser extends AppCompatActivity
{
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    final int AUDIO_PERMISSION_CODE = 200;


    // Recording at 44.1kHz. This rate guarantees the human audible
    // range is covered by our recorder.
    private static final int SAMPLE_RATE = 44100;

    // Recording a mono channel
    private static final int CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    // Audio is recorded as 16 bit PCM data
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    // The name of the audio file
    private static final String AUDIO_WAVE_FILE = "audio.wav";

    // Buffer size of our recorder
    private int BUFFER_SIZE;

    // Recorder for our activity
    private AudioRecord recorder;

    // Atomic boolean to ensure thread is in the right state. Used in multi-threaded
    // environment
    private AtomicBoolean isRecording;
    private AtomicBoolean isPlaying;

    // Button for interacting with recorder and mediaplayer
    private ImageButton recordButton;
    private ImageButton soundButton;

    // Media player for playing back audio
    private MediaPlayer mediaPlayer;

    // Semaphore used for ensuring the recording thread has finished with
    // the recorded data before it is written to the audio.wav file.
    private final Semaphore recorderSemaphore = new Semaphore(1, true);

    // Total number of bytes recorded in last audio recording session
    private int totalBytesRecorded;

    // Max number of bytes to be recorded in a recording session.
    private int MAX_DATA_BYTES;

    // Bytes of data recorded in current recording session.
    private byte[] audioData;


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case AUDIO_PERMISSION_CODE:
                // All setup waits for the grant, because the recorder cannot be used without the
                // microphone permission.
                if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setupAndroidRecord();
                    setupAudioFile();
                    setupButtonListeners();
                }
                else {
                    // The activity has no use without the microphone, so it closes.
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    AUDIO_PERMISSION_CODE);
        }
        else
        {
            setupAndroidRecord();
            setupAudioFile();
            setupButtonListeners();
        }
    }


    private void setupAndroidRecord()
    {
        // Setting up the recorder to specific format

        BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                CHANNELS,
                AUDIO_ENCODING);

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                CHANNELS,
                AUDIO_ENCODING,
                BUFFER_SIZE);


        isRecording = new AtomicBoolean(false);
        isPlaying   = new AtomicBoolean(false);

        // Max bytes to be recorded in 'stream'
        MAX_DATA_BYTES = BUFFER_SIZE * 500;
        audioData = new byte[MAX_DATA_BYTES];
    }

    private void setupAudioFile()
    {
        // If no audio file has been made, this is the first time we've recorded
        // any audio from this app.
        File audioFile = new File(getFilesDir(), AUDIO_WAVE_FILE);
        // Creates an empty file on first run so that startPlaying can detect that no recording
        // exists by its zero length.
        if (!audioFile.exists())
        {
            try
            {
                audioFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    private void setupButtonListeners()
    {
        // Setup record button and listeners
        recordButton = findViewById(R.id.recordButton);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (isRecording.get())
                {
                    // Only signals the recording thread. That thread leaves its loop and calls
                    // stopRecording, which writes the file.
                    isRecording.set(false);
                }
                else
                {
                    startRecording();
                }
            }
        });


        // Setup playback button and listeners
        soundButton = findViewById(R.id.soundButton);

        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (isPlaying.get())
                {
                    stopPlaying();
                }
                else
                {
                    startPlaying();
                }
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The flags are null until permission is granted and setup has run, hence the null checks.
        if (isRecording != null && isRecording.get())
        {
            // Stopping here still ends with the wave file being written by the recording thread.
            isRecording.set(false);
        }

        if (isPlaying != null && isPlaying.get())
        {
            stopPlaying();
        }
    }

    @Override
    protected synchronized void onDestroy()
    {
        super.onDestroy();

        // Releases the microphone, so that the recorder of a recreated activity can take it. The
        // recorder is null when setup has not run.
        if (recorder != null)
        {
            recorder.release();
        }
    }


    private synchronized void startPlaying()
    {
        if (isRecording.get())
        {
            Toast.makeText(getApplicationContext(), "Finish recording to play", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(getFilesDir(), AUDIO_WAVE_FILE);
        // setupAudioFile leaves an empty file before the first recording, so zero length means
        // nothing has been recorded yet.
        if (file.length() == 0)
        {
            Toast.makeText(getApplicationContext(), "You must record a sound to play", Toast.LENGTH_SHORT).show();
            return;
        }

        isPlaying.set(true);
        soundButton.setImageResource(R.drawable.stop_button);
        // A new player is made for each playback, and stopPlaying releases the previous one.
        mediaPlayer = new MediaPlayer();

        try
        {
            mediaPlayer.setDataSource(new File(getFilesDir(), AUDIO_WAVE_FILE).getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Resets the flag and the button icon when playback ends by itself.
                stopPlaying();
            }
        });
        mediaPlayer.setVolume(1,1);

        try
        {
            mediaPlayer.prepare();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        mediaPlayer.start();

    }




    private synchronized void stopPlaying()
    {
        isPlaying.set(false);
        soundButton.setImageResource(R.drawable.play_button);
        if (mediaPlayer != null)
        {
            // stop() is only called while the player is still playing. After completion the player
            // has already finished and only needs release().
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
        }
    }



    private synchronized void startRecording()
    {
        // The microphone and the player are kept mutually exclusive; startPlaying checks the
        // reverse case.
        if (isPlaying.get())
        {
            Toast.makeText(getApplicationContext(), "Finish playing to record", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isRecording.get())
        {
            return;
        }

        // Set before the thread starts, so a second tap on the button sees recording in progress
        // and stops it.
        isRecording.set(true);

        recordButton.setImageResource(R.drawable.record_button_pressed);

        Thread streamThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                recorder.startRecording();

                byte buffer[] = new byte[BUFFER_SIZE];
                // Reset at the start of every session, so the header and data write describe only
                // the latest recording. The semaphore makes the reset wait for a pending file write.
                recorderSemaphore.acquireUninterruptibly();
                totalBytesRecorded = 0;
                recorderSemaphore.release();
                int bytesRecorded;


                while (isRecording.get())
                {
                    try
                    {

                        // The semaphore is trying to be acquired every time through
                        // the while loop. When recording it ends acquiring semaphore
                        // and systems rights to operate while the thread is recording.

                        if (recorderSemaphore.tryAcquire(0, TimeUnit.SECONDS))
                        {
                            bytesRecorded = recorder.read(buffer, 0, BUFFER_SIZE);
                            if ((bytesRecorded > 0) && (bytesRecorded != AudioRecord.ERROR_INVALID_OPERATION) && (bytesRecorded != AudioRecord.ERROR_BAD_VALUE))
                            {

                                // If we are below the max number of total bytes we want to record
                                if ((totalBytesRecorded + bytesRecorded) < MAX_DATA_BYTES)
                                {

                                    // Copy our buffer recordings taken into our totalRecording array which will hold all
                                    // of our max data bytes
                                    System.arraycopy(buffer, 0, audioData, totalBytesRecorded, bytesRecorded);
                                    totalBytesRecorded += bytesRecorded;

                                }
                                else
                                {
                                    int BYTES_REMAINING = MAX_DATA_BYTES - totalBytesRecorded;
                                    System.arraycopy(buffer, 0, audioData, totalBytesRecorded, BYTES_REMAINING);
                                    totalBytesRecorded += BYTES_REMAINING;
                                    // We have reached our max byte size to record from microphone, leave loop.
                                    recorderSemaphore.release();
                                    break;
                                }
                            }

                            recorderSemaphore.release();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Called from the recording thread itself once the loop ends, whether by the
                // button, onPause, or a full buffer.
                stopRecording();

                // Views may only be changed on the UI thread.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        recordButton.setImageResource(R.drawable.record_button);
                    }
                });
            }
        }, "recordAudioThread");

        streamThread.start();
    }


    private void writeAudioData()
    {
        FileOutputStream audioDataOutputStream;

        try
        {
            audioDataOutputStream = openFileOutput(AUDIO_WAVE_FILE, MODE_APPEND);
            // The reversal swaps whole 16-bit samples rather than bytes, so each sample keeps its
            // little-endian byte order. The reversal covers the full buffer, which moves the
            // recorded samples from the front to the tail.
            reverseAudioData();
            // After reversing, the recorded data sits at the end of the array
            audioDataOutputStream.write(audioData, MAX_DATA_BYTES - totalBytesRecorded, totalBytesRecorded);

            audioDataOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void reverseAudioData()
    {
        if (audioData != null)
        {
            // Uses the whole array length, not just the recorded bytes, so the entire buffer is
            // always reversed.
            short[] shorts = new short[audioData.length/2];
            // Read the bytes as little endian 16 bit samples.
            ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

            short temp;

            for (int i = 0; i < shorts.length/2; i++)
            {
                temp = shorts[i];
                shorts[i] = shorts[shorts.length - i - 1];
                shorts[shorts.length - i - 1] = temp;
            }

            ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(shorts);
        }
    }

    private void writeWaveFile()
    {
        // The header must be written first. The data write opens the file in append mode and
        // relies on the 44 header bytes already being there.
        writeWaveFileHeader();
        writeAudioData();
    }

    private static byte[] toByteArray(int num)
    {
        byte[] bytes = new byte[4];

        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (num >> i*8 & 0xFF);

        return bytes;
    }
    private static byte[] toByteArray(short num)
    {
        byte[] bytes = new byte[2];

        // A short is promoted to int with sign extension before the shift; the 0xFF mask keeps
        // only the wanted byte.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (num >> i*8 & 0xFF);

        return bytes;
    }

    private void writeWaveFileHeader()
    {

        final byte[] header = new byte[44];

        // Chunk id
        byte[] CHUNK_ID_BYTES = "RIFF".getBytes();
        // RIFF size counts everything after the first 8 bytes. That is the 36 remaining header
        // bytes plus the data, e.g. 88200 data bytes give 88236.
        byte[] CHUNK_SIZE_BYTES = toByteArray(totalBytesRecorded + 36);
        byte[] FORMAT_BYTES = "WAVE".getBytes();
        byte[] SUBCHUNK_1_ID_BYTES = "fmt ".getBytes();
        byte[] SUBCHUNK_1_SIZE_BYTES = toByteArray(16);
        byte[] AUDIO_FORMAT_BYTES = toByteArray((short)1);
        byte[] NUM_CHANNELS_BYTES = toByteArray((short)1);
        byte[] SAMPLE_RATE_BYTES = toByteArray(SAMPLE_RATE);
        // One channel of 16 bit samples
        byte[] BYTE_RATE_BYTES = toByteArray(SAMPLE_RATE *1*16/8);
        // Block align is bytes per sample frame: 1 channel × 2 bytes = 2.
        byte[] BLOCK_ALIGN_BYTES = toByteArray((short)((1*16/8)));
        byte[] BITS_PER_SAMPLE_BYTES = toByteArray((short)16);
        byte[] SUBCHUNK_2_ID_BYTES = "data".getBytes();
        byte[] SUBCHUNK_2_SIZE_BYTES = toByteArray(totalBytesRecorded);


        System.arraycopy(CHUNK_ID_BYTES, 0, header, 0, 4);
        System.arraycopy(CHUNK_SIZE_BYTES, 0, header, 4, 4);
        System.arraycopy(FORMAT_BYTES, 0, header, 8, 4);
        System.arraycopy(SUBCHUNK_1_ID_BYTES, 0, header, 12, 4);
        System.arraycopy(SUBCHUNK_1_SIZE_BYTES, 0, header, 16, 4);
        System.arraycopy(AUDIO_FORMAT_BYTES, 0, header, 20, 2);
        System.arraycopy(NUM_CHANNELS_BYTES, 0, header, 22, 2);
        System.arraycopy(SAMPLE_RATE_BYTES, 0, header, 24, 4);
        System.arraycopy(BYTE_RATE_BYTES, 0, header, 28, 4);
        System.arraycopy(BLOCK_ALIGN_BYTES, 0, header, 32, 2);
        System.arraycopy(BITS_PER_SAMPLE_BYTES, 0, header, 34, 2);
        System.arraycopy(SUBCHUNK_2_ID_BYTES, 0, header, 36, 4);
        System.arraycopy(SUBCHUNK_2_SIZE_BYTES, 0, header, 40, 4);

        try
        {
            // MODE_PRIVATE truncates the file, so the header must be written before writeAudioData
            // appends to it. In the other order the audio would be erased.
            FileOutputStream headerOutputStream = openFileOutput(AUDIO_WAVE_FILE, MODE_PRIVATE);
            headerOutputStream.write(header);
            headerOutputStream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    private synchronized void stopRecording()
    {
        isRecording.set(false);
        // onDestroy may already have released the recorder, which then has nothing left to stop.
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
            recorder.stop();

        // Make sure that this overall buffer will get filled and not destroyed
        // by recorder before its loaded into the file
        try
        {
            // Taken here, before a new recording can start, and released by the write thread once
            // the file is written, so audioData and the byte count do not change while it is
            // reversed and written.
            recorderSemaphore.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Final step in recording is to write the buffered accumulated recorder data
        // to a file and finish processing the audio data
        Thread fileWriteThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Writes wave file header based on *RIFF format and waves setup
                writeWaveFile();
                recorderSemaphore.release();
            }
        }, "fileWriteThread");

        fileWriteThread.start();
    }
}
