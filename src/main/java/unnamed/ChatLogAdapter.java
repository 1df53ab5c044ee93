/*
 * Backs a list of one conversation's chat log by holding its messages oldest-first, paging older
 * ones in from ChatDatabase and rendering each row with a layout chosen by message type and by
 * whether the user sent it. getView fills a type-specific holder, and bindHolder then fills the
 * parts all rows share (time, avatar, sender name, unread icon, copy menu) and wires taps to
 * resend, playback, full-screen image, invite screens or redial. Image rows whose thumbnail is not
 * a remote URL are put in pendingImageLogs under their IM message id. A single background thread,
 * holding the lock, asks OpenImAdapter on the main thread to load messages and waits on
 * loadedCondition until loadCallback signals. applyLoadedImages then swaps in the loaded image
 * content.
 */
package unnamed;

import cn.com.dormetra.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.dormetra.PhoneCallApplication;
import cn.com.dormetra.phonecall.ChatDatabase;
import cn.com.dormetra.phonecall.ChatGroup;
import cn.com.dormetra.phonecall.ChatMessage;
import cn.com.dormetra.phonecall.Contact;
import cn.com.dormetra.phonecall.Conversation;
import cn.com.dormetra.ui.activity.ChatLogSetBoxUserActivity;
import cn.com.dormetra.ui.activity.ContactDetailActivity;
import cn.com.dormetra.ui.activity.GroupInvitationActivity;
import cn.com.dormetra.ui.activity.GroupInviteApplicationActivity;
import cn.com.dormetra.ui.activity.ImFullImageActivity;
import cn.com.dormetra.ui.activity.SessionActivity;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapter for conversation of im call sessions.
 */
public final class ChatLogAdapter extends SelectableAdapter {
    /**
     * Used as the context for inflation and new activities, and as the target for resends, copy
     * menus and call dialogs.
     */
    SessionActivity activity = null;
    private LayoutInflater inflater = null;
    /**
     * Kept oldest-first: loadOlder inserts at index 0 and addItem appends. A row's position in
     * this list is also its item id and decides whether its time is hidden.
     */
    ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();

    /**
     * Stays null until the first load posted by the loader thread assigns the list returned by
     * OpenImAdapter.loadMessages. The loader measures progress by its size, and applyLoadedImages
     * walks it.
     */
    List<YWMessage> ywMessages = null;
    /**
     * Starts at 1 and is raised by registerViewTypes to the highest registered view type plus one.
     * The constructor's largest value is 10, so this ends at 11.
     */
    private int viewTypeCount = 1;
    /**
     * Keys pair a message type with isSelf(). Each type is stored twice, once for each direction.
     */
    private HashMap<Pair<Integer, Boolean>, Integer> viewTypes = new HashMap<Pair<Integer, Boolean>, Integer>();
    // image logs whose full message still has to be loaded, keyed by message id
    LongSparseArray<ChatMessage> pendingImageLogs = new LongSparseArray<>();
    /**
     * At most one loader runs at a time. getView starts one only when this is null or dead, and
     * the thread clears it when it ends.
     */
    Thread loadThread = null;
    /**
     * Guards pendingImageLogs, ywMessages reads in the loader and applyLoadedImages, and the
     * condition below. The loader holds it for its whole loop except while awaiting.
     */
    Lock lock = new ReentrantLock();
    /**
     * Awaiting this releases the lock, so the callback can take the lock on its own thread and
     * signal.
     */
    final Condition loadedCondition = this.lock.newCondition();
    /**
     * Both completion paths signal so the waiting loader always wakes after a load request. Only
     * the success path applies images first.
     */
    IWxCallback loadCallback = new IWxCallback() {
        @Override
        public final void onSuccess(Object... objects) {
            FileLogger.debug(objects);
            // The lock must be held to signal. The waiting loader cannot return from await until
            // this method unlocks, so applyLoadedImages still finishes before the loader rereads
            // ywMessages.
            ChatLogAdapter.this.lock.lock();
            ChatLogAdapter.this.loadedCondition.signal();
            try {
                ChatLogAdapter.this.applyLoadedImages();
            } finally {
                ChatLogAdapter.this.lock.unlock();
            }
        }

        @Override
        public final void onProgress(int i) {
            // Progress is only logged; it does not wake the loader.
            FileLogger.debug(Integer.valueOf(i));
        }

        @Override
        public final void onError(int code, String info) {
            FileLogger.debug(Integer.valueOf(code), info);
            // Wakes the loader without applying anything. The loader then rereads the size, and if
            // nothing was added its i == j check ends the loop.
            ChatLogAdapter.this.lock.lock();
            ChatLogAdapter.this.loadedCondition.signal();
            ChatLogAdapter.this.lock.unlock();
        }
    };
    /**
     * The conversation whose logs are paged from ChatDatabase and whose IM messages are loaded for
     * pending images.
     */
    Conversation callSession;

