/*
 * Hosts the game's OpenGL ES 2.0 surface and forwards input and lifecycle calls to the Native
 * bridge. Touch and key events arrive on the UI thread and go straight to Native handlers. The
 * nested Renderer runs on GLSurfaceView's render thread and calls native code to rebuild graphics
 * resources, resize and draw. queue lets other code run work on that render thread, and the host
 * must call resume and pause so rendering stops and restarts with it.
 */
package com.sylarix.fishdom.spooky;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sylarix.utility.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameSurfaceView extends GLSurfaceView implements Native.QueueAction {

    public GameSurfaceView(Context context) {
        super(context);
        initialize();
    }

    public GameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        // Lets the view take key focus from touch, so onKeyDown receives key events.
        setFocusableInTouchMode(true);
        // The client version and config chooser must be set before setRenderer, which starts the
        // render thread; true asks for a config with a depth buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);
        setRenderer(new Renderer());
    }

    @Override
    public void queue(Runnable action) {
        // The action runs later on the render thread, not on the caller's thread.
        queueEvent(action);
    }

    @Override
    public void resume() {
        super.onResume();
    }

    @Override
    public void pause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Native.handleWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // reach native code as their own codes rather than as DOWN or UP.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // A MOVE event carries the positions of all active pointers, so each finger is reported
        // separately; a single-pointer MOVE falls through and reports index 0.
        if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {
            for (int i = 0; i < pointerCount; i++) {
                int fingerid = event.getPointerId(i);
                float x = event.getX(i);
                float y = event.getY(i);

                Native.handleTouch(fingerid, action, (int) x, (int) y);
            }

            return true;
        }

        // For pointer down or up, the index of the changing pointer sits in the action's high
        // byte. For example, action 0x0105 gives masked action 5 and index 1. Coordinates are
        // truncated to whole pixels.
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
                >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int fingerid = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        Native.handleTouch(fingerid, action, (int) x, (int) y);

        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean result = true;

        switch (keycode) {
            case KeyEvent.KEYCODE_DEL: {
                Native.handleDeletePressed();
                break;
            }
            case KeyEvent.KEYCODE_ENTER: {
                Native.handleEnterPressed();
                break;
            }
            case KeyEvent.KEYCODE_BACK: {
                Native.handleBackPressed();
                break;
            }
            default: {
                // Unhandled keys return false, so the system's default key handling still runs.
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Every key-up is consumed, including keys whose key-down was not handled.
        return true;
    }

    private static class Renderer implements GLSurfaceView.Renderer {

        private static final Logger log = new Logger(Renderer.class.getSimpleName());

        /**
         * surfaceCreated persists across context loss, so the one-time notice fires once per
         * Renderer; surfaceChanged gates drawing until a valid size arrives.
         */
        private boolean surfaceCreated = false;
        private boolean surfaceChanged = false;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            log.verbose("onSurfaceCreated");

            // Runs on every surface creation, since a lost EGL context takes its GL objects with
            // it.
            nativeReinitializeGraphicsResources();

            if (!surfaceCreated) {
                surfaceCreated = true;

                Native.handleEglContextCreated();
            }

            // Drawing stays off until onSurfaceChanged accepts a size for this new surface.
            surfaceChanged = false;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            log.verbose("onSurfaceChanged: width=%d, height=%d", width, height);
            // The extension list is queried only for logging.
            String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
            log.verbose("GL_EXTENSIONS: %s", extensions);

            // Only landscape or square sizes are accepted. A portrait 720x1280 is rejected and
            // frames are skipped until a size like 1280x720 arrives.
            if (width > 0 && height > 0 && width >= height) {
                nativeResize(width, height);

                surfaceChanged = true;
            } else {
                log.warning("onSurfaceChanged: width=%d, height=%d is invalid", width, height);

                surfaceChanged = false;
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (surfaceChanged) {
                nativeRender();
            }
        }

        private static native void nativeReinitializeGraphicsResources();
        private static native void nativeRender();
        private static native void nativeResize(int width, int height);

    }

}
