package cn.com.dormetra.phonecall;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

import org.linphone.core.LinphoneCall;

import cn.com.dormetra.ui.entity.CallItemHolder;
import unnamed.AppContext;
import unnamed.ApiClient;
import unnamed.AppHelper;
import unnamed.AsyncImageLoader;
import unnamed.BitmapUtils2;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MainThread;

public final class ChatMessage implements Serializable {

    private long extra2;
    private long extra3;

    public static final int TYPE_UNDEFINED = -1;

    /* 0-1000 means insignificant message(system message) */
    public static final int TYPE_SYSTEM_MESSAGE = 1;

    /* 1000-2000 means chat message */
    public static final int TYPE_SIGNIFICANT_BEGIN = 1000;
    public static final int TYPE_IM_TEXT = 1001;
    public static final int TYPE_IM_AUDIO = 1002;
    public static final int TYPE_IM_VIDEO = 1003;
    public static final int TYPE_IM_IMAGE = 1004;

    /* 2000-3000 means call message */
    public static final int TYPE_CALL_AUDIO = 2002;
    public static final int TYPE_CALL_VIDEO = 2004;
    public static final int TYPE_CALL_AUDIO_FAILED = 2006;
    public static final int TYPE_CALL_VIDEO_FAILED = 2008;

    public static final int TYPE_GROUP_INVITE_MEMBER = 3001;
    public static final int TYPE_GROUP_INVITE_APPLICATION = 3002;

    public static final int TYPE_OP_SET_BOX_USER = 4001;

    public static final int TYPE_MEMBER_ADD = 101;

    /* 群成员的主动离开 */
    public static final int TYPE_MEMBER_DEPART = 102;

    public static final int TYPE_MEMBER_KICK = 103;

    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT_SUCCESS = 1;
    public static final int STATUS_SENT_FAIL = 2;

    /* 接收到状态可以分为未读和已读 */
    public static final int STATUS_RECV_UNREAD = 11;
    public static final int STATUS_RECV_READ = 12;

    private Conversation session;

    private long id;

    private Calendar timestamp;

    private Contact sender;

    private int type;

    private int status;

    private long extra0;

    private long extra1;

    public static abstract class MessageContent {
        public String getText(ChatMessage msg) {
            return getSummary(msg);
        }

        public String getSummary(ChatMessage msg) {
            return "";
        }

        final byte[] serialize() {
            byte[] buffer;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                writeTo(oos);
                oos.flush();
                buffer = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                buffer = new byte[0];
            }
            return buffer;
        }

        static MessageContent deserialize(int type, byte[] bytes) {
            MessageContent content = null;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                switch (type) {
                    case TYPE_IM_TEXT:
                        content = new TextContent("");
                        break;
                    case TYPE_IM_AUDIO:
                        content = new AudioContent();
                        break;
                    case TYPE_IM_IMAGE:
                        content = new ImageContent();
                        break;
                    case TYPE_CALL_AUDIO:
                    case TYPE_CALL_VIDEO:
                        content = new CallContent();
                        break;
                    case TYPE_CALL_AUDIO_FAILED:
                    case TYPE_CALL_VIDEO_FAILED:
                        content = new FailedCallContent();
                        break;
                    case TYPE_SYSTEM_MESSAGE:
                        content = new RichTextContent("", (char) 0);
                        break;
                    case TYPE_GROUP_INVITE_MEMBER:
                        content = new GroupInviteContent("", "");
                        break;
                    case TYPE_GROUP_INVITE_APPLICATION:
                        content = new GroupApplyContent();
                        break;
                    case TYPE_OP_SET_BOX_USER:
                        content = new SetBoxUserContent(-1, "", "");
                        break;
                    default:
                        break;
                }
                content.readFrom(ois);
                return content;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        abstract void writeTo(ObjectOutputStream oos) throws IOException;

        abstract void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException;
    }

    public static final class TextContent extends MessageContent {
        private String text;

        public String getRawText() {
            return text;
        }

        public String getSummary(ChatMessage msg) {
            return text;
        }

        public TextContent(String text) {
            this.text = (text == null ? "" : text);
        }

        @Override
        void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(1);
            oos.writeObject(text);
        }