    /**
     * Starts playback through ChatInputFragment, which animates the given icon, then marks the log
     * read so the unread status icon hides on the next bind.
     */
    static void playAudio(VoiceHolder voiceHolder, ChatMessage chatLog) {
        ChatInputFragment.playVoiceMessage(chatLog, voiceHolder.voiceIcon);
        chatLog.markRead();
    }

    @Override
    public final Object getItem(int position) {
        return getLog(position);
    }

    /**
     * The first page is loaded before view types are registered. That order is harmless because
     * registration only fills the map, and no row is rendered until the list asks for views. The
     * size check is always true here because the map field starts empty.
     */
    public ChatLogAdapter(SessionActivity activity, Conversation conversation) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.callSession = conversation;
        loadOlder();
        if (this.viewTypes.size() == 0) {
            // message type, view type when sent by self, view type when received
            registerViewTypes(1, 0, 0);
            registerViewTypes(2002, 1, 2);
            registerViewTypes(2004, 1, 2);
            registerViewTypes(2006, 1, 2);
            registerViewTypes(2008, 1, 2);
            registerViewTypes(3001, 3, 4);
            registerViewTypes(3002, 3, 4);
            registerViewTypes(1001, 5, 6);
            registerViewTypes(1004, 7, 8);
            registerViewTypes(1002, 9, 10);
            registerViewTypes(4001, 3, 4);
        }
    }

    /**
     * Returns how many older logs were prepended. It refreshes the list only when that count is
     * positive, so an exhausted history causes no redraw.
     */
    public final int loadMore() {
        final int loadMoreCount = loadOlder();
        if (loadMoreCount > 0)
            notifyDataSetChanged();
        return loadMoreCount;
    }

    /**
     * Uses the oldest held log's timestamp and id as the paging cursor. With an empty list it
     * passes a null calendar and id 0 instead.
     */
    private int loadOlder() {
        Calendar calendar = null;
        long altTimestampId=0;
        if (this.items.size() > 0) {
            calendar = this.items.get(0).getTimestamp();
            altTimestampId = this.items.get(0).getId();
        }
        ArrayList<ChatMessage> arraylist = ChatDatabase.loadRecentChatLogs(this.callSession, calendar, altTimestampId);
        if (arraylist.size() == 0)
            FileLogger.warn("no more logs");
        // Each returned log goes to index 0, so the returned order is reversed in front of the
        // existing items. For example, returned [x, y, z] ends as [z, y, x, ...older items].
        for (Iterator<ChatMessage> iterator = arraylist.iterator(); iterator.hasNext(); ) {
            ChatMessage chatMessage = iterator.next();
            this.items.add(0, chatMessage);
        } 
        return arraylist.size();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    private ChatMessage getLog(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so they shift whenever older logs are prepended.
        return position;
    }

    private void registerViewTypes(int type, int selfViewType, int remoteViewType) {
        this.viewTypes.put(new Pair<>(type, Boolean.valueOf(true)), selfViewType);
        this.viewTypes.put(new Pair<>(type, Boolean.valueOf(false)), remoteViewType);
        // Keeps the count above every view type handed out. For example, registering (1002, 9, 10)
        // lifts it to 11.
        this.viewTypeCount = Math.max(this.viewTypeCount, remoteViewType + 1);
        this.viewTypeCount = Math.max(this.viewTypeCount, selfViewType + 1);
    }

    @Override
    public final int getViewTypeCount() {
        return this.viewTypeCount;
    }

    @Override
    public final int getItemViewType(int position) {
        ChatMessage chatLog = getLog(position);
        return this.viewTypes.get(new Pair<>(chatLog.getType(), Boolean.valueOf(chatLog.isSelf()))).intValue();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final VoiceHolder voiceHolder;
        ChatMessage chatMessage = getLog(position);
        ChatMessage.MessageContent content;
        boolean playing;
        switch (chatMessage.getType()) {
            default:
                return convertView;
            case 1001: // text
                TextStatusHolder textStatusHolder;
                View view;
                // Inflating with attachToRoot false gives the row the parent's layout params
                // without adding it to the parent.
                if (convertView == null) {
                    textStatusHolder = new TextStatusHolder();
                    if (chatMessage.isSelf()) {
                        view = this.inflater.inflate(R.layout.chat_row_text_out, parent, false);
                        // Retry and progress views exist only in the outgoing layout, which is why
                        // later code touches them only under isSelf().
                        textStatusHolder.retryButton = (ImageView) view.findViewById(R.id.chat_row_retry);
                        textStatusHolder.progress = (ProgressBar) view.findViewById(R.id.chat_row_progress);
                    } else {
                        view = this.inflater.inflate(R.layout.chat_row_text_in, parent, false);
                    }
                    textStatusHolder.text = (TextView) view.findViewById(R.id.chat_row_text);
                } else {
                    textStatusHolder = (TextStatusHolder) convertView.getTag();
                    view = convertView;
                }
                if (chatMessage.getContent() == null) {
                    textStatusHolder.text.setText("");
                } else {
                    textStatusHolder.text.setText(chatMessage.getContentSummary());
                }
                // Must come after the text is set, because bindHolder reads this holder's text to
                // decide whether to offer the copy menu.
                bindHolder(textStatusHolder, chatMessage, position, view);
                if (chatMessage.isSelf()) {
                    // Status 2 shows a retry button that resends this log through the activity.
                    // Status 0 shows the progress bar, and every other status hides both.
                    if (chatMessage.getStatus() == 2) {
                        textStatusHolder.retryButton.setVisibility(View.VISIBLE);
                        textStatusHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ChatLogAdapter.this.activity.resendMessage(chatMessage);
                            }
                        });
                    } else {
                        textStatusHolder.retryButton.setVisibility(View.GONE);
                    }
                    textStatusHolder.progress.setVisibility((chatMessage.getStatus() == 0) ? View.VISIBLE : View.GONE);
                }
                return view;
            case 1: // tip
                TipHolder tipHolder1;
                View view1;
                if (convertView == null) {
                    tipHolder1 = new TipHolder();
                    view1 = this.inflater.inflate(R.layout.chat_row_tip, parent, false);
                    tipHolder1.text = (TextView) view1.findViewById(R.id.chat_row_text);
                    // Lets links inside the styled tip text react to taps; the override only
                    // delegates to the superclass.
                    tipHolder1.text.setMovementMethod(new LinkMovementMethod() {
                        @Override
                        public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                            return super.onTouchEvent(widget, buffer, event);
                        }
                    });
                } else {
                    tipHolder1 = (TipHolder)convertView.getTag();
                    view1 = convertView;
                }
                if (chatMessage.getContent() == null) {
                    tipHolder1.text.setText("");
                } else {
                    // Tip content is cast to RichTextContent, so any other non-null content type
                    // throws ClassCastException.
                    ChatMessage.RichTextContent richTextContent = (ChatMessage.RichTextContent)chatMessage.getContent();
                    tipHolder1.text.setText(richTextContent.getStyledText());
                }
                bindHolder(tipHolder1, chatMessage, position, view1);
                return view1;
            case 1004: // image
                ImageMessageHolder imageMessageHolder;
                View view3;
                if (convertView == null) {
                    imageMessageHolder = new ImageMessageHolder();
                    if (chatMessage.isSelf()) {
                        view3 = this.inflater.inflate(R.layout.chat_row_image_out, parent, false);
                        imageMessageHolder.retryButton = (ImageView) view3.findViewById(R.id.chat_row_retry);
                        imageMessageHolder.progress = (ProgressBar) view3.findViewById(R.id.chat_row_progress);
                    } else {
                        view3 = this.inflater.inflate(R.layout.chat_row_image_in, parent, false);
                    }
                    imageMessageHolder.image = (ImageView) view3.findViewById(R.id.chat_row_image);
                } else {
                    imageMessageHolder = (ImageMessageHolder)convertView.getTag();
                    view3 = convertView;
                }
                bindHolder(imageMessageHolder, chatMessage, position, view3);
                ChatMessage.ImageContent imageContent = (ChatMessage.ImageContent) chatMessage.getContent();
                if (imageContent == null) {
                    imageMessageHolder.image.setImageDrawable(null);
                } else {
                    // The thumbnail is shown at once. Only content without a remote URL goes on to
                    // the deferred load below.
                    imageMessageHolder.image.setImageBitmap(imageContent.loadThumbnail(true));
                    if (!imageContent.isRemoteUrl()) {
                        // Extra slot 0 holds the IM message id used as the pending key. A value of
                        // 0 or less means nothing is queued.
                        long l = chatMessage.getExtra(0);
                        FileLogger.debug(Long.valueOf(l));
                        if (l > 0L) {
                            // Locked because the loader thread and loadCallback read and remove
                            // entries of the same map.
                            this.lock.lock();
                            try {
                                this.pendingImageLogs.put(l, chatMessage);
                            } finally {
                                this.lock.unlock();
                            }
                            // While a loader is alive, a new entry is simply picked up by its next
                            // pending-size check.
                            if (this.loadThread == null || !this.loadThread.isAlive()) {
                                this.loadThread = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ChatLogAdapter.this.lock.lock();
                                        // i is the message count before the last round and j the
                                        // count after it. For example, the first pass has i = -1
                                        // and j = 0. If a load brings j to 20 the loop continues;
                                        // if the next load leaves j at 20, i == j and the loop
                                        // stops. It also stops once nothing is pending or 1000
                                        // messages are loaded.
                                        int i = -1;
                                        int j;
                                        try {
                                            j = ChatLogAdapter.this.ywMessages == null ? 0 : ChatLogAdapter.this.ywMessages.size();
                                            // keep loading while images are pending, progress is made and fewer than 1000 are loaded
                                            while (ChatLogAdapter.this.pendingImageLogs.size() > 0 && i != j
                                                    && j < 1000) {
                                                FileLogger.debugFormat("ToBeLoaded:%d, loaded:%d, last:%d", new Object[] {
                                                        Integer.valueOf(ChatLogAdapter.this.pendingImageLogs.size()), Integer.valueOf(j),
                                                        Integer.valueOf(j - i)});
                                                // OpenImAdapter is only called on the main thread.
                                                // The first round stores the returned list, and
                                                // later rounds request more messages before the size
                                                // is reread.
                                                MainThread.runOnMainThread(new Runnable() {
                                                    @Override
                                                    public final void run() {
                                                        if (ChatLogAdapter.this.ywMessages == null) {
                                                            ChatLogAdapter.this.ywMessages = OpenImAdapter.loadMessages(ChatLogAdapter.this.callSession, ChatLogAdapter.this.loadCallback);
                                                        } else {
                                                            OpenImAdapter.loadMoreMessages(ChatLogAdapter.this.callSession, ChatLogAdapter.this.loadCallback);
                                                        }
                                                    }
                                                });
                                                // Releases the lock until either callback signals.
                                                // There is no timeout, so the thread waits until a
                                                // callback fires.
                                                ChatLogAdapter.this.loadedCondition.await();
                                                i = j;
                                                j = ChatLogAdapter.this.ywMessages == null ? 0 : ChatLogAdapter.this.ywMessages.size();
                                                // Runs again after waking so that entries getView
                                                // added after the callback's pass are matched
                                                // against the current list.
                                                ChatLogAdapter.this.applyLoadedImages();
                                            }
                                            FileLogger.debugFormat(
                                                    "ToBeLoaded:%d, loaded:%d, last:%d", new Object[] {
                                                    Integer.valueOf(ChatLogAdapter.this.pendingImageLogs.size()), Integer.valueOf(j), Integer.valueOf(j - i) });
                                        } catch (Exception e) {
                                            // Any exception, including an interrupt during await,
                                            // is logged. The lock is still released on the next
                                            // line.
                                            FileLogger.errorWithThrowable(null, e, "", new Object[0]);
                                        }
                                        // Unlocks before clearing loadThread, so a later getView
                                        // can start a fresh loader once this one has finished.
                                        ChatLogAdapter.this.lock.unlock();
                                        ChatLogAdapter.this.loadThread = null;
                                    }
                                }, "mLoadYwMessageThread");
                                this.loadThread.start();
                            }
                        }
                    }
                }
                if (chatMessage.isSelf()) {
                    if (chatMessage.getStatus() == 2) {
                        imageMessageHolder.retryButton.setVisibility(View.VISIBLE);
                        imageMessageHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ChatLogAdapter.this.activity.resendMessage(chatMessage);
                            }
                        });
                    } else {
                        imageMessageHolder.retryButton.setVisibility(View.GONE);
                    }
                    imageMessageHolder.progress.setVisibility((chatMessage.getStatus() == 0) ? View.VISIBLE : View.GONE);
                }
                // Collects every image log currently held, in list order, and hands that list and
                // the tapped log to ImFullImageActivity through static setters before starting it
                // with the image id.
                imageMessageHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        ArrayList<ChatMessage> arrayList = new ArrayList<ChatMessage>();
                        Iterator<ChatMessage> iterator = ChatLogAdapter.this.items.iterator();
                        while (iterator.hasNext()) {
                            ChatMessage chatMessage = iterator.next();
                            if (chatMessage.getContent() instanceof ChatMessage.ImageContent)
                                arrayList.add(chatMessage);
                        }
                        ImFullImageActivity.setImages(arrayList);
                        ImFullImageActivity.setInitialItem(chatMessage);
                        Intent intent = new Intent(ChatLogAdapter.this.activity, ImFullImageActivity.class);
                        intent.putExtra("id", imageContent.getImageId());
                        ChatLogAdapter.this.activity.startActivity(intent);
                    }
                });
                return view3;
            case 1002: // audio
                // A recycled view whose holder's message is currently playing is not reused, and a
                // new view is inflated instead. This leaves the view that is showing playback
                // untouched.
                playing = ( convertView !=null && ChatInputFragment.isPlayingMessage(((VoiceHolder) convertView.getTag()).item));
                View view2;
                if(convertView==null || playing ) {
                    voiceHolder = new VoiceHolder();
                    if (chatMessage.isSelf()) {
                        view2 = this.inflater.inflate(R.layout.chat_row_voice_out, parent, false);
                        voiceHolder.retryButton = (ImageView) view2.findViewById(R.id.chat_row_retry);
                        voiceHolder.progress = (ProgressBar) view2.findViewById(R.id.chat_row_progress);
                    } else {
                        view2 = this.inflater.inflate(R.layout.chat_row_voice_in, parent, false);
                    }
                    voiceHolder.duration = (TextView) view2.findViewById(R.id.chat_voice_duration);
                    voiceHolder.voiceIcon = (ImageView) view2.findViewById(R.id.chat_voice_icon);
                }else{
                    view2=convertView;
                    voiceHolder = (VoiceHolder)convertView.getTag();
                }
                bindHolder(voiceHolder, chatMessage, position, view2);
                ChatMessage.AudioContent audioContent = (ChatMessage.AudioContent) chatMessage.getContent();
                if (audioContent == null) {
                    // Missing audio content shows a zero duration.
                    voiceHolder.duration.setText("0\"");
                } else {
                    // Milliseconds are divided by 1000 and rounded to whole seconds. For example,
                    // 2600 ms gives 2.6, which rounds to 3 and shows as "3s".
                    voiceHolder.duration.setText(String.format(Locale.getDefault(),"%ds",Math.round(audioContent.getDurationMillis() / 1000.0F)));
                }
                if (chatMessage.isSelf()) {
                    if (chatMessage.getStatus() == 2) {
                        voiceHolder.retryButton.setVisibility(View.VISIBLE);
                        voiceHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ChatLogAdapter.this.activity.resendMessage(chatMessage);
                            }
                        });
                    } else {
                        voiceHolder.retryButton.setVisibility(View.GONE);
                    }
                    voiceHolder.progress.setVisibility((chatMessage.getStatus() == 0) ? View.VISIBLE : View.GONE);
                }
                voiceHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        playAudio(voiceHolder,chatMessage);
                    }
                });
                // The playing message hands its icon to ChatInputFragment for animation. Other
                // messages get a still frame, left-facing for remote logs and right-facing for the
                // user's own.
                if (ChatInputFragment.isPlayingMessage(chatMessage)) {
                    ChatInputFragment.setVoiceAnimationView(voiceHolder.voiceIcon);
                } else if (chatMessage.isRemote()) {
                    voiceHolder.voiceIcon.setImageResource(R.drawable.voice_play_left_3);
                } else {
                    voiceHolder.voiceIcon.setImageResource(R.drawable.voice_play_right_3);
                }
                return view2;



            // Call notices share one layout pair. The inner switch picks a video icon for 2004 and
            // 2008 and an audio icon for 2002 and 2006, and its default branch is not reached from
            // these four cases.
            case 2006: // missed and cancelled calls
            case 2008:
            case 2002:
            case 2004:
                NoticeHolder noticeHolder;
                View view5;
                if (convertView == null) {
                    noticeHolder = new NoticeHolder();
                    if (chatMessage.isSelf()) {
                        view5 = this.inflater.inflate(R.layout.chat_row_call_out, parent, false);
                    } else {
                        view5 = this.inflater.inflate(R.layout.chat_row_call_in, parent, false);
                    }
                    noticeHolder.icon = (ImageView) view5.findViewById(R.id.chat_notice_icon);
                    noticeHolder.text = (TextView) view5.findViewById(R.id.chat_row_text);
                } else {
                    noticeHolder = (NoticeHolder) convertView.getTag();
                    view5 = convertView;
                }
                bindHolder(noticeHolder, chatMessage, position, view5);
                if (chatMessage.getContent() == null) {
                    noticeHolder.text.setText("");
                } else {
                    noticeHolder.text.setText(chatMessage.getContentSummary());
                }
                switch (chatMessage.getType()) {
                    default:
                        noticeHolder.icon.setVisibility(View.GONE);
                        break;
                    case 2004:
                    case 2008:
                        noticeHolder.icon.setImageResource(R.drawable.chat_call_video);
                        break;
                    case 2002:
                    case 2006:
                        noticeHolder.icon.setImageResource(R.drawable.chat_call_audio);
                        break;
                }
                // Tapping a call notice calls redial, which decides between a direct call, a
                // choice dialog or holding.
                noticeHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        chatMessage.getContent();
                        ChatLogAdapter.this.redial(chatMessage);
                    }
                });
                return view5;
            // Group and box cards share one layout pair. Only 3002 sets an image on the status
            // icon, whose visibility bindHolder sets from the unread flag.
            case 3002: // group and box cards
            case 3001:
            case 4001:
                CardHolder cardHolder;
                View view4;
                if (convertView == null) {
                    cardHolder = new CardHolder();
                    if (chatMessage.isSelf()) {
                        view4 = this.inflater.inflate(R.layout.chat_row_card_out, parent, false);
                    } else {
                        view4 = this.inflater.inflate(R.layout.chat_row_card_in, parent, false);
                    }
                    cardHolder.title = (TextView) view4.findViewById(R.id.chat_card_title);
                    cardHolder.icon = (ImageView) view4.findViewById(R.id.chat_row_image);
                    cardHolder.subtitle = (TextView) view4.findViewById(R.id.chat_card_subtitle);
                } else {
                    cardHolder = (CardHolder) convertView.getTag();
                    view4 = convertView;
                }
                bindHolder(cardHolder, chatMessage, position, view4);
                switch (chatMessage.getType()) {
                    case 3002:
                        cardHolder.statusIcon.setImageResource(R.drawable.chat_card_apply_status);
                        break;
                    default:
                        break;
                }
                content = chatMessage.getContent();
                // Reads content without a null check, unlike the text, tip, image and audio
                // branches.
                cardHolder.title.setText(content.getText(chatMessage));
                cardHolder.icon.setImageResource(R.drawable.chat_card_icon);
                cardHolder.subtitle.setText(chatMessage.getContentSummary());
                // Dispatches on the content's class at tap time. Content of any other class does
                // nothing.
                cardHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        ChatMessage.MessageContent messageContent = chatMessage.getContent();
                        if (messageContent instanceof ChatMessage.GroupApplyContent) {
                            ChatMessage.GroupApplyContent groupApplyContent = (ChatMessage.GroupApplyContent)messageContent;
                            ChatLogAdapter.this.openApplication(chatMessage, groupApplyContent);
                        } else if (messageContent instanceof ChatMessage.GroupInviteContent) {
                            ChatMessage.GroupInviteContent groupInviteContent = (ChatMessage.GroupInviteContent) messageContent;
                            ChatLogAdapter.this.openGroupInvite(chatMessage, groupInviteContent);
                        } else if (messageContent instanceof ChatMessage.SetBoxUserContent) {
                            ChatMessage.SetBoxUserContent setBoxUserContent = (ChatMessage.SetBoxUserContent) messageContent;
                            ChatLogAdapter.this.openBoxInvite(chatMessage, setBoxUserContent);
                        }
                    }
                });
                return view4;
        }
    }

    /**
     * Stores the holder as the view's tag for reuse and fills the shared fields by id. Views
     * missing from a layout come back null, which is why each is checked before use.
     */
    private void bindHolder(ViewHolder holder, ChatMessage log, int position, View view) {
        view.setTag(holder);
        holder.itemView = view;
        holder.position = position;
        holder.item = log;
        holder.timeText = (TextView) view.findViewById(R.id.chat_row_time);
        holder.avatar = (ImageView) view.findViewById(R.id.chat_row_avatar);
        holder.statusText = (TextView) view.findViewById(R.id.chat_row_sender_name);
        holder.container = view.findViewById(R.id.chat_row_container);
        holder.statusIcon = (ImageView) view.findViewById(R.id.chat_row_status_icon);
        holder.timeText.setText(TimeFormatter.formatTimestamp(log.getTimestamp().getTimeInMillis()));
        // The time shows by default and is hidden when the previous log lies within 61 s either
        // way. For example, a gap of 10:00:00 to 10:00:45 is 45000 ms, under 61000, so the time is
        // hidden; a gap of 65000 ms shows it.
        holder.timeText.setVisibility(View.VISIBLE);
        // hide the time when the previous log is less than about a minute older
        if (position > 0 && Math.abs(getLog(position - 1).getTimestamp().getTimeInMillis() - log.getTimestamp().getTimeInMillis()) < 61000L)
            holder.timeText.setVisibility(View.GONE);
        // Avatar and sender name are set only for logs with a known sender.
        if (log.getSender() != null) {
            if (holder.avatar != null) {
                log.getSender().showAvatar(false, holder.avatar);
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent intent = new Intent(ChatLogAdapter.this.activity, ContactDetailActivity.class);
                        intent.putExtra("contact_id", log.getSender().getId());
                        ChatLogAdapter.this.activity.startActivity(intent);
                    }
                });
            }
            if (holder.statusText != null) {
                holder.statusText.setVisibility(View.GONE);
                // The sender's name appears only on received logs in sessions that have a contact
                // group whose setting shows member names.
                if (log.isRemote() && log.getSession().hasContact()) {
                    ChatGroup group = log.getSession().getContact();
                    if (group.isShowNameInSession()) {
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText(group.getMemberDisplayName(log.getSender()));
                    }
                }
            }
        }
        if (holder.statusIcon != null)
            holder.statusIcon.setVisibility(log.isUnread() ? View.VISIBLE : View.INVISIBLE);
        if (holder.container != null) {
            // Cleared first so a recycled view does not keep the previous message's copy menu.
            // Only text rows with non-empty text get one back.
            holder.container.setOnCreateContextMenuListener(null);
            if (holder.item.getType() == 1001 && holder instanceof ChatLogAdapter.TextStatusHolder) {
                String str = ((ChatLogAdapter.TextStatusHolder)holder).text.getText().toString();
                if (str.length() > 0)
                    holder.container.setOnCreateContextMenuListener(this.activity.createCopyMenuListener(str));
            }
        }
    }

    /**
     * Looks up a group by the content's applicant name. If no such group exists or the log has no
     * sender, it shows an expired-invitation toast; otherwise it opens the application screen with
     * the application id and marks the log read.
     */
    final void openApplication(ChatMessage log, ChatMessage.GroupApplyContent content) {
        ChatGroup group = ChatGroup.findGroupById(content.getApplicantName());
        Contact contact = log.getSender();
        if (group == null || contact == null) {
            ViewUtils.showToast("邀请已过期");
        } else {
            Intent intent = new Intent(this.activity, GroupInviteApplicationActivity.class);
            intent.putExtra("application", content.getApplicationId());
            this.activity.startActivity(intent);
            log.markRead();
        }
    }

    /**
     * direction_send is true when the invite's sender is Contact.self. The box id, box name and
     * inviter id come from the content and sender.
     */
    final void openBoxInvite(ChatMessage log, ChatMessage.SetBoxUserContent content) {
        long boxId = content.getUserId();
        String displayName = content.getUserName();
        Contact contact = log.getSender();
        if (contact == null) {
            ViewUtils.showToast("邀请已过期");
        } else {
            Intent intent = new Intent(this.activity, ChatLogSetBoxUserActivity.class);
            intent.putExtra("direction_send", contact == Contact.self);
            intent.putExtra("boxid", boxId);
            intent.putExtra("boxName", displayName);
            intent.putExtra("inviter", contact.getId());
            this.activity.startActivity(intent);
            log.markRead();
        }
    }

    /**
     * Only a missing sender gives the expired toast. A group not found locally still opens, using
     * the name carried in the invite.
     */
    final void openGroupInvite(ChatMessage log, ChatMessage.GroupInviteContent content) {
        String groupId = content.getGroupId();
        ChatGroup group = ChatGroup.findGroupById(groupId);
        Contact contact = log.getSender();
        if (contact == null) {
            ViewUtils.showToast("邀请已过期");
        } else {
            String displayName;
            if (group == null)
                displayName = content.getGroupName();
            else
                displayName = group.getDisplayName();
            Intent intent = new Intent(this.activity, GroupInvitationActivity.class);
            intent.putExtra("calllogid", log.getId());
            intent.putExtra("direction_send", contact == Contact.self);
            intent.putExtra("groupid", groupId);
            intent.putExtra("groupname", displayName);
            intent.putExtra("inviter", contact.getId());
            this.activity.startActivity(intent);
            log.markRead();
        }
    }

    /**
     * Refuses while a call is active. Types 2004 and 2008 redial as video. A peer session calls
     * that peer directly. A contact session asks whether to call the sender or start a group
     * meeting, unless the log is the user's own, in which case the activity's hold setting is
     * passed the video flag. Sessions with neither do nothing.
     */
    final void redial(ChatMessage log) {
        if (PhoneCallApplication.isInCall()) {
            ViewUtils.showToast("您已经在会议或呼叫中");
        } else {
            boolean video = log.getType() == 2004 || log.getType() == 2008;
            if (log.getSession().hasPeer()) {
                CallDialogs.callContact(this.activity, log.getSession().getPeer(), video, this.activity.getActivityHelper());
            } else if (log.getSession().hasContact()) {
                if (log.getSender() != null && log.getSender() != Contact.self) {
                    // A final copy so the dialog listeners can capture the flag.
                    final boolean videoCopy = video;
                    (new AlertDialog.Builder(this.activity)).setTitle("呼叫类型").setMessage("请选择您需要的呼叫类型").setNegativeButton("呼叫" + log.getSender().getNameOrDefault(), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            CallDialogs.callContact(ChatLogAdapter.this.activity, log.getSender(), videoCopy, ChatLogAdapter.this.activity.getActivityHelper());
                        }
                    }).setPositiveButton("发起群会议", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            CallDialogs.callGroup(ChatLogAdapter.this.activity, log.getSession().getContact(), videoCopy, ChatLogAdapter.this.activity.getActivityHelper());
                        }
                    }).show();
                } else {
                    this.activity.setHoldEnabled(video);
                }
            }
        }
    }

    public final void addItem(ChatMessage log) {
        // New logs go at the end, which is the newest position in the oldest-first order.
        this.items.add(log);
        notifyDataSetChanged();
    }

    public final void removeItem(ChatMessage log){
        // Removes the first element equal to the given log.
        items.remove(log);
        notifyDataSetChanged();
    }


    public final void clearItems() {
        // After clearing, the next loadOlder starts again from a null cursor.
        items.clear();
        notifyDataSetChanged();
    }

    // replaces the content of pending image logs with the loaded messages
    private void applyLoadedImages() {
        // Both callers hold the lock while this runs. It matches each loaded IM message to a
        // pending log by message id.
        FileLogger.debug(new Object[0]);
        for (YWMessage ywMessage : this.ywMessages) {
            long msgId = ywMessage.getMsgId();
            ChatMessage chatMessage = this.pendingImageLogs.get(msgId);
            if (chatMessage == null) {
                continue;
            }
            // Only logs still holding image content are rebuilt, with the IM message's content and
            // body. The old log is then deleted from ChatDatabase and a thumbnail download starts.
            if (chatMessage.getContent() instanceof ChatMessage.ImageContent) {
                ChatMessage.ImageContent content = new ChatMessage.ImageContent(chatMessage.getId(), null, ywMessage.getContent(), ywMessage.getMessageBody().getContent());
                chatMessage.setContent(content);
                ChatDatabase.getInstance().deleteChatLog(chatMessage);
                content.downloadThumbnail(1, null);
            }
            // The entry is dropped even when its content was not an image, so it is never matched
            // again.
            this.pendingImageLogs.remove(msgId);
            // Stops walking the loaded list as soon as nothing is pending.
            if (this.pendingImageLogs.size() == 0) {
                break;
            }
        }
    }

    /**
     * Fields shared by every row kind are filled by bindHolder. Subclasses add the views that
     * getView looks up per message type.
     */
    private class ViewHolder {
        View container;
        TextView timeText;
        View itemView;
        int position;
        ChatMessage item;
        ImageView avatar;
        TextView statusText;
        ImageView statusIcon;
    }


    private final class CardHolder extends ChatLogAdapter.ViewHolder {
        ImageView icon;
        TextView subtitle;
        TextView title;
    }

    /**
     * Retry and progress stay null for received images because only the outgoing layout has them.
     */
    private final class ImageMessageHolder extends ChatLogAdapter.ViewHolder {
        ImageView image;
        ProgressBar progress;
        ImageView retryButton;
    }

    final class NoticeHolder extends ChatLogAdapter.ViewHolder {
        ImageView icon;
        TextView text;
    }

    private final class TextStatusHolder extends ChatLogAdapter.ViewHolder {
        ProgressBar progress;
        ImageView retryButton;
        TextView text;
    }

    private final class TipHolder extends ChatLogAdapter.ViewHolder {
        TextView text;
    }

    /**
     * voiceIcon is the view ChatInputFragment animates while this message plays. Retry and
     * progress exist only on outgoing rows.
     */
    final class VoiceHolder extends ChatLogAdapter.ViewHolder {
        TextView duration;
        ProgressBar progress;
        ImageView retryButton;
        ImageView voiceIcon;
    }
}
