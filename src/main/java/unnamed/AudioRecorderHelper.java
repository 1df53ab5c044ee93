package unnamed;

import android.media.MediaRecorder;

/**
 * Starts a voice recording from the microphone into an AMR file. The caller stops and releases
 * the recorder.
 */
public final class AudioRecorderHelper {
    private AudioRecorderHelper() {
    }

    /** Returns the running recorder, or null when it could not start. */
    public static MediaRecorder startRecording(String path) {
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            return recorder;
        } catch (Exception e) {
            FileLogger.errorWithThrowable(null, e, "startRecording failed");
            recorder.release();
            return null;
        }
    }
}
