/*
 * Plays the intro video in landscape and tells native code when it starts and stops. onCreate sets
 * up the video and two side images scaled to the view height, then calls Native.nativeStartIntro.
 * The intro ends on completion, on a playback error or on a tap; each path calls
 * Native.nativeStopIntro and closes the activity. The playback position survives pause and resume.
 * If the launching intent sets EXTRA_HAS_MUTE, the music stream is muted only while the activity
 * is in the foreground.
 */
package com.sylarix.fishdom.spooky;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sylarix.utility.Logger;

public class IntroActivity extends Activity {

    private static final Logger log = new Logger(IntroActivity.class.getSimpleName());

    /**
     * Intent extra read as a boolean; when it is absent or the extras are null, muting stays off.
     */
    public static final String EXTRA_HAS_MUTE = "ExtraHasMute";

    private VideoView videoView;
    private int videoPosition;

    private boolean hasMute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.verbose("onCreate");

        super.onCreate(savedInstanceState);

        // SENSOR_LANDSCAPE was added in Gingerbread, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        Bundle args = getIntent().getExtras();

        hasMute = (args != null) ? args.getBoolean(EXTRA_HAS_MUTE, false) : false;

        setContentView(R.layout.activity_intro);

        final ImageView viewWidescreenLeft =
                (ImageView)findViewById(R.id.view_intro_widescreen_left);

        ViewTreeObserver viewTreeWidescreenLeft = viewWidescreenLeft.getViewTreeObserver();
        // Runs before every draw of the left image and recomputes its matrix each time; returning
        // true lets the draw go ahead.
        viewTreeWidescreenLeft.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Matrix m;
                float s;
                float w = IntroActivity.this.getResources()
                            .getDrawable(R.drawable.intro_widescreen_left).getIntrinsicWidth();
                float h = IntroActivity.this.getResources()
                            .getDrawable(R.drawable.intro_widescreen_right).getIntrinsicHeight();

                // Scales the image to fill the view height and shifts it right so its right edge
                // meets the view's right edge. For example, h 360 in a 720-high view gives s 2,
                // and with w 100 in a 300-wide view the offset is 300 - 200 = 100.
                s = viewWidescreenLeft.getHeight() / h;

                m = new Matrix();
                m.postScale(s, s);
                m.postTranslate(viewWidescreenLeft.getWidth() - w * s, 0);

                viewWidescreenLeft.setImageMatrix(m);

                return true;
            }
        });

        final ImageView viewWidescreenRight =
                (ImageView)findViewById(R.id.view_intro_widescreen_right);

        ViewTreeObserver viewTreeWidescreenRight = viewWidescreenRight.getViewTreeObserver();
        viewTreeWidescreenRight.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Matrix m;
                float s;
                float h = IntroActivity.this.getResources()
                            .getDrawable(R.drawable.intro_widescreen_right).getIntrinsicHeight();

                // Uses the same height scaling as the left image but no offset, so the image stays
                // anchored at the left edge.
                s = viewWidescreenRight.getHeight() / h;

                m = new Matrix();
                m.postScale(s, s);

                viewWidescreenRight.setImageMatrix(m);

                return true;
            }
        });

        videoView = (VideoView)findViewById(R.id.view_intro);
        // Loads the intro from the app's raw resources by resource id.
        videoView.setVideoURI(Uri.parse(String.format("android.resource://%s/%d", getPackageName(),
                R.raw.intro)));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Native.nativeStopIntro();

                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                log.verbose("MEDIAPLAYER ERRORS", "what: " + what + " extra: " + extra);

                // Returning false marks the error as unhandled, so MediaPlayer then calls the
                // completion listener, which stops the intro and closes the activity.
                return false;
            }

        });
        // Starts at the beginning; onResume seeks here before the first start.
        videoPosition = 0;

        Native.nativeStartIntro();
    }

    @Override
    protected void onResume() {
        log.verbose("onResume");

        super.onResume();

        if (hasMute) {
            setMute(true);
        }

        videoView.requestFocus();
        // Resumes from the position saved in onPause.
        videoView.seekTo(videoPosition);
        videoView.start();
    }

    @Override
    protected void onPause() {
        log.verbose("onPause");

        super.onPause();

        videoView.pause();
        // Read after pausing, so the saved position is where playback stopped.
        videoPosition = videoView.getCurrentPosition();

        if (hasMute) {
            // Unmuted on pause so the stream is not left muted while the activity is in the
            // background.
            setMute(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean result = false;

        // A touch down skips the rest of the intro.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Native.nativeStopIntro();

            finish();

            result = true;
        } else {
            result = super.onTouchEvent(motionEvent);
        }

        return result;
    }

    private void setMute(boolean mute) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Mutes or unmutes the whole music stream, not just this video.
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
    }

}
