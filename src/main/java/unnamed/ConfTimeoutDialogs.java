/*
 * Builds the dialog shown when a conference has run past its time limit, choosing its buttons by
 * the user's role. A chairman can end the current conference or ask the server to continue it;
 * TimeoutContinueListener then broadcasts a successful continue. Other members only get a notice
 * they can close while the chairman decides.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.com.dormetra.PhoneCallApplication;

/*********************************************
 * 与会议相关的超时对话框的创建类.
 *********************************************/
public final class ConfTimeoutDialogs {

    /**
     * 创建会议超时对话框.
     * @param activity 显示对话框的Activity
     * @param isChairman 是否主持人
     * @param confCode 会议代码
     * @return 对话框，activity不是当前Activity时为null
     */
    public static Dialog createTimeoutDialog(Context activity, boolean isChairman, final String confCode){
        // The cast requires an Activity. If the context is not the foreground activity that
        // PhoneCallApplication reports, no dialog is built and the caller gets null.
        if((Activity) activity != PhoneCallApplication.getCurrentActivity()){
            return null;
        }

        Dialog timeoutDialog = null;

        if(isChairman){
            timeoutDialog = DialogUtils.createChoiceDialog(activity, "注意", "您已开会超过12小时，请注意健康工作，立即结束会议？", "结束会议",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 点击结束会议，则中止会议
                            Conference conf = Conference.getCurrentConf();
                            // If there is no current conference, the end button does nothing.
                            if(conf != null){
                                conf.endConfRemote(false, null);
                            }
                        }
                    }, "继续会议", new DialogInterface.OnClickListener() {
                        // Continuing only sends the request; this dialog neither waits for nor
                        // shows the server's answer.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 向服务器发起会议继续的命令
                            ApiClient.continueConf(confCode, new TimeoutContinueListener());
                        }
                    }, DialogInterface.BUTTON_NEGATIVE);
        }else{
            timeoutDialog = DialogUtils.createDialog(activity, "注意", "您已开会超过12小时，请注意健康工作，等待主席确认会议是否继续...",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 关闭对话框
                            dialog.dismiss();
                        }
                    });
        }

        return timeoutDialog;
    }
}
