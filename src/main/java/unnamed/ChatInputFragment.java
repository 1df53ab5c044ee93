/*
 * Provides a chat screen's input bar: text with emoji, a rich panel for gallery and camera photos,
 * and hold-to-talk voice recording. It also holds voice-message playback in static fields shared
 * by every instance. Listeners attached in onActivityViewCreated route mode changes through
 * setInputMode, which stores the InputMode and has updateViewsForMode redraw the panels, focus and
 * soft keyboard. Sends pass canSendMessage and isImAvailable, then go to AppInitializer with a
 * callback that sets the message status. Recording runs from touch down to touch up on the hold
 * button, while a 200 ms timer polls the amplitude and enforces a 60 second limit.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.phonecall.im.YTX.CCPDotView;
import cn.com.dormetra.phonecall.im.YTX.EmojiGrid;
import cn.com.dormetra.phonecall.im.YTX.EmojiconEditText;
import cn.com.dormetra.ui.activity.BaseActivity;
import cn.com.dormetra.ui.activity.PickAndCropPhotoActivity;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public final class ChatInputFragment extends BaseFragment {
    /**
     * Six volume levels; refreshVolumeIcon maps the recorder amplitude onto an index in this
     * array, so its length sets the scale.
     */
    private static int[] volumeIcons = {
        R.drawable.record_volume_1, R.drawable.record_volume_2, R.drawable.record_volume_3, R.drawable.record_volume_4, R.drawable.record_volume_5, R.drawable.record_volume_6
    };
    /**
     * Numbers the per-recording copies. It is incremented before each copy so every kept recording
     * gets its own file, and being static it keeps counting across fragment instances.
     */
    private static int tempAudioIndex = 0;
    /**
     * The playback state below is static, so at most one voice message plays at a time across all
     * instances; releasePlayback clears it.
     */
    private static MediaPlayer player = null;
    /**
     * The message now playing or being downloaded for playback. It is compared by identity to
     * toggle playback and to drop late download results.
     */
    private static ChatMessage playingMessage = null;
    private static ImageView animatedView = null;
    private static int[] animationFrames = null;
    /**
     * Ticks every 300 ms to step animatedView through animationFrames; stopVoiceAnimation cancels
     * it.
     */
    private static Timer animationTimer = null;
    /**
     * Incoming messages use the left frames, the local user's messages the right frames.
     */
    private static int[] leftAnimationFrames = {
        R.drawable.voice_play_left_1, R.drawable.voice_play_left_2, R.drawable.voice_play_left_3
    };
    private static int[] rightAnimationFrames = {
        R.drawable.voice_play_right_1, R.drawable.voice_play_right_2, R.drawable.voice_play_right_3
    };
    private View bottomPanel;
    private View richPanel;
    private SessionFragment sessionFragment;
    private EmojiconEditText inputEdit;
    private ImageView voiceButton;
    private CheckBox emojiCheckBox;
    private ImageView richButton;
    private Button sendButton;
    private Button holdToTalkButton;
    private View galleryButton;
    private View cameraButton;
    private ViewPager emojiPager;
    private CCPDotView emojiDots;
    private EmojiPagerAdapter emojiAdapter;
    private View holdView;
    private ImageView holdIcon;
    private ViewStub recordingHintStub;
    private View recordingHintView;
    private View recordingNormalView;
    private View recordingCancelView;
    private ImageView volumeImage;
    private TextView remainingTimeText;
    private View contentView;
    private View inputPanel;
    /**
     * Needed once views exist: onPause, updateEnabledState and the send paths use it without a
     * check, while initViews skips setup when it is null.
     */
    Conversation conversation = null;
    /**
     * Change this only through setInputMode so the views are redrawn.
     */
    private unnamed.ChatInputFragment.InputMode inputMode = unnamed.ChatInputFragment.InputMode.NONE;
    /**
     * Ignores events from any group other than this conversation's. For codes 121 and 122 whose
     * first argument is the local user, it re-checks whether input stays enabled.
     */
    BatchedNotifier.Listener<ChatGroup> messageEventListener = new BatchedNotifier.Listener() {
        @Override
        public final void onChanged(Object source, int code, Object[] args) {
            ChatGroup group = (ChatGroup) source;
            if (conversation.getContact() != group)
                return;
            switch (code) {
            case 121:
            case 122:
                if (args.length > 0 && args[0] == Contact.self)
                    updateEnabledState();
                break;
            default:
                break;
            }
        }
    };
    private View.OnClickListener disableHoldClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            parentCallback.setHoldEnabled(false);
        }
    };
    /**
     * Tapping the hold view or its icon asks the parent to enable hold.
     */
    private View.OnClickListener enableHoldClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            parentCallback.setHoldEnabled(true);
        }
    };
    /**
     * The edit is made non-focusable in modes other than KEYBOARD and EMOJI, so a tap first
     * restores touch focusability, then focuses and switches to KEYBOARD.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
        	inputEdit.setFocusableInTouchMode(true);
        	inputEdit.requestFocus();
            setInputMode(unnamed.ChatInputFragment.InputMode.KEYBOARD);
        }
    };
    private View.OnFocusChangeListener editFocusListener = new View.OnFocusChangeListener() {
        @Override
        public final void onFocusChange(View view, boolean hasFocus) {
            // The emoji panel focuses the edit itself and stays in EMOJI mode.
            if (hasFocus && inputMode != unnamed.ChatInputFragment.InputMode.EMOJI)
                setInputMode(unnamed.ChatInputFragment.InputMode.KEYBOARD);
        }
    };
    /**
     * Only afterTextChanged acts: each edit re-checks whether the send button replaces the rich
     * button.
     */
    TextWatcher inputWatcher = new TextWatcher() {
    	@Override
    	public final void onTextChanged(CharSequence s, int start, int before, int count) {
    		
    	}

    	@Override
    	public final void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {
    		
    	}

    	@Override
    	public final void afterTextChanged(Editable s) {
    		updateSendButton();
    	}
    };
    /**
     * Sends only when the conversation allows it and IM is logged in. Empty text sends nothing;
     * otherwise the edit is cleared first and the text is wrapped in a message from Contact.self
     * stamped with the current time in seconds.
     */
    private View.OnClickListener sendTextListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (canSendMessage()) {
                boolean imAvailable = true;
                if (!isImAvailable())
                    imAvailable = false;
                if (imAvailable) {
                    String text = inputEdit.getText().toString();
                    if (text.length() != 0) {
                    	inputEdit.setText("");
                        ChatMessage message = ChatMessage.createTextMessage(conversation, System.currentTimeMillis() / 1000L, Contact.self, text, 0, -1L);
                        sendTextMessage(message);
                    }
                }
            }
        }
    };
    /**
     * Toggles between AUDIO_RECORD and KEYBOARD. Entering recording is refused with a title-bar
     * tip while the parent reports a meeting in progress.
     */
    private View.OnClickListener voiceToggleListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (inputMode == unnamed.ChatInputFragment.InputMode.AUDIO_RECORD) {
                setInputMode(unnamed.ChatInputFragment.InputMode.KEYBOARD);
                return;
            }
            if (parentCallback.isInMeeting()) {
                getTitleBar().showTip("已经在会议中，不能发送录音");
            } else {
                setInputMode(unnamed.ChatInputFragment.InputMode.AUDIO_RECORD);
            }
        }
    };
    /**
     * Maps MotionEvent actions: DOWN (0) starts, UP (1) and CANCEL (3) stop, and MOVE (2) updates
     * the cancel hint. Returning false leaves the event unconsumed, so the button still does its
     * own handling.
     */
    private View.OnTouchListener holdTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
            default:
                break;

            case 0:
                startRecording(motionEvent);
                break;

            case 1:
            case 3:
                stopRecording(motionEvent);
                break;

            case 2:
                updateRecordingHint(motionEvent);
                break;
            }
            return false;
        }
    };
    /**
     * Checking the emoji box enters EMOJI and unchecking returns to KEYBOARD. updateViewsForMode
     * detaches this listener while it syncs the box, so that sync does not loop back here.
     */
    private CompoundButton.OnCheckedChangeListener emojiCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked)
                setInputMode(unnamed.ChatInputFragment.InputMode.EMOJI);
            else
                setInputMode(unnamed.ChatInputFragment.InputMode.KEYBOARD);
        }
    };
    /**
     * Keeps the dot indicator on the same page as the emoji pager.
     */
    private ViewPager.OnPageChangeListener emojiPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageSelected(int position) {
            emojiDots.setSelectedDot(position);
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public final void onPageScrollStateChanged(int state) {
        }
    };
    private EmojiGrid.EmojiSelectListener emojiSelectListener = new EmojiGrid.EmojiSelectListener() {
        @Override
        public final void onEmojiSelected(String emoji) {
            // If the edit lacks focus, it is focused in EMOJI mode, which editFocusListener leaves
            // unchanged, so the emoji panel stays open.
            if (inputEdit != null && emoji != null) {
                if (!inputEdit.isFocused()) {
                	inputEdit.setFocusableInTouchMode(true);
                	inputEdit.requestFocus();
                    setInputMode(unnamed.ChatInputFragment.InputMode.EMOJI);
                }
                int selectionStart = inputEdit.getSelectionStart();
                int selectionEnd = inputEdit.getSelectionEnd();
                // A negative selection start means there is no cursor, so the emoji is appended.
                // Otherwise it replaces the selected range; min and max handle a backward
                // selection, e.g. start 7 and end 3 replace 3 to 7, and an empty selection just
                // inserts.
                if (selectionStart < 0)
                	inputEdit.append(emoji);
                else
                    inputEdit.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), emoji, 0, emoji.length());
            }
        }

        @Override
        public final void onBackspace() {
            // Deletes as a hardware key would, by sending DEL (keycode 67) down then up through
            // the edit's input connection. It does nothing before an input connection exists.
            if (inputEdit != null && inputEdit.inputConnection != null) {
            	inputEdit.inputConnection.sendKeyEvent(new KeyEvent(0, 67));
            	inputEdit.inputConnection.sendKeyEvent(new KeyEvent(1, 67));
            }
        }
    };
    /**
     * Pressing while in RICH_IM closes to NONE; pressing from any other mode opens RICH_IM.
     */
    private View.OnClickListener richToggleListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (inputMode == unnamed.ChatInputFragment.InputMode.RICH_IM)
                setInputMode(unnamed.ChatInputFragment.InputMode.NONE);
            else
                setInputMode(unnamed.ChatInputFragment.InputMode.RICH_IM);
        }
    };
    /**
     * Opens the photo picker to choose from the gallery without cropping, using request code 1,
     * which onActivityResult checks, then closes the panels.
     */
    private View.OnClickListener galleryClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (canSendMessage()) {
                boolean imAvailable = true;
                if (!isImAvailable())
                    imAvailable = false;
                if (imAvailable) {
                    Intent intent = new Intent(getActivity(), PickAndCropPhotoActivity.class);
                    intent.putExtra("takePhoto", false);
                    intent.putExtra("needCrop", false);
                    startActivityForResult(intent, 1);
                    setInputMode(unnamed.ChatInputFragment.InputMode.NONE);
                }
            }
        }
    };
    /**
     * Same as the gallery button, but asks the picker to take a photo; the input mode is left as
     * it is.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            if (canSendMessage()) {
                boolean imAvailable = true;
                if (!isImAvailable())
                    imAvailable = false;
                if (imAvailable) {
                    Intent intent = new Intent(getActivity(), PickAndCropPhotoActivity.class);
                    intent.putExtra("takePhoto", true);
                    intent.putExtra("needCrop", false);
                    startActivityForResult(intent, 1);
                }
            }
        }
    };
    /**
     * Start time of the current recording. 0 means not recording, which startRecording,
     * stopRecording and updateRecordingHint use as the flag.
     */
    private long recordStartTime = 0L;
    private MediaRecorder mediaRecorder = null;
    /**
     * Polls the amplitude every 200 ms while recording; stopRecording cancels it.
     */
    private Timer volumeTimer = null;
    ChatInputCallback parentCallback;

    public ChatInputFragment(Conversation conversation, ChatInputCallback chatInputCallback)
    { 
        this.conversation = conversation;
        parentCallback = chatInputCallback;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.chat_input_fragment;
    }

    @Override
    public final void initViews(View view) {
        inputEdit = (EmojiconEditText)view.findViewById(R.id.chat_input_edit);
        voiceButton = (ImageView)view.findViewById(R.id.chat_voice_button);
        emojiCheckBox = (CheckBox)view.findViewById(R.id.chat_emoji_checkbox);
        richButton = (ImageView)view.findViewById(R.id.chat_rich_button);
        sendButton = (Button)view.findViewById(R.id.chat_send_button);
        holdToTalkButton = (Button)view.findViewById(R.id.chat_hold_to_talk);
        emojiPager = (ViewPager)view.findViewById(R.id.chat_emoji_pager);
        emojiDots = (CCPDotView)view.findViewById(R.id.chat_emoji_dots);
        galleryButton = view.findViewById(R.id.chat_gallery_button);
        cameraButton = view.findViewById(R.id.chat_camera_button);
        holdView = view.findViewById(R.id.chat_hold_view);
        holdIcon = (ImageView)view.findViewById(R.id.chat_hold_icon);
        recordingHintStub = (ViewStub)view.findViewById(R.id.chat_recording_stub);
        contentView = view.findViewById(R.id.chat_input_content);
        inputPanel = view.findViewById(R.id.chat_input_panel);
        bottomPanel = view.findViewById(R.id.chat_bottom_panel);
        richPanel = view.findViewById(R.id.chat_rich_panel);
        // Without a conversation, no emoji pager, draft or session fragment is set up.
        if (conversation != null) {
        	inputPanel.setVisibility(0);
            updateEnabledState();
            emojiAdapter = new EmojiPagerAdapter(getFragmentManager(), emojiSelectListener);
            emojiPager.setAdapter(emojiAdapter);
            emojiPager.setCurrentItem(0);
            emojiPager.setOnPageChangeListener(emojiPageListener);
            emojiDots.setDotCount(emojiAdapter.getPageCount());
            // Restores the draft that onPause saved.
            if (!TextUtils.isEmpty(conversation.getSubject())) {
            	inputEdit.setText(conversation.getSubject());
            }
            // Applies the initial mode, which is NONE unless it was set earlier.
            updateViewsForMode();
            // The session fragment gets this fragment and is placed in the chat session container.
            sessionFragment = new SessionFragment(conversation, this);
            ((BaseActivity)getActivity()).addFragment(R.id.chat_session_container, sessionFragment, false, null);
        }
    }

    /**
     * Listeners are attached here, after initViews has looked up all the views they use.
     */
    @Override
    public final void onActivityViewCreated(final Activity act, View view) {
        holdView.setOnClickListener(enableHoldClickListener);
        holdIcon.setOnClickListener(enableHoldClickListener);
        inputEdit.setOnClickListener(editClickListener);
        inputEdit.setOnFocusChangeListener(editFocusListener);
        inputEdit.addTextChangedListener(inputWatcher);
        sendButton.setOnClickListener(sendTextListener);
        voiceButton.setOnClickListener(voiceToggleListener);
        emojiCheckBox.setOnCheckedChangeListener(emojiCheckedListener);
        richButton.setOnClickListener(richToggleListener);
        galleryButton.setOnClickListener(galleryClickListener);
        cameraButton.setOnClickListener(cameraClickListener);
        holdToTalkButton.setOnTouchListener(holdTouchListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Keeps the current text as the conversation subject so initViews can restore it as a
        // draft.
        String text = inputEdit.getText().toString();
        conversation.setSubject(text, true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Listens for group changes from resume on; onDestroy removes the listener.
        ChatGroup.addChangeListener(messageEventListener);
    }

    @Override
    public final void onDestroy() {
        ChatGroup.removeChangeListener(messageEventListener);
        // Stops voice playback, whose static state would otherwise outlive the fragment.
        releasePlayback();
        super.onDestroy();
    }

    /**
     * Applies only to group conversations: input stays enabled while the group is not dismissed
     * and still lists the local user as a member. The send and hold buttons are not touched here.
     */
    private void updateEnabledState() {
        if (conversation.hasContact()) {
            boolean enabled;
            if (!conversation.getContact().isDismissed() && conversation.getContact().hasSelfMember())
                enabled = true;
            else
                enabled = false;
            voiceButton.setEnabled(enabled);
            inputEdit.setEnabled(enabled);
            emojiCheckBox.setEnabled(enabled);
            richButton.setEnabled(enabled);
        }
    }

    /**
     * Resets every panel to its default first (panels hidden, edit and emoji box visible), so each
     * case only turns on what its mode needs. Visibility 0, 4 and 8 are VISIBLE, INVISIBLE and
     * GONE.
     */
    private void updateViewsForMode()
    { 
    	bottomPanel.setVisibility(8);
    	richPanel.setVisibility(8);
    	emojiDots.setVisibility(8);
    	emojiPager.setVisibility(8);
    	holdToTalkButton.setVisibility(8);
    	inputEdit.setVisibility(0);
    	emojiCheckBox.setVisibility(0);
     switch(inputMode) {
     default:
         break;
     case EMOJI:
    	 bottomPanel.setVisibility(0);
    	 emojiPager.setVisibility(0);
    	 emojiDots.setVisibility(0);
         // 48 is SOFT_INPUT_ADJUST_NOTHING, so the emoji panel does not resize the window.
         getActivity().getWindow().setSoftInputMode(48);
         break;
     case RICH_IM:
    	 bottomPanel.setVisibility(0);
    	 richPanel.setVisibility(0);
         break;
     case AUDIO_RECORD:
    	 holdToTalkButton.setVisibility(0);
    	 // INVISIBLE rather than GONE keeps the bar's layout while the hold button shows.
    	 inputEdit.setVisibility(4);
    	 emojiCheckBox.setVisibility(4);
         break;
     }
        // KEYBOARD shows the soft keyboard with SOFT_INPUT_ADJUST_RESIZE (16). EMOJI keeps focus
        // for the cursor but hides the keyboard. The other modes make the edit non-focusable so it
        // cannot raise the keyboard.
        if (inputMode == InputMode.KEYBOARD) {
        	inputEdit.setFocusableInTouchMode(true);
        	inputEdit.requestFocus();
            ViewUtils.showSoftInput2(getActivity(), inputEdit);
            getActivity().getWindow().setSoftInputMode(16);
        } 
        else if (inputMode == InputMode.EMOJI) {
        	inputEdit.setFocusableInTouchMode(true);
        	inputEdit.requestFocus();
            ViewUtils.hideSoftInput(getActivity(), inputEdit);
        } 
        else {
        	inputEdit.setFocusable(false);
            ViewUtils.hideSoftInput(getActivity(), inputEdit);
        }
        // The voice button offers the other mode: a keyboard icon while recording, a voice icon
        // otherwise.
        if (inputMode == InputMode.AUDIO_RECORD) {
        	voiceButton.setImageResource(R.drawable.chat_btn_to_keyboard);
        	voiceButton.setContentDescription("键盘");
        } else {
        	voiceButton.setImageResource(R.drawable.chat_btn_to_voice);
        	voiceButton.setContentDescription("语音");
        }
        // The listener is removed while the check state is set, so setChecked does not call
        // setInputMode again from inside this redraw.
        emojiCheckBox.setOnCheckedChangeListener(null);
        emojiCheckBox.setChecked(inputMode == InputMode.EMOJI);
        emojiCheckBox.setOnCheckedChangeListener(emojiCheckedListener);
        // Runs last because it reads the edit visibility set above.
        updateSendButton();
    }

    /**
     * The single entry point for mode changes: it logs the new mode, stores it and redraws.
     */
    private void setInputMode(unnamed.ChatInputFragment.InputMode newMode)
    {
    	FileLogger.debug(new Object[] {
    			newMode
        });
        inputMode = newMode;
        updateViewsForMode();
    }

    @Override
    public final void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // Hiding the fragment while typing drops to NONE, which also hides the soft keyboard.
        if (hidden && inputMode == InputMode.KEYBOARD)
            setInputMode(unnamed.ChatInputFragment.InputMode.NONE);
    }

    /**
     * The send and rich buttons share one spot. Text that is non-blank after trimming, in a
     * visible edit, shows send and hides rich; e.g. " hi " shows send, while "   " keeps rich.
     * INVISIBLE keeps the layout from shifting.
     */
    private void updateSendButton() {
        boolean hasText;
        if (inputEdit.getText().toString().trim().length() > 0 && inputEdit.getVisibility() == 0)
            hasText = true;
        else
            hasText = false;
        int richVisibility;
        int sendVisibility;
        if (hasText)
            richVisibility = 4;
        else
            richVisibility = 0;
        richButton.setVisibility(richVisibility);
        if (hasText) {
            sendVisibility = 0;
        } else {
            sendVisibility = 4;
        }
        sendButton.setVisibility(sendVisibility);
    }

    /**
     * Peer chats need a connected contact; otherwise a rich-text prompt carrying a link with the
     * peer's id is passed to ChatMessage.createContactRichText and false is returned. Group chats
     * need an undismissed group with the local user as a member, else a toast is shown. A
     * conversation with neither returns false.
     */
    public final boolean canSendMessage()
    { 
        if (conversation.hasPeer()) {
            Contact contact = conversation.getPeer();
            if (contact.isConnected())
                return true;
            String s = (new StringBuilder("您还不是TA的好友。请先发送好友验证请求，对方通过后才能通话和聊天。<a href=\"addcontact://")).append(contact.getId()).append("\">发送好友验证</a>").toString();
            ChatMessage.createContactRichText(contact, s, '\001');
        } else
        if (conversation.hasContact())
        {
            ChatGroup chatGroup = conversation.getContact();
            if (!chatGroup.isDismissed() && chatGroup.hasSelfMember())
                return true;
            ViewUtils.showToast("此群已被删除或您已离开此群");
        }
        return false;
    }

    // Shows a toast and returns false while the IM service is not ready.
    static boolean isImAvailable() {
        if (!AppInitializer.loggedIn) {
            ViewUtils.showToast("IM即时消息系统状态异常，建议重新登录");
            return false;
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK from the photo picker is handled. The picked image arrives as a "uri"
        // extra.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = (Uri) intent.getExtras().get("uri");
            Bitmap bitmap = null;
            try {
            	ContentResolver contentResolver = getActivity().getContentResolver();
            	// Reads only the bounds first, so a large photo is not decoded at full size to
            	// measure it.
            	BitmapFactory.Options options = BitmapUtils2.decodeBounds(contentResolver, uri);
                if (options != null && options.outWidth >= 0 && options.outHeight >= 0) {
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    // Images over 1024 px on either side are subsampled by the larger ratio cut to
                    // an int; e.g. 3000x2000 gives max(2.93, 1.95) = 2.93, a sample size of 2.
                    if (options.outWidth > 1024 || options.outHeight > 1024)
                        decodeOptions.inSampleSize = (int)Math.max((float)options.outWidth / 1024F, (float)options.outHeight / 1024F);
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                    inputStream.close();
                }
            }
            catch (Exception exception) {
                // Any failure while reading the image ends the handling with a log entry and no
                // toast.
                FileLogger.errorWithThrowable(null, exception, "", new Object[0]);
                return;
            }
            // Null covers a failed decode and bounds that failed the check above.
            if (bitmap == null) {
                FileLogger.error("bmp == null");
                ViewUtils.showToast("发送图片失败");
                return;
            }
            // A copy from BitmapUtils2.scaleBitmap with 480 by 480 goes into the message alongside
            // the full decoded bitmap.
            Bitmap thumbnail = BitmapUtils2.scaleBitmap(bitmap, 480, 480);
            ChatMessage message = ChatMessage.createImageMessageFromBitmap(conversation, System.currentTimeMillis() / 1000L, Contact.self, thumbnail, bitmap);
            sendImageMessage(message);
        }
    }

    /**
     * Sends the raw text of a text message; the assertion fails on any other content. The callback
     * sets status 1 on success and 2 on failure on the same ChatMessage object.
     */
    final void sendTextMessage(final ChatMessage message)
    {
        Assert.assertTrue(message.getContent() instanceof ChatMessage.TextContent);
        String text = ((ChatMessage.TextContent)message.getContent()).getRawText();
        ApiClient.RequestCallback callback = new ApiClient.RequestCallback() {
            @Override
            public final void onSuccess(Object result) {
                message.setStatus(1);
            }

            @Override
            public final void onFailure(int errorCode, Object result) {
                message.setStatus(2);
            }
        };
        AppInitializer.sendText(text, conversation, callback);
    }

    /**
     * Uploads the file at getFilePath(false), with the same status 1 or 2 scheme as text.
     */
    private void sendImageMessage(final ChatMessage message) {
        Assert.assertTrue(message.getContent() instanceof ChatMessage.ImageContent);
        String path = ((ChatMessage.ImageContent)message.getContent()).getFilePath(false);
        ApiClient.RequestCallback callback = new ApiClient.RequestCallback() {
            @Override
            public final void onSuccess(Object result){
                FileLogger.warn("sendImage ok");
                message.setStatus(1);
            }

            @Override
            public final void onFailure(int errorCode, Object result) {
                FileLogger.warn("sendImage failed");
                message.setStatus(2);
            }
        };
        AppInitializer.sendImage(path, conversation, callback);
    }

    /**
     * Resends only messages the local user wrote. The timestamp is reset to now and the status to
     * 0, then the message is routed by type: 1001 to text, 1004 to image. Other types only get the
     * reset.
     */
    public final void dispatchPendingMessage(ChatMessage message)
    {
        if (!message.isSelf()) {
            return;
        }
        message.setTimestamp(Calendar.getInstance());
        message.setStatus(0);
        switch (message.getType()) {
        case 1001:
            sendTextMessage(message);
            break;
        case 1004:
            sendImageMessage(message);
            break;
        default:
            break;
        }
    }

    /**
     * Only the first DOWN starts a recorder, since recordStartTime stays nonzero until
     * stopRecording clears it; later calls just refresh the hint. The hint layout is inflated on
     * first use and the stub reference dropped, so it is not inflated twice.
     */
    public final void startRecording(MotionEvent motionEvent) {
    	if(canSendMessage())
    	{
    		if (recordStartTime == 0L) {
	            recordStartTime = System.currentTimeMillis();
	            if (recordingHintStub != null) {
	                recordingHintStub.inflate();
	                recordingHintStub = null;
	                View view = getView();
	                recordingHintView = view.findViewById(R.id.recording_hint_root);
	                recordingNormalView = view.findViewById(R.id.recording_normal);
	                recordingCancelView = view.findViewById(R.id.recording_cancel);
	                volumeImage = (ImageView)view.findViewById(R.id.recording_volume);
	                remainingTimeText = (TextView)view.findViewById(R.id.recording_remaining);
	            }
	            String tempPath = getTempAudioPath();
	            File file = new File(tempPath);
	            // A leftover non-empty temp file is removed before recording into the same fixed
	            // path.
	            if (file.length() > 0L)
	                file.delete();
	            mediaRecorder = AudioRecorderHelper.startRecording(tempPath);
	            volumeTimer = new Timer("mRefreshVolumeTimer");
	            // Runs on a timer thread; refreshVolumeIcon posts its view work to the main
	            // thread.
	            volumeTimer.schedule(new TimerTask() {
	                @Override
	                public final void run() {
	                    refreshVolumeIcon();
	                }
	            }, 200L, 200L);
	        }
	        // Hides the countdown, which refreshVolumeIcon shows after 50 seconds.
	        remainingTimeText.setVisibility(8);
	        updateRecordingHint(motionEvent);
    	}
    }

    public final void stopRecording(MotionEvent motionEvent)
    { 
       	// Also reached from refreshVolumeIcon at the time limit with a null event, which counts as
       	// not cancelled.
       	if (recordingHintView != null)
            recordingHintView.setVisibility(4);
        if (volumeTimer != null)
        {
            volumeTimer.cancel();
            volumeTimer = null;
        }
           if(mediaRecorder != null)
           {
        	   MediaRecorder recorder = mediaRecorder;
               try {
                   // stop can throw, but reset and release still run in finally, so the recorder
                   // is always freed.
                   recorder.stop();
               }
               catch(Exception exception) {
                   exception.printStackTrace();
                   FileLogger.errorWithThrowable(null, exception, "", new Object[0]);
               }
               finally {
                   recorder.reset();
                   recorder.release();
               }
               mediaRecorder = null;
               if (recordStartTime != 0L) 
               {
                   String tempPath = getTempAudioPath();
                   File tempFile = new File(tempPath);
                   // Releasing above the cancel line discards the recording.
                   if (motionEvent != null && isInCancelZone(motionEvent)) 
                   {
                       tempFile.delete();
                   }
                   else
                   {
                       // The temp file is copied to a numbered path, e.g.
                       // audio_to_restore_temp3.amr for the third kept recording. The copy is what
                       // gets uploaded, so the next recording can reuse the temp path.
                       tempAudioIndex = 1 + tempAudioIndex;
                       StringBuilder pathBuilder = new StringBuilder();
                       String cacheDir = AppContext.getCacheDirPath(true);
                       pathBuilder.append(cacheDir).append("audio_to_restore_temp").append(tempAudioIndex).append(".amr");
                       String restorePath = pathBuilder.toString();
                       AppContext.copyFile(tempPath, restorePath);
                       // The duration comes from loading the file into a throwaway MediaPlayer. A
                       // null player means the file could not be opened and counts as a failed
                       // recording.
                       MediaPlayer probePlayer = MediaPlayer.create(PhoneCallApplication.getInstance(), Uri.parse(tempPath));
                       if (probePlayer != null)
                       {
                           int duration = probePlayer.getDuration();
                           probePlayer.release();
                           // Recordings under one second are rejected and both files deleted.
                           if (duration < 1000) 
                           {
                               ViewUtils.showToast("录音时间太短");
                               (new File(tempPath)).delete();
                               File restoreFile = new File(restorePath);
                               if (restorePath != null)
                                   restoreFile.delete();
                           } else 
                           {
                               final ChatMessage message = ChatMessage.createAudioMessage(conversation, System.currentTimeMillis() / 1000L, getTempAudioPath(), "amr", duration);
                               Assert.assertTrue(message.getContent() instanceof ChatMessage.AudioContent);
                               // AudioSendCallback deletes the uploaded copy when the upload ends,
                               // on success or failure.
                               AudioSendCallback audioSendCallback = new AudioSendCallback(this, message, restorePath);
                               AppInitializer.sendAudio(restorePath, duration, conversation, audioSendCallback);
                           }
                       } else
                       {
                           ViewUtils.showToast("录音失败");
                       }
                   }
                   // Cleared here, or below when no recorder started. This lets the next down
                   // event start a new recording.
                   recordStartTime = 0L;
               }
           }
           else if (recordStartTime != 0L)
           {
               // A start time with no recorder means AudioRecorderHelper.startRecording gave back
               // null.
               ViewUtils.showToast("录音失败");
               recordStartTime = 0L;
           }
    }

    /**
     * Shows the hint only while recording, and picks the normal or cancel view by finger position;
     * a null event keeps the current choice. Before the stub is inflated there is nothing to
     * update.
     */
    public final void updateRecordingHint(MotionEvent motionEvent)
    { 
        if (recordingHintView == null)
            return;
        if (recordStartTime == 0L) 
        {
            recordingHintView.setVisibility(4);
        } else 
        {
            recordingHintView.setVisibility(0);
            if (motionEvent != null) 
            {
                if (isInCancelZone(motionEvent)) 
                {
                    recordingNormalView.setVisibility(8);
                    recordingCancelView.setVisibility(0);
                } else 
                {
                    recordingNormalView.setVisibility(0);
                    recordingCancelView.setVisibility(8);
                }
            }
        }
    }

    /**
     * Runs on the volume timer thread. getMaxAmplitude returns 0 to 32767; a recorder already
     * stopped throws IllegalStateException, and that tick is skipped.
     */
    final void refreshVolumeIcon() {
        // Map the recorder amplitude onto one of the volume icons.
        MediaRecorder recorder = mediaRecorder;
        if (recorder == null)
            return;
        double level;
        try {
            level = recorder.getMaxAmplitude();
        }
        catch (IllegalStateException exception) {
            return;
        }
        // level = 1.2 * (amp / 32767 * 6 + 0.5), clamped to 0..5 and then truncated. Silence gives
        // 0.6, index 0; an amplitude of 16384 gives 1.2 * 3.5 = 4.2, index 4; full scale gives
        // 7.8, clamped to 5.
        level = Math.min(Math.max(0.0D, (1.2D * ((level / 32767D) * (double)volumeIcons.length + 0.5D))), 
        		(double)(-1 + volumeIcons.length));
        ImageView imageView = volumeImage;
        int index = (int)level;
        setImageResourceOnUi(imageView, volumeIcons[index]);
        // The time check runs on the main thread because it touches views and may call
        // stopRecording.
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                long elapsed = System.currentTimeMillis() - recordStartTime;
                // After 50 s a countdown shows the whole seconds left, e.g. 52.3 s elapsed shows
                // 60 - 52 = 8.
                if (elapsed > 50000L) 
                {
                    remainingTimeText.setVisibility(0);
                    TextView textView = remainingTimeText;
                    Object[] formatArgs = new Object[1];
                    long remainingSeconds = 60L - elapsed / 1000L;
                    formatArgs[0] = Long.valueOf(remainingSeconds);
                    String hint = String.format("您还可以说 %d 秒", formatArgs);
                    textView.setText(hint);
                }
                // At 60 s the recording stops with a null event, so it is kept and sent rather
                // than cancelled.
                if (elapsed >= 60000L)
                    stopRecording(((MotionEvent) (null)));
            }
        });
    }

    /**
     * A single fixed temp path in the cache dir, reused by every recording.
     */
    private static String getTempAudioPath()
    {
        return (new StringBuilder()).append(AppContext.getCacheDirPath(true)).append("audio_temp.amr").toString();
    }

    // The finger cancels when it is above the midpoint between the hold button and the bottom of the hint view.
    private boolean isInCancelZone(MotionEvent motionEvent)
    {
        if(motionEvent == null)
            return false;
        int touchY = (int)motionEvent.getRawY();
        int[] location = new int[2];
        holdToTalkButton.getLocationOnScreen(location);
        int buttonTop = location[1];
        recordingHintView.getLocationOnScreen(location);
        int hintBottom = location[1] + recordingHintView.getHeight();
        // E.g. a button top at y 1500 and a hint bottom at y 1100 give a threshold of 1300, so a
        // finger at y 1250 cancels. Raw screen Y is used so it matches getLocationOnScreen.
        int threshold = (buttonTop + hintBottom) / 2;
        if(touchY < threshold)
            return true;
        return false;
    }

    /**
     * Stops the player and the animation and forgets the playing message; playback completion and
     * playback errors end here too.
     */
    private static void releasePlayback()
    {
        releasePlayer();
        stopVoiceAnimation();
        playingMessage = null;
    }

    /**
     * Compares identity, so an equal but different message object does not count.
     */
    public static boolean isPlayingMessage(ChatMessage message)
    {
        return playingMessage == message;
    }

    /**
     * Tapping the playing message stops it, and tapping another switches to it; non-audio messages
     * are ignored. A missing file is downloaded first and played only if the message is still
     * current when the download ends, so a later tap wins.
     */
    public static void playVoiceMessage(final ChatMessage message, final ImageView imageView)
    {
        if(message.getContent() instanceof ChatMessage.AudioContent) {
            if(isPlayingMessage(message)) {
                releasePlayback();
            } else 
            {
                playingMessage = message;
                final ChatMessage.AudioContent audioContent = (ChatMessage.AudioContent)message.getContent();
                final String path = audioContent.getFilePath();
                File file = new File(path);
                if(file.exists()) {
                    playAudioFile(path);
                    startVoiceAnimation(imageView, message.isSelf());
                } else {
                    ApiClient.RequestCallback callback = new ApiClient.RequestCallback() {
                        @Override
                        public final void onSuccess(Object result) {
                            if (playingMessage == message) 
                            {
                                playAudioFile(path);
                                startVoiceAnimation(imageView, message.isSelf());
                            }
                        }

                        @Override
                        public final void onFailure(int errorCode, Object result) {
                            // A failure for a message that is no longer current stays silent.
                            if (playingMessage == message) {
                                playingMessage = null;
                                ViewUtils.showToast("下载失败");
                            }
                        }

                    };
                    audioContent.download(callback);
                }
            }
        }
    }

    /**
     * A missing file is only logged.
     */
    private static void playAudioFile(String audioFilePath) {
        File file = new File(audioFilePath);
        if(!file.exists()) {
            FileLogger.warn(new Object[] {
                    "file not exists:", audioFilePath
            });
        } else 
        {
            try {
                // The previous player is released first, so only one plays at a time.
                releasePlayer();
                // MediaPlayer.create returns null when the file cannot be prepared; the resulting
                // exception is caught below and playback is reset.
                player = MediaPlayer.create(PhoneCallApplication.getInstance(), Uri.parse(audioFilePath));
                // On completion the whole playback state is reset, which also stops the animation.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        releasePlayback();
                    }
                });
                player.start();
            }
            catch(Exception exception) {
                FileLogger.errorWithThrowable(null, exception, "play failed:", new Object[] {
                        audioFilePath
                });
                releasePlayback();
            }
        }
    }

    /**
     * Errors from stopping or releasing are logged, not thrown.
     */
    private static void releasePlayer()
    {
        try {
            if(player != null) {
                if(player.isPlaying())
                    player.stop();
                player.release();
                player = null;
            }
        }
        catch(Exception exception) {
            FileLogger.errorWithThrowable(null, exception, "mediaplayer failed", new Object[0]);
        }
    }

    /**
     * The first frame shows at once, then a 300 ms timer steps through the rest.
     */
    private static void startVoiceAnimation(ImageView imageView, boolean isSelf) {
        stopVoiceAnimation();
        animatedView = imageView;
        int[] frames;
        if(isSelf)
            frames = rightAnimationFrames;
        else
            frames = leftAnimationFrames;
        animationFrames = frames;
        if(animatedView != null && animationFrames != null) {
            final int frameCount = animationFrames.length;
            if(frameCount > 0) {
                int firstFrame;
                if(isSelf)
                    firstFrame = rightAnimationFrames[0];
                else
                    firstFrame = leftAnimationFrames[0];
                setImageResourceOnUi(animatedView, firstFrame);
                animationTimer = new Timer();
                animationTimer.schedule(new TimerTask() {
                	int frame = 0;

                    @Override
                    public final void run() {
                        // The counter is 1 on the first tick and wraps with modulo; e.g. with 3
                        // frames, the ticks show 1, 2, 0, 1. It reads the static fields on each
                        // tick, so stopVoiceAnimation and setVoiceAnimationView take effect
                        // without a new timer.
                        frame = 1 + frame;
                        ImageView view = animatedView;
                        int[] frames = animationFrames;
                        if (view == null || frames == null || frames.length == 0)
                            return;
                        setImageResourceOnUi(view, frames[frame % frames.length]);
                    }
                }, 300L, 300L);
            }
        }
    }

    private static void stopVoiceAnimation()
    {
        int frameCount;
        // Leaves the view on the last frame before forgetting it.
        if(animatedView != null && animationFrames != null && (frameCount = animationFrames.length) > 0) {
            int lastFrame = animationFrames[frameCount - 1];
            setImageResourceOnUi(animatedView, lastFrame);
        }
        animatedView = null;
        animationFrames = null;
        if(animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
        }
    }

    /**
     * Replaces the view the running animation draws into, since the timer reads animatedView on
     * each tick.
     */
    public static void setVoiceAnimationView(ImageView imageView)
    {
        animatedView = imageView;
    }

    /**
     * Posts to the main thread because timer threads call this.
     */
    private static void setImageResourceOnUi(final ImageView imageView, final int id) {
        MainThread.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                imageView.setImageResource(id);
            }
        });
    }

    /**
     * Closes the keyboard, emoji and rich panels; NONE and AUDIO_RECORD are left as they are.
     */
    public final void resetToNone() {
    	switch (inputMode) {
    	case KEYBOARD:
    	case EMOJI:
    	case RICH_IM:
    		setInputMode(unnamed.ChatInputFragment.InputMode.NONE);
            break;
    	default:
    		break;
    	}
    }

    /**
     * Locking forces NONE and disables hold-to-talk; unlocking only re-enables the button.
     */
    public final void setInputLocked(boolean locked) 
    {
        if (locked) {
        	setInputMode(InputMode.NONE);
        }
        holdToTalkButton.setEnabled(!locked);
    }
    
    /**
     * The panel states that updateViewsForMode draws.
     */
    static enum InputMode{
    	NONE, 
        KEYBOARD, 
        EMOJI, 
        RICH_IM, 
        AUDIO_RECORD;
    }
    
    /**
     * Supplied by the host: isInMeeting blocks entering voice mode, and the hold view listener
     * calls setHoldEnabled.
     */
    public static interface ChatInputCallback
    {
        public abstract boolean isInMeeting();

        public abstract void setHoldEnabled(boolean enabled);
    }

}
