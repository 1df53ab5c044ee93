/*
 * Builds one name/value row of loss statistics for the chosen ShowType. The constructor stores the
 * type and member and then calls getValue, which fills itemName and itemValue. Upstream types read
 * static MediaInfo getters; the member types read that member's own MediaInfo. Values are in
 * tenths of a percent, so 25 is shown as "2.5%".
 */
package cn.com.dormetra.entity;

import unnamed.Conference;
import unnamed.Member;
import unnamed.MediaInfo;

public class NetworkInfoItem
{
	private ShowType showType;
	private String itemName;
	private String itemValue;
	private Member source;

	/**
	 * 根据不同的类型来显示统计值
	 *
	 */
	public enum ShowType
	{
		/**
		 * 上行音频丢包率
		 */
		Up_Audio,
		
		/**
		 * 上行视频小流丢包率
		 */
		Up_Vedio_small,
		
		/**
		 * 上行视频中流丢包率
		 */
		Up_Vedio_middle,
		
		/**
		 * 上行视频大流丢包率
		 */
		Up_Vedio_big,
		
		/**
		 * 下行音频丢包率
		 */
		Down_Audio,
		
		/**
		 * 会议终端下行视频丢包率
		 */
		Down_member_vedio,
		
		/**
		 * 会议终端下行PPT视频丢包率
		 */
		Down_member_PPT_vedio
	}

	/**
	 * @param showType
	 * @param member
	 */
	public NetworkInfoItem(ShowType showType, Member member)
	{
		this.showType = showType;
		source = member;
		getValue();
	}

	/**
	 * 获取项目名称
	 * @return 项目名称
	 */
	public String getItemName()
	{
		return itemName;
	}

	/**
	 * 获取项目数据
	 * @return 项目名数据
	 */
	public String getItemValue()
	{
		return itemValue;
	}

	/**
	 * 根据showType的值取得统计值
	 */
	public void getValue()
	{
		// Stays 0 for any path that never assigns it, which is then shown as "0%".
		int value = 0;
		MediaInfo info = null;
		switch (showType)
		{
			case Up_Audio:
				value = MediaInfo.getLoss();
				itemName = "音频";
				break;
			case Up_Vedio_small:
				value = MediaInfo.getJitter();
				itemName = "小";
				break;
			case Up_Vedio_middle:
				value = MediaInfo.getDelay();
				itemName = "中";
				break;
			case Up_Vedio_big:
				value = MediaInfo.getPacketLoss();
				itemName = "大";
				break;
			case Down_Audio:
				value = MediaInfo.getTrackedLoss();
				itemName = "音频";
				break;
			case Down_member_vedio:
				// This case formats its own value and returns early; if source or its MediaInfo is
				// null, itemName and itemValue keep their previous values, which are null on the
				// first call.
				if (source != null)
				{
					info = source.getMediaInfo();

					if (info != null)
					{
						value = info.getRecvLoss();
						itemName = source.getDisplayName();
						
						if(value < 0 || !source.isMediaStateValid())
							itemValue = "N/A";
						else
							itemValue = (value == 0) ? "0%" : value / 10f + "%";
					}
				}

				// 当前会议中自己的状态不可用时，不显示统计值
				Conference conference = Conference.getCurrentConf();
				// If there is a current conference and the local member is missing or has an
				// invalid media state, the value becomes "N/A" even after being computed above.
				if (conference != null && (conference.getSelfMember() == null || !conference.getSelfMember().isMediaStateValid()))
					itemValue = "N/A";
				return;
			case Down_member_PPT_vedio:
				if (source != null)
				{
					info = source.getMediaInfo();

					if (info != null)
					{
						value = info.getSendLoss();
						itemName = "PPT_" + source.getDisplayName();
						// break leads to the shared formatting below; the null cases fall through
						// to the return and leave the fields unchanged.
						break;
					}
				}
				return;
		}

		// Positive values are divided by ten (for example, 37 becomes "3.7%"), zero becomes "0%",
		// and negatives become "N/A".
		if (value > 0)
			itemValue = value / 10f + "%";
		else
		if (value == 0)
			itemValue = "0%";
		else
			itemValue = "N/A";
	}
}
