package cn.com.dormetra.phonecall.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

import unnamed.AppAttrs;
import unnamed.PrefsStore;
import unnamed.PushClient;

/**
 * The remote's direction pad. The view's background shows the pad at rest; a touch on the top,
 * bottom, left or right part or on the centre draws that part's pressed picture over it, and the
 * release sends the matching key (up, down, left, right, OK) to the box of the contact, with the
 * same sound and vibration as the other remote keys.
 */
public class ControlPanel extends View {
    /** Part of the half size, from the middle outward, that counts as the centre (OK) key. */
    private static final float CENTER_RATIO = 0.4f;

    private final Drawable[] pressedDrawables = new Drawable[5];
    private long contactId = -1;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int soundId;
    /** Index into pressedDrawables of the part being touched, or -1. */
    private int pressedPart = -1;

    public ControlPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.ControlPanelDrawable);
        pressedDrawables[0] = a.getDrawable(AppAttrs.Styleable.ControlPanelDrawable_topPressed);
        pressedDrawables[1] = a.getDrawable(AppAttrs.Styleable.ControlPanelDrawable_bottomPressed);
        pressedDrawables[2] = a.getDrawable(AppAttrs.Styleable.ControlPanelDrawable_leftPressed);
        pressedDrawables[3] = a.getDrawable(AppAttrs.Styleable.ControlPanelDrawable_rightPressed);
        pressedDrawables[4] = a.getDrawable(AppAttrs.Styleable.ControlPanelDrawable_centerPressed);
        a.recycle();
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setRemoteConfigure(Vibrator vibrator, SoundPool soundPool, int soundId) {
        this.vibrator = vibrator;
        this.soundPool = soundPool;
        this.soundId = soundId;
    }

    private int partAt(float x, float y) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float dx = x - cx, dy = y - cy;
        float half = Math.min(cx, cy);
        if (dx * dx + dy * dy <= half * half * CENTER_RATIO * CENTER_RATIO) {
            return 4;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    private static int keyCodeOf(int part) {
        switch (part) {
            case 0:
                return KeyEvent.KEYCODE_DPAD_UP;
            case 1:
                return KeyEvent.KEYCODE_DPAD_DOWN;
            case 2:
                return KeyEvent.KEYCODE_DPAD_LEFT;
            case 3:
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            case 4:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            default:
                return -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressedPart(partAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedPart >= 0 && partAt(event.getX(), event.getY()) != pressedPart) {
                    setPressedPart(-1);
                }
                return true;
            case MotionEvent.ACTION_UP:
                int part = pressedPart;
                setPressedPart(-1);
                if (part >= 0) {
                    sendKey(keyCodeOf(part));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressedPart(-1);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void setPressedPart(int part) {
        if (pressedPart != part) {
            pressedPart = part;
            invalidate();
        }
    }

    /** Same feedback and message as the other keys of MxRemoteActivity. */
    private void sendKey(int keyCode) {
        if (PrefsStore.isRemoteVoiceOn()) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
        if (PrefsStore.isRemoteVibrateOn()) {
            vibrator.vibrate(60);
        }
        if (keyCode > 0) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("keycode", String.valueOf(keyCode));
            PushClient.publishToUser(contactId, "mx.box.phone_remote", "online", data);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pressedPart >= 0) {
            Drawable d = pressedDrawables[pressedPart];
            if (d != null) {
                d.setBounds(0, 0, getWidth(), getHeight());
                d.draw(canvas);
            }
        }
    }
}
