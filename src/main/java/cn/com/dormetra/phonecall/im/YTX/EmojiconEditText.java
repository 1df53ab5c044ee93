package cn.com.dormetra.phonecall.im.YTX;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * The chat input. Emoji are plain Unicode text, so it is an EditText that keeps its input
 * connection at hand: the emoji panel's backspace sends its key events through it.
 */
public class EmojiconEditText extends EditText {
    /** The latest connection the input method opened; a plain one until then. */
    public InputConnection inputConnection;

    public EmojiconEditText(Context context) {
        super(context);
        inputConnection = new DirectInputConnection();
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        inputConnection = new DirectInputConnection();
    }

    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inputConnection = new DirectInputConnection();
    }

    /** Until an input method connects, key events go straight to this view. */
    private final class DirectInputConnection extends BaseInputConnection {
        DirectInputConnection() {
            super(EmojiconEditText.this, true);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return dispatchKeyEvent(event);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection != null) {
            inputConnection = connection;
        }
        return connection;
    }
}
