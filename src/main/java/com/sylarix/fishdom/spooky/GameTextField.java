/*
 * Provides the text field that feeds keyboard input to the game's native code. GameTextField
 * routes Back, Delete and Enter to the view given by setView, whose own key handler reports them
 * natively. It also keeps the soft keyboard from opening a fullscreen editor. EditorActionListener
 * turns IME submit actions into an Enter, and TextChangedListener diffs the field's text on each
 * change to emit typed characters and deletes.
 */
package com.sylarix.fishdom.spooky;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.sylarix.utility.Logger;

public class GameTextField extends EditText {

    private static final Logger log = new Logger(GameTextField.class.getSimpleName());

    private View view;

    public GameTextField(Context context) {
        super(context);
    }

    public GameTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameTextField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Added after the parent's, which set imeOptions from the field's own.
        final InputConnection connection = super.onCreateInputConnection(outAttrs);

        // Stops the keyboard from replacing the screen with its fullscreen extract editor, as it
        // may in landscape.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

        return connection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log.verbose("onKeyDown: keyCode=%d", keyCode);

        boolean result;

        // setView must have been called before Back, Delete or Enter reach this field. Back moves
        // focus to that view and then falls through, forwarding the key like Delete and Enter.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK: {
                view.requestFocus();
            }
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER: {
                result = view.onKeyDown(keyCode, event);
                break;
            }
            default: {
                // Other keys are left to EditText, so they edit the text and trigger
                // TextChangedListener.
                result = super.onKeyDown(keyCode, event);
            }
        }

        return result;
    }

    public static class EditorActionListener implements TextView.OnEditorActionListener {

        private TextView textView;

        public EditorActionListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            log.verbose("onEditorAction: actionId=%d", actionId);

            // Actions from any other TextView are ignored and return false.
            if (textView == v) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                    // These four actions are reported as an Enter and consumed, so the editor does
                    // not run its own action.
                    case EditorInfo.IME_ACTION_SEND: {
                        Native.handleEnterPressed();

                        return true;
                    }
                }
            }

            return false;
        }
    }

    public static class TextChangedListener implements TextWatcher {

        private static final Logger log = new Logger(TextChangedListener.class.getSimpleName());

        /**
         * Snapshot of the text before the current edit; for each edit beforeTextChanged runs
         * before afterTextChanged, so this is set when read.
         */
        private String text;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            log.verbose("beforeTextChanged: s=%s, start=%d, count=%d, after=%d", s.toString(),
                        start, count, after);

            text = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            log.verbose("onTextChanged: s=%s, start=%d, before=%d, count=%d", s.toString(), start,
                        before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            log.verbose("afterTextChanged: s=" + s.toString());

            // Only lengths are compared, and added characters are taken from the end. For example,
            // "ab" to "abcd" sends 'c' then 'd', while "abcd" to "ab" gives delta -2 and sends two
            // deletes. An equal-length change sends nothing.
            int delta = s.length() - text.length();

            if (delta > 0) {
                String insert = s.subSequence(text.length(), s.length()).toString();

                for (char c : insert.toCharArray()) {
                    Native.handleKeyPressed(c);
                }
            } else {
                for (int i = delta; i < 0; ++i) {
                    deleteBackward();
                }
            }

            // Refreshed so the next diff starts from the current text.
            text = s.toString();
        }

        private void deleteBackward() {
            log.debug("deleteBackward");

            Native.handleDeletePressed();
        }

    }

}