        @Override
        void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version != 1)
                throw new IOException();
            text = (String) ois.readObject();
            text = (text == null ? "" : text);
        }

        public String getText(ChatMessage msg) {
            return text.length() > 31 ? text.substring(0, 31) + "..." : text;
        }
    }

    public static final class GroupApplyContent extends MessageContent {

        private Session application;

        public int getApplicationId() {
            return application == null ? -1 : application.getId();
        }

        public String getApplicantName() {
            return application == null ? null : application.getTypeName();
        }

        private ArrayList<CallItemHolder> getMembers() {
            return application == null ? null : application.getItems();
        }

        private int getMemberCount() {
            return getMembers() == null ? 0 : getMembers().size();
        }

        public GroupApplyContent(Session application) {
            this.application = application;
        }

        public GroupApplyContent() {

        }

        public String getText(ChatMessage msg) {
            return "申请邀请新成员加入实名团队";
        }

        public String getSummary(ChatMessage msg) {
            if (application == null) {
                return "入群申请已过期";
            }

            String targetName = "";
            ArrayList<CallItemHolder> applicants = getMembers();
            if (getMemberCount() > 0) {
                CallItemHolder itemHolder = applicants.get(0);
                if (itemHolder != null) {
                    Contact item = itemHolder.getItem();
                    if (item != null) {
                        targetName = item.getNameOrPlaceholder(true);
                    }
                }
            }

            ChatGroup toGroup;
            if (msg.getSender() != null
                    && (toGroup = application.getType()) != null) {
                if (getMemberCount() == 1) {
                    return String.format(
                        "%s申请邀请%s加入实名团队%s，点击可查看详情。",
                            msg.getSender().getNameOrPlaceholder(true),
                            targetName,
                            toGroup.getDisplayName());
                } else {
                    return String.format(
                        Locale.getDefault(),
                        "%s申请邀请%s等（共%d人）加入实名团队%s，点击可查看详情。",
                        msg.getSender().getNameOrPlaceholder(true),
                        targetName, getMemberCount(),
                        toGroup.getDisplayName());
                }
            } else {
                return String.format("入群申请");
            }
        }

        public void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(1);
            oos.writeInt(getApplicationId());
        }

        public void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version != 1)
                throw new IOException();
            application = Session.getById(ois.readInt());
        }
    }

    public static final class GroupInviteContent extends MessageContent {
        private String groupId;
        private String groupName;
        private boolean accepted;

        public GroupInviteContent(String groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public void markAccepted() {
            accepted = true;
        }

        public String getText(ChatMessage msg) {
            if (msg.getSenderId() == Contact.self.getId()) {
                return String.format("您的邀请已发送");
            } else {
                return String.format("邀请您加入实名团队");
            }
        }

        public String getSummary(ChatMessage msg) {
            String realGroupName;
            if (msg.getSender() != null) {
                realGroupName = groupName;
                if (realGroupName == null || realGroupName.trim().length() == 0) {
                    realGroupName = "";
                    ChatGroup realGroup = ChatGroup.findGroupById(groupId);
                    if (realGroup != null) {
                        realGroupName = realGroup.getDisplayName();
                    }
                }
                if (msg.getSenderId() == Contact.self.getId()) {
                    return String.format(
                        "您发起加入%s实名团队的邀请，点击可查看详情。",
                        realGroupName.trim()
                    );
                } else {
                    return String.format(
                        "%s邀请您加入实名团队%s，点击可查看详情。",
                        msg.getSender().getNameOrPlaceholder(true),
                        realGroupName.trim()
                    );
                }
            } else {
                return String.format("入群邀请");
            }
        }

        public void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(2);
            oos.writeObject(groupId);
            oos.writeObject(groupName);
            oos.writeObject(accepted);
        }

        public void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version > 2)
                throw new IOException();
            groupId = (String) ois.readObject();
            groupName = (String) ois.readObject();
            if (version > 1) {
                accepted = (Boolean) ois.readObject();
            }
        }
    }

    public static final class ImageContent extends MessageContent {
        private long imageId;
        private String fullUrl;
        private String thumbnailUrl;
        private Bitmap thumbnail;
        private Bitmap fullImage;

        public ImageContent() {
        }

        private ImageContent(long imageId, String fullUrl, String thumbnailUrl) {
            this();
            this.imageId = imageId;
            this.fullUrl = (fullUrl == null ? "" : fullUrl);
            this.thumbnailUrl = (thumbnailUrl == null ? "" : thumbnailUrl);
        }

        public ImageContent(long imageId, Bitmap thumbnail, String fullUrl,
                String thumbnailUrl) {
            this(imageId, fullUrl, thumbnailUrl);
            setThumbnail(thumbnail);
        }

        @Override
        public String getText(ChatMessage msg) {
            return "[图片]";
        }

        @Override
        void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(2);
            oos.writeLong(imageId);
            oos.writeObject(fullUrl);
            oos.writeObject(thumbnailUrl);
        }

        @Override
        void readFrom(ObjectInputStream ois) throws IOException,
                ClassNotFoundException {
            int version = ois.readByte();
            imageId = ois.readLong();
            fullUrl = (String) ois.readObject();
            fullUrl = (fullUrl == null ? "" : fullUrl);

            switch (version) {
                case 2:
                    thumbnailUrl = (String) ois.readObject();
                    thumbnailUrl = (thumbnailUrl == null ? "" : thumbnailUrl);
                    break;
                case 1:
                    thumbnailUrl = "";
                    break;
                default:
                    throw new IOException();
            }
        }

        public long getImageId() {
            return imageId;
        }

        public String getFullUrl() {
            return fullUrl;
        }

        private static String getDirectory() {
            return AppContext.getCacheDirPath(false) + "/im_image";
        }

        public String getFilePath(boolean thumbnail) {
            long imageId = this.imageId;
            return getDirectory()
                    + String.format("/%d%s.jpg", imageId, thumbnail ? "_thumbnail" : "");
        }

        public Bitmap loadThumbnail(boolean downloadIfAbsent) {
            if (thumbnail == null) {
                String filePath = getFilePath(true);
                thumbnail = BitmapUtils2.loadBitmap(filePath);
            }

            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeResource(AppContext.getAppResources(), AppHelper.getDefaultAvatarRes());
                if (downloadIfAbsent && isRemoteUrl()) {
                    downloadThumbnail(0, null);
                }
            }
            return thumbnail;
        }

        public void setThumbnail(Bitmap thumbnail) {
            if (this.thumbnail != thumbnail) {
                if (thumbnail == null) {
                    this.thumbnail = placeholderBitmap;
                } else {
                    this.thumbnail = thumbnail;
                    String filePath = getFilePath(true);
                    BitmapUtils2.saveBitmap(thumbnail, filePath);
                }

                ChatMessage message = ChatMessage.findById(getImageId());
                if (message != null && message.session != null) {
                    message.session.notifyMessage(message);
                }
            }
        }

        public void setFullImage(Bitmap fullImage) {
            this.fullImage = fullImage;
            if (fullImage != null) {
                String filePath = getFilePath(false);
                BitmapUtils2.saveBitmap(fullImage, filePath);
            }
        }

        public void downloadThumbnail(final int retry,
                final AsyncImageLoader.LoadCallback callback) {
            new AsyncImageLoader(null, thumbnailUrl, getFilePath(true),
                    new AsyncImageLoader.LoadCallback() {

                        @Override
                        public void onProgress(int errorCode) {
                            FileLogger.warnFormat("downloadThumbnail failed : %d", errorCode);
                            if (retry > 0) {
                                downloadThumbnail(retry - 1, callback);
                            }
                        }

                        @Override
                        public boolean onLoaded(BitmapDrawable result,
                                String url, boolean memoryCache) {
                            if (callback != null
                                    && callback.onLoaded(result, url,
                                            memoryCache)) {
                                return true;
                            }

                            Bitmap bitmap = BitmapUtils2.toBitmap(result);
                            if (bitmap != null) {
                                if (thumbnailUrl.equals(fullUrl)) {
                                    setFullImage(bitmap);
                                    bitmap = BitmapUtils2.scaleBitmap(bitmap, 480, 480);
                                }
                                setThumbnail(bitmap);
                            }
                            return false;
                        }
                    }).load(false);
        }

        private static Bitmap placeholderBitmap;

        public static void initResources() {
            File dir = new File(ImageContent.getDirectory());
            if (!dir.exists()) {
                dir.mkdir();
            }

            placeholderBitmap = BitmapFactory.decodeResource(AppContext.getAppResources(), AppHelper.getDefaultGroupAvatarRes());
        }

        public boolean ensureThumbnail(Bitmap fullImage) {
            boolean changed = false;
            if (fullImage != null) {
                Bitmap oldBitmap = loadThumbnail(false);
                if (oldBitmap == null ||
                        (oldBitmap.getWidth() < 480 && oldBitmap.getHeight() < 480)) {
                    setThumbnail(BitmapUtils2.scaleBitmap(fullImage, 480, 480));
                    changed = true;
                }
            }
            return changed;
        }

        public boolean isRemoteUrl() {
            return thumbnailUrl.matches("http://.*") && fullUrl.matches("http://.*");
        }
    }

    public static final class CallContent extends MessageContent {
        private int duration;

        private int state = 0;

        private transient LinphoneCall call;

        public String getText(ChatMessage msg) {
            String msgType = msg.getType() == ChatMessage.TYPE_CALL_AUDIO
                    ? "[语音呼叫" : "[视频呼叫";
            if (call == null) {
                msgType += "]";
            } else {
                msgType += "中]";
            }
            return call == null ? msgType + getSummary(msg) : msgType;
        }

        public String getSummary(ChatMessage msg) {
            if (call != null) {
                return getText(msg);
            }

            String resultString;
            switch (state) {
                // set by markConferenced()
                case 2:
                    resultString = "已转为多人会议";
                    break;
                default:
                    resultString = "呼叫结束";
                    break;
            }

            duration = Math.max(0, duration);
            int minuteSeconds = duration;
            int seconds = minuteSeconds % 60;
            minuteSeconds /= 60;
            int minutes = minuteSeconds % 60;
            minuteSeconds /= 60;
            int hours = minuteSeconds;

            Resources r = AppContext.getAppResources();
            return (hours == 0 ?
                    (minutes == 0 ?
                    r.getString(AppHelper.getDialogPaddingRes(), resultString, seconds) :
                    r.getString(AppHelper.getDialogMarginRes(), resultString, minutes, seconds)) :
                    r.getString(AppHelper.getDialogSpacingRes(), resultString, hours, minutes));
        }

        @Override
        void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(2);
            oos.writeInt(duration);
            oos.writeInt(state);
        }

        @Override
        void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            duration = ois.readInt();
            if (version > 2) {
                throw new IOException();
            }
            if (version >= 2) {
                state = ois.readInt();
            }
        }


        // a gap of more than a year falls back to the call's own duration
        public void updateDuration(ChatMessage wmf) {
            long now = System.currentTimeMillis();
            long callTime =
                    (now - wmf.getTimestamp().getTimeInMillis()) / 1000L;
            if (callTime > 365 * 24 * 3600) {
                callTime = call == null ? 0 : call.getDuration();
                wmf.setTimestampMillis(now - callTime * 1000L);
            }
            duration = (int) AppContext.clampYearSeconds(callTime);
        }

        void setCall(LinphoneCall call) {
            this.call = call;
        }

        public void markConferenced() {
            state = 2;
        }
    }

    static final class CallRecord {
        ChatMessage log;
        String number;
        boolean local;
        boolean video;
        boolean byContact;

        public CallRecord(ChatMessage log,
                          String number, boolean local, boolean video,
                          boolean byContact) {
            this.log = log;
            this.number = number;
            this.local = local;
            this.video = video;
            this.byContact = byContact;
        }
    }

    public static final class FailedCallContent extends MessageContent {
        int reason;
        int ringSeconds;

        public String getText(ChatMessage msg) {
            String msgType =
                    msg.getType() == ChatMessage.TYPE_CALL_AUDIO_FAILED ? "[语音呼叫]"
                            : "[视频呼叫]";
            return msgType + getSummary(msg);
        }

        public String getSummary(ChatMessage msg) {
            String resultString;

            String ringExtra = "";
            if (ringSeconds > 0 && ringSeconds < 999) {
                ringExtra = "，响铃" + ringSeconds + "秒";
            }

            switch (reason) {
                case 102:
                    resultString = msg.isSelf() ? "对方已拒绝" : "已拒绝" + ringExtra;
                    break;
                case 101:
                    resultString = msg.isSelf() ? "用户关机或网络不通" : "未接听";
                    break;
                case 100:
                    resultString = msg.isSelf() ? "对方无应答" : "未接听" + ringExtra;
                    break;
                case 200:
                    resultString = msg.isSelf() ? "已取消" : "对方已取消" + ringExtra;
                    break;
                case 103:
                    resultString = msg.isSelf() ? "对方正在忙" : "未接听";
                    break;
                default:
                    resultString = "呼叫失败";
                    break;
            }
            return resultString;
        }

        public void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(1);
            oos.writeInt(reason);
            oos.writeInt(ringSeconds);
        }

        public void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version != 1)
                throw new IOException();
            reason = ois.readInt();
            ringSeconds = ois.readInt();
        }
    }

    public static final class AudioContent extends MessageContent {
        private long fileId;

        private String url;

        private String extension;

        private int durationMillis;

        private int sizeBytes = 0;

        private boolean downloading = false;

        public AudioContent(long fileId, String remoteUrl, String extension,
                int durationMillis, int sizeBytes) {
            if (extension != null
                    && extension.startsWith(".")) {
                extension = extension.substring(1, extension.length());
            }

            this.fileId = fileId;
            this.url = (remoteUrl == null ? "" : remoteUrl);
            this.extension = (extension == null ? "" : extension);
            this.durationMillis = durationMillis;
            this.sizeBytes = sizeBytes;
        }

        public AudioContent() {

        }

        public static void ensureDirectory() {
            File dir = new File(getDirectory());
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        public String getSummary(ChatMessage msg) {
            return "[语音]";
        }

        public void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(2);
            oos.writeLong(fileId);
            oos.writeObject(url);
            oos.writeObject(extension);
            oos.writeInt(durationMillis);
            oos.writeInt(sizeBytes);
        }

        public void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version > 2)
                throw new IOException();
            fileId = ois.readLong();
            url = (String) ois.readObject();
            extension = (String) ois.readObject();
            durationMillis = ois.readInt();
            if (version >= 2) {
                sizeBytes = ois.readInt();
            }
        }

        public int getDurationMillis() {
            return durationMillis;
        }

        public int getSizeBytes() {
            return sizeBytes;
        }

        private static String getDirectory() {
            return AppContext.getCacheDirPath(false) + "/im_audio";
        }

        public String getFilePath() {
            long audioId = fileId;
            String extension = this.extension;
            return getDirectory() + String.format("/%d.%s", audioId, extension);
        }

        public boolean download(final ApiClient.RequestCallback callback) {
            if (downloading) {
                return false;
            }
            downloading = true;
            MainThread.runInBackground(new Runnable() {
                @Override
                public void run() {
                    ApiClient.downloadFile(url, getFilePath(), callback);
                    if (getSizeBytes() > 0) {
                        File file = new File(getFilePath());
                        if (file.exists() &&
                                file.length() != getSizeBytes()) {
                            FileLogger.debug("size error, delete");
                            file.delete();
                        }
                    }
                    downloading = false;
                }
            });
            return true;
        }
    }

    public static final class SetBoxUserContent extends MessageContent {
        private long userId;
        private String userName;
        private String displayName;

        public SetBoxUserContent(long userId, String userName, String displayName) {
            this.userId = userId;
            this.userName = userName;
            this.displayName = displayName;
        }

        public long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getText(ChatMessage msg) {
            String text = String.format("邀请您成为会议终端使用人");
            if (displayName != null && displayName.length() > 0) {
                text += "：" + displayName;
            }
            return text;
        }

        public String getSummary(ChatMessage msg) {
            String realName;
            if (msg.getSender() != null) {
                realName = userName;
                if (realName == null || realName.trim().length() == 0) {
                    realName = "";
                    Contact realUser = Contact.getById(userId);
                    if (realUser != null) {
                        realName = realUser.getNameOrPlaceholder(true);
                    }
                }
                return String.format("%s邀请您成为%s使用人，点击可查看详情。",
                    msg.getSender().getNameOrPlaceholder(true), realName.trim());
            } else {
                return String.format("会议终端使用人邀请");
            }
        }

        public void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(1);
            oos.writeLong(userId);
            oos.writeObject(userName);
        }

        public void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            if (version != 1)
                throw new IOException();
            userId = ois.readLong();
            userName = (String) ois.readObject();
        }
    }

    public static final class RichTextContent extends MessageContent {
        private String text;
        private char format;

        public RichTextContent(String text) {
            this(text, (char) 0);
        }

        public RichTextContent(String text, char format) {
            this.text = (text == null ? "" : text);
            this.format = format;
        }

        @Override
        public String getText(ChatMessage msg) {
            String realText;
            switch (format) {
                // HTML formatted text
                case '\u0001':
                    realText = Html.fromHtml(text).toString();
                    break;
                default:
                    realText = text;
                    break;
            }
            return realText;
        }

        /** The text as a tip shows it: HTML formatted text keeps its links. */
        public CharSequence getStyledText() {
            return format == '\u0001' ? Html.fromHtml(text) : text;
        }

        @Override
        void writeTo(ObjectOutputStream oos) throws IOException {
            oos.writeByte(2);
            oos.writeObject(text);
            oos.writeChar((int) format);
        }

        @Override
        void readFrom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            int version = ois.readByte();
            text = (String) ois.readObject();

            if (version > 2) {
                throw new IOException();
            }
            if (version < 2) {
                // older versions stored no format; treat contact links as HTML
                if (text.contains("<a href=\"addcontact://")) {
                    format = '\u0001';
                }
            } else {
                format = (char) ois.readChar();
            }
        }
    }

    private MessageContent content;

    private void setExtra0(long val) {
        long[] extras = getExtras();
        extras[0] = val;
        setExtras(extras);
    }

    public void updateExtras(long val0, long val1, long val2, long val3) {
        long[] extras = {val0, val1, val2, val3};
        setExtras(extras);
    }

    public long getExtra(int id) {
        long[] extras = getExtras();
        return extras[id];
    }

    private long[] getExtras() {
        long[] extras = {extra0, extra1, extra2, extra3};
        return extras;
    }

    private void setExtras(long[] extras) {
        extra0 = extras[0];
        extra1 = extras[1];
        extra2 = extras[2];
        extra3 = extras[3];
    }

    private static HashMap<Long, WeakReference<ChatMessage>> sLogCache
            = new HashMap<Long, WeakReference<ChatMessage>>();

    private static HashMap<LinphoneCall, CallRecord> mapCall2Log
            = new HashMap<LinphoneCall, CallRecord>();

    @Override
    protected void finalize() throws Throwable {
        synchronized (sLogCache) {
            WeakReference<ChatMessage> weakLog = sLogCache.get(id);
            if (weakLog != null && weakLog.get() == null) {
                sLogCache.remove(id);
            }
        }
        super.finalize();
    }

    public static ChatMessage findById(long id) {
        WeakReference<ChatMessage> weakLog = sLogCache.get(id);
        return weakLog == null ? null : weakLog.get();
    }

    private static final long serialVersionUID = 1L;

    public ChatMessage(Conversation session, long id, Calendar timestamp,
            Contact remoteSender, int type, int status) {
        this.id = id;
        this.sender = remoteSender;
        this.type = type;
        this.content = null;
        this.session = session;
        this.status = status;

        setTimestamp(timestamp);

        if (id >= 0) {
            sLogCache.put(id, new WeakReference<ChatMessage>(this));
        }
    }

    private ChatMessage(Conversation session, long timestamp,
            Contact remoteSender, int type, int status) {
        this(session, -1, AppContext.newCalendar(timestamp), remoteSender,
                type, status);
    }

    private static ChatMessage createSelf(Conversation session,
            Calendar timestamp, int type) {
        return new ChatMessage(session, -1, timestamp,
                Contact.self, type, STATUS_SENT_SUCCESS);
    }

    public static ChatMessage createSelfNow(Conversation session) {
        return createSelf(session, Calendar.getInstance(),
                TYPE_SYSTEM_MESSAGE);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        if (AppHelper.isDevOrTestEnv()) {
            Assert.assertFalse("there is a bug...",
                    sLogCache.containsKey(this.id));
        }
        sLogCache.remove(this.id);
        this.id = id;
        if (id >= 0) {
            sLogCache.put(id, new WeakReference<ChatMessage>(this));
        }
    }

    public Calendar getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(Calendar timestamp) {
        boolean valid = this.timestamp != null;
        if (timestamp == null) {
            timestamp = Calendar.getInstance();
        }
        this.timestamp = timestamp;

        if (session.getLastMessage() == null
                || session.getLastMessage().timestamp == null
                || session.getLastMessage() != this && timestamp != null
                && session.getLastMessage().timestamp.before(timestamp)) {
            session.setLastMessage(ChatMessage.this);
        }

        if (this.session != null && valid) {
            Conversation.dispatcher.post(this.session, 208, this);
        }
    }

    public void setTimestampMillis(long timestamp) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(timestamp);
        setTimestamp(cal);
    }

    public Conversation getSession() {
        return session;
    }

    public Contact getSender() {
        return sender;
    }

    public long getSenderId() {
        return sender == null ? -1 : sender.getId();
    }

    public boolean isSelf() {
        return sender == Contact.self;
    }

    public boolean isRemote() {
        return sender != Contact.self;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        if (this.status != status) {
            int oldSate = this.status;
            this.status = status;
            session.onStatusChanged(this, oldSate, status);
        }
        ChatDatabase.getInstance().deleteChatLog(this);
    }

    public boolean isUnread() {
        return status == STATUS_RECV_UNREAD;
    }

    public void markRead() {
        if (status == STATUS_RECV_UNREAD) {
            setStatus(STATUS_RECV_READ);
        }
    }

    public byte[] serializeContent() {
        return content == null ? null : content.serialize();
    }

    public String getDisplayText(boolean withSender) {
        String text = content.getText(ChatMessage.this);
        if (withSender && sender != null && session.hasContact()) {
            String name = session.getContact().getMemberDisplayName(sender);
            text = name + "：" + text;
        }
        return text;
    }

    public String getContentSummary() {
        return content.getSummary(ChatMessage.this);
    }

    public void setContentFromBytes(byte[] bytes) {
        this.content = MessageContent.deserialize(type, bytes);
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public void register() {
        ChatDatabase.getInstance().saveChatLog(this);
        session.addMessage(this);
    }

    public static ChatMessage createRichText(ChatGroup toGroup, String text, char format) {
        Conversation session = Conversation.findByContact(toGroup, true);
        ChatMessage chatMessage = new ChatMessage(session, -1,
                (Calendar) null, null, ChatMessage.TYPE_SYSTEM_MESSAGE, -1);
        chatMessage.content = new RichTextContent(text, format);
        chatMessage.register();
        return chatMessage;
    }

    public static ChatMessage createPlainText(ChatGroup toGroup, String text) {
        return createRichText(toGroup, text, (char) 0);
    }

    public static ChatMessage createGroupInvite(String inviteeId, String groupName,
            Contact inviter, Contact invitee) {
        ChatMessage chatMessage;
        int status = -1;
        Conversation session;
        if (inviter == Contact.self) {
            session = Conversation.findByPeer(invitee, true);
            status = STATUS_SENT_SUCCESS;
        } else if (invitee == Contact.self) {
            session = Conversation.findByPeer(inviter, true);
            status = STATUS_RECV_UNREAD;
        } else {
            Assert.assertTrue(false);
            session = null;
        }

        chatMessage = new ChatMessage(session, -1, (Calendar) null, inviter,
                ChatMessage.TYPE_GROUP_INVITE_MEMBER, status);
        chatMessage.content = new GroupInviteContent(inviteeId, groupName);
        chatMessage.register();
        return chatMessage;
    }

    public static ChatMessage createGroupApply(Session application) {
        Assert.assertNotNull(application);
        ChatMessage chatMessage;
        int status = -1;

        ChatGroup toGroup = application.getType();
        Contact applicant = toGroup.getOwner();
        Contact sender = application.getDevice();
        Conversation session;

        Assert.assertNotNull(toGroup);
        Assert.assertNotNull(applicant);

        if (sender == Contact.self) {
            session = Conversation.findByPeer(applicant, true);
            status = STATUS_SENT_SUCCESS;
        } else if (applicant == Contact.self) {
            session = Conversation.findByPeer(sender, true);
            status = STATUS_RECV_UNREAD;
        } else {
            Assert.assertTrue(false);
            session = null;
        }

        chatMessage = new ChatMessage(session, -1, (Calendar) null, sender,
                ChatMessage.TYPE_GROUP_INVITE_APPLICATION, status);
        chatMessage.content = new GroupApplyContent(application);
        chatMessage.register();

        application.setRecordId(chatMessage.getId());

        return chatMessage;
    }

    private static ChatMessage createCallLog(int type, String remParticipant,
            long timeMillis, boolean local, boolean byContact) {
        Conversation session;
        Contact remParticipantContact = null;

        FileLogger.debug(type, remParticipant, timeMillis, local);

        if (!byContact) {
            // the remote participant is a group conference
            ChatGroup toGroup = ChatGroup.findGroupById(remParticipant);
            if (toGroup != null) {
                session = Conversation.findByContact(toGroup, true);
                Conference conferenceInfo = Conference.getCurrentConf();
                if (conferenceInfo != null) {
                    remParticipantContact = Contact.obtain(conferenceInfo.getChairmanRealtime(),
                            Contact.TYPE_PERSON);
                }
            } else {
                if (Contact.isSelfOtherType()) {
                    FileLogger.warn("未知会议,或者手机绑定盒子的来电不显示");
                    return null;
                } else {
                    session = Conversation.findByAddress(
                            new Contact.Pair2(remParticipant, "未知会议来电"));
                }
            }
        } else {
            remParticipantContact = Contact.obtainByString(remParticipant, Contact.TYPE_PERSON);
            if (remParticipantContact == null) {
                FileLogger.error("caller is null. remote contact is " + remParticipant);
                if(Contact.isSelfOtherType()) {
                    FileLogger.warn("陌生来电不显示");
                    return null;
                } else {
                    session = Conversation.findByAddress(
                            new Contact.Pair2(remParticipant,
                                    "陌生人"));
                }                
            } else {
                session = Conversation.findByPeer(remParticipantContact, true);                
            }
        }

        Calendar timestamp = Calendar.getInstance();
        CallContent content = new CallContent();
        ChatMessage message;
        if (local) {
            message = createSelf(session, timestamp, type);
        } else {
            message = new ChatMessage(session, -1, timestamp,
                    remParticipantContact, type, ChatMessage.STATUS_RECV_READ);
        }

        message.content = content;
        message.register();
        return message;
    }

    private static MessageContent createCallContent(int reason,
            long endTimeMillis, long beginTimeMillis) {
        MessageContent content;
        // reason 0 means the call succeeded
        if (reason == 0) {
            CallContent successContent = new CallContent();
            content = successContent;
            if (beginTimeMillis <= 0) {
                successContent.duration = 0;
            } else {
                successContent.duration = (int) ((endTimeMillis -
                        beginTimeMillis) / 1000);
            }
        } else {
            FailedCallContent failContent = new FailedCallContent();
            content = failContent;
            failContent.ringSeconds = (int) ((endTimeMillis -
                    beginTimeMillis) / 1000);
            failContent.reason = reason;
        }
        return content;
    }

    public static ChatMessage createCall(String remNumber, long callEndTime,
        long callBeginTime, boolean local, boolean video, int reason, boolean byContact) {
        ChatMessage message;
        int type = video ?
                (reason == 0 ? TYPE_CALL_VIDEO : TYPE_CALL_VIDEO_FAILED) :
                (reason == 0 ? TYPE_CALL_AUDIO : TYPE_CALL_AUDIO_FAILED);

        message = ChatMessage.createCallLog(type, remNumber, callBeginTime, local, byContact);
        message.content = createCallContent(reason, callEndTime, callBeginTime);
        if (local || reason == 0 || reason == 102) {
            ChatDatabase.getInstance().deleteChatLog(message);
        } else {
            message.setStatus(ChatMessage.STATUS_RECV_UNREAD);
        }
        return message;
    }

    public static ChatMessage startCall(String remNumber, LinphoneCall call,
        boolean local, boolean video, boolean byContact) {
        ChatMessage message;
        CallRecord record = mapCall2Log.get(call);
        if (record != null) {
            message = record.log;
        } else {
            message = createCallLog(video ? TYPE_CALL_VIDEO : TYPE_CALL_AUDIO, remNumber,
                    call.getConnectedTime(), local, byContact);
            FileLogger.debug(call);
            CallContent content = (CallContent) message.content;
            content.setCall(call);
            mapCall2Log.put(call,
                    new CallRecord(message, remNumber, local, video, byContact));

            ChatDatabase.getInstance().deleteChatLog(message);
        }
        return message;
    }

    public static ChatMessage endCall(String remNumber, LinphoneCall call, boolean local,
        boolean video, int result, boolean byContact) {
        ChatMessage message = null;
        CallRecord record = mapCall2Log.get(call);
        if (record != null) {
            FileLogger.debug("update exist log");
            if (result == 0) {
                CallContent content = (CallContent) record.log.content;
                content.updateDuration(record.log);
                content.setCall(null);

                mapCall2Log.remove(call);
                ChatDatabase.getInstance().deleteChatLog(record.log);
            } else {
                record.log.type = record.video ?
                        TYPE_CALL_VIDEO_FAILED : TYPE_CALL_AUDIO_FAILED;
                record.log.content = createCallContent(result,
                        call.getHangupTime(), call.getAlertTime());
                mapCall2Log.remove(call);
                ChatDatabase.getInstance().deleteChatLog(record.log);
            }
            message = record.log;
            message.session.notifyMessage(message);
        }

        if (message == null) {
            long alertTimeMillis = call == null ? 0 : call.getAlertTime();
            long connectedTimeMillis = call == null ? 0 : call.getConnectedTime();
            long endTimeMillis = call == null ? 0 : call.getHangupTime();

            FileLogger.debug(alertTimeMillis, connectedTimeMillis, endTimeMillis);
            message = ChatMessage.createCall(remNumber, endTimeMillis,
                    result != 0 ? alertTimeMillis : connectedTimeMillis,
                    local, video, result, byContact);
        }
        return message;
    }

    public static ChatMessage createContactRichText(Contact remContact, String text, char format) {
        Conversation session = Conversation.findByPeer(remContact, true);
        ChatMessage chatMessage = new ChatMessage(session, -1,
                (Calendar) null, null, ChatMessage.TYPE_SYSTEM_MESSAGE, -1);
        chatMessage.content = new RichTextContent(text, format);
        chatMessage.register();
        return chatMessage;
    }

    public static ChatMessage createContactPlainText(Contact remContact, String text) {
        return createContactRichText(remContact, text, (char) 0);
    }

    public static ChatMessage createTextMessage(Conversation session, long timestamp,
            Contact remSender, String text, int status, long customExtra) {
        ChatMessage chatMessage = new ChatMessage(session, 1000 * timestamp,
                remSender, TYPE_IM_TEXT, status);
        chatMessage.content = new TextContent(text);
        chatMessage.setExtra0(customExtra);

        chatMessage.register();
        return chatMessage;
    }

    public static ChatMessage createImageMessageFromUrl(Conversation session,
            long timestamp, Contact remSender, String imageUrl,
            String thumbnailUrl, int status, long customExtra) {
        ChatMessage chatMessage = new ChatMessage(session, 1000 * timestamp,
                remSender, TYPE_IM_IMAGE, status);
        chatMessage.register();
        ImageContent imageContent = new ImageContent(
                chatMessage.id, (Bitmap) null, imageUrl, thumbnailUrl);
        chatMessage.content = imageContent;
        chatMessage.setExtra0(customExtra);

        ChatDatabase.getInstance().deleteChatLog(chatMessage);
        return chatMessage;
    }

    public static ChatMessage createImageMessageFromBitmap(Conversation session, long timestamp,
            Contact remSender, Bitmap thumbnail, Bitmap fullImage) {
        ChatMessage chatMessage = new ChatMessage(session,
                1000 * timestamp, remSender, TYPE_IM_IMAGE,
                ChatMessage.STATUS_SENDING);

        chatMessage.register();

        ImageContent imageContent = new ImageContent(chatMessage.id,
                thumbnail, null, null);
        String fullPath = imageContent.getFilePath(false);
        BitmapUtils2.saveBitmap(fullImage, fullPath);

        chatMessage.content = imageContent;
        ChatDatabase.getInstance().deleteChatLog(chatMessage);
        return chatMessage;
    }

    public static ChatMessage createAudioMessage(Conversation session, long timestamp,
            String audioPath, String extension, int duration) {
        ChatMessage chatMessage = new ChatMessage(session, 1000 * timestamp,
                Contact.self, TYPE_IM_AUDIO,
                ChatMessage.STATUS_SENDING);

        chatMessage.register();

        AudioContent audioContent = new AudioContent(chatMessage.id, "",
                extension, duration, 0);
        String filePath = audioContent.getFilePath();

        if (audioPath != null && filePath != null && !filePath.equals(audioPath)) {
            AppContext.copyFile(audioPath, filePath);
        }

        chatMessage.content = audioContent;

        ChatDatabase.getInstance().deleteChatLog(chatMessage);
        return chatMessage;
    }

    public static ChatMessage createAudioMessageFromFile(Conversation session,
            long timestamp, Contact remSender, String audioUrl,
            String extension, int duration, int sizeBytes, int status,
            long customExtra) {

        ChatMessage chatMessage = new ChatMessage(session, 1000 * timestamp,
                remSender, TYPE_IM_AUDIO,
                status);

        chatMessage.register();

        AudioContent audioContent = new AudioContent(chatMessage.id,
                audioUrl, extension, duration, sizeBytes);

        chatMessage.content = audioContent;
        chatMessage.setExtra0(customExtra);

        ChatDatabase.getInstance().deleteChatLog(chatMessage);
        return chatMessage;
    }

    public static ChatMessage createSetBoxUser(Contact inviter,
        Contact invitee, Contact user, String boxName) {
        ChatMessage chatMessage;
        int status = -1;
        Conversation session;
        if (inviter == Contact.self) {
            session = Conversation.findByPeer(invitee, true);
            status = STATUS_SENT_SUCCESS;
        } else if (invitee == Contact.self) {
            session = Conversation.findByPeer(inviter, true);
            status = STATUS_RECV_UNREAD;
        } else {
            Assert.assertTrue(false);
            session = null;
        }

        chatMessage = new ChatMessage(session, -1, (Calendar) null, inviter, TYPE_OP_SET_BOX_USER, status);
        chatMessage.content = new SetBoxUserContent(user.getId(), user.getNickname(), boxName);
        chatMessage.register();
        return chatMessage;
    }

    public static void markSessionUnread(Conversation session) {
        synchronized (sLogCache) {
            for (Map.Entry<Long, WeakReference<ChatMessage>> entry : sLogCache.entrySet()) {
                ChatMessage chatLog = entry.getValue().get();
                if (chatLog == null || chatLog.session != session) {
                    continue;
                }
                chatLog.markRead();
            }
        }
    }

    public static void clearCache() {
        synchronized (sLogCache) {
            sLogCache.clear();
        }
    }

    public static void evictSession(Conversation session) {
        synchronized (sLogCache) {
            for (Long key : new HashSet<Long>(sLogCache.keySet())) {
                WeakReference<ChatMessage> weakLog = sLogCache.get(key);
                ChatMessage chatLog = weakLog.get();
                if (chatLog != null && chatLog.session == session) {
                    sLogCache.remove(key);
                }
            }
        }
    }
}
