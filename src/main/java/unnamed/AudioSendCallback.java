/*
 * Handles the result of one audio upload started by ChatInputFragment: it logs the outcome and
 * sets the message status to 1 on success or 2 on failure. Either way it deletes the file at the
 * path it was given, which is the copied recording.
 */
package unnamed;

import cn.com.dormetra.phonecall.ChatMessage;

import java.io.File;

final class AudioSendCallback
    implements ApiClient.RequestCallback
{

    private final ChatMessage message;
    private final String audioPath;

    final ChatInputFragment outer;

    AudioSendCallback(ChatInputFragment chatInputFragment, ChatMessage chatMessage, String path)
    {
        outer = chatInputFragment;
        message = chatMessage;
        audioPath = path;
    }

    @Override
    public final void onSuccess(Object result)
    {
        FileLogger.warn("sendAudio ok");
        message.setStatus(1);
        (new File(audioPath)).delete();
    }

    @Override
    public final void onFailure(int errorCode, Object result)
    {
        FileLogger.info("sendAudio failed, errCode=%d, %s", new Object[] {
            Integer.valueOf(errorCode), result
        });
        message.setStatus(2);
        (new File(audioPath)).delete();
    }
}
