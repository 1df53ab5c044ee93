/*
 * Holds one conference tip: its text, the moment it was created, and two flags marking whether the
 * user should be alerted and whether it reports a missed call. The constructor stamps the time and
 * clears the alert flag; the rest is plain field access.
 */
package cn.com.dormetra.entity;

import android.os.SystemClock;

/**
 * 会议提示文字类，用于管理会议提示文字<br>
 */
public class ConfTips
{
	/**
	 * 提示信息内容
	 */
	private String content = "";

	/**
	 * 提示信息显示时间，以应用程序运行时间为基准，所有时间显示均以此变量为基准<br>
	 * 若有必要，得出距离当前时刻已显示多久，可用SystemClock.elapsedRealtime()与之相减<br>
	 */
	private long showTime = 0;

	/**
	 * 是否需要提醒用户<br>
	 */
	private boolean alert = false;

	/**
	 * 会议TIP信息，是否为未接来电<br>
	 */
	private boolean missedCallTip = false;

    /**
     * 构造函数
     * @param content
     */
	public ConfTips(String content)
    {
        // elapsedRealtime counts from boot, including deep sleep, so the age computed from this
        // stamp is not disturbed by wall-clock changes.
        this.setShowTime(SystemClock.elapsedRealtime());
        this.setAlert(false);
        this.setContent(content);
    }

    /**
     * 获取内容
     * @return
     */
    public String getContent()
    {
		return content;
	}

    /**
     * 设置内容
     * @param content
     */
    public void setContent(String content)
    {
		this.content = content;
	}

    /**
     * 获取显示的时间
     * @return
     */
	public long getShowTime() {
		return showTime;
	}

    /**
     * 设置显示的时间
     * @param showTime
     */
    public void setShowTime(long showTime)
    {
		this.showTime = showTime;
	}

    /**
     * 获取是否需要提醒标志位
     * @return
     */
	public final boolean isAlert() {
		return alert;
	}

	public final boolean isMissedCallTip() {
		return missedCallTip;
	}

	/**
	 * The setter name differs from the field, but it writes missedCallTip.
	 */
	public void setIsMissedCallTip(boolean isMissedCallTip) {
		this.missedCallTip = isMissedCallTip;
	}

    /**
     * 设置是否需要提醒标志位
     * @param alert
     */
    public void setAlert(boolean alert)
    {
		this.alert = alert;
	}

}
