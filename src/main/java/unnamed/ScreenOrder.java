/*
 * Orders conference members into a main-screen list of at most six slots, where slot 0 is the
 * large screen and the rest are small screens. The current list lives in static state:
 * setMainScreen writes it and getMainScreen reads it. Each build method starts from that list and
 * the conference's MAIN_SCREEN members, sorts candidates with compareByKeys and one of the
 * priority key arrays, and returns a new list without storing it. Several builders put the active
 * participant, and members already shown, back at their previous positions so the layout moves as
 * little as possible.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ScreenOrder {

	/**
	 * Current main-screen list; it starts null, so setMainScreen must run before any getter or
	 * builder reads it.
	 */
	private static List<Member> participants;

	private static Member activeParticipant;
	
	
	/**
	 * Priority keys for choosing the large-screen member; compareByKeys tries them in this order,
	 * and the first key that differs decides.
	 */
	private static Member.MemberProperty[] firstScreenKeys = {
		Member.MemberProperty.InConfOrLock, Member.MemberProperty.TakeFloorTime,
		Member.MemberProperty.Lock, Member.MemberProperty.NormalParticipant,
		Member.MemberProperty.Chairman, Member.MemberProperty.Myself, Member.MemberProperty.AppliedFloor,
		Member.MemberProperty.Video, Member.MemberProperty.InConf, Member.MemberProperty.InBigScreenTime
	};
	
	/**
	 * Keys for ranking small-screen members, used wherever a member must be picked for, or dropped
	 * from, slots 1 to 5.
	 */
	private static Member.MemberProperty[] otherScreenKeys = { 
		Member.MemberProperty.IsCurrentMenu, Member.MemberProperty.InConfOrLock, Member.MemberProperty.AppliedFloor,
		Member.MemberProperty.TakeFloorTime, Member.MemberProperty.Myself,
		Member.MemberProperty.Chairman, Member.MemberProperty.Lock,
		Member.MemberProperty.NormalParticipant, Member.MemberProperty.Video, Member.MemberProperty.InConf,
		Member.MemberProperty.InSmallScreenTime, Member.MemberProperty.DisplayName
	};
	
	private static Member.MemberProperty[] defaultScreenKeys = {
		Member.MemberProperty.Myself,
		Member.MemberProperty.Lock, Member.MemberProperty.Video,
		Member.MemberProperty.InConf, Member.MemberProperty.Chairman, Member.MemberProperty.DisplayName
	};
	
	/**
	 * buildScreenList ranks slot-0 candidates with these keys and the remaining free slots with
	 * pollingScreenKeys.
	 */
	private static Member.MemberProperty[] bigScreenKeys = {
		Member.MemberProperty.InConf,Member.MemberProperty.PollingTime_big
	};
	
	private static Member.MemberProperty[] pollingScreenKeys = {
		Member.MemberProperty.InConf,Member.MemberProperty.PollingTime
	};
	
		
	
	
	/**
	 * 获取主屏幕显示顺序成员列表
	 *
	 * */

	public static List<Member> getMainScreen() {
		
		// Trims to six by replacing the stored list with a subList view of its first six entries.
		if (participants.size() > 6) {
			FileLogger.warn("主屏幕成员有异常");
			participants = participants.subList(0, 6);
		}
		
		return participants;
	}

	
	/**
	 * 设置主屏幕列表
	 *
	 * */
	
	public static void setMainScreen(List<Member> screens){
		participants = screens;
	}
	

	/**
	 * 获取当前激活的成员
	 *
	 * @return 当前激活成员
	 */
	public static Member getActiveParticipant() {
		return activeParticipant;
	}
	

	/**
	 * 激活一个成员
	 *
	 * @param member
	 *            待激活成员
	 */
	public static void setActiveParticipant(Member member){
		
		// Moves the flag: the previous active member is unflagged and the new one flagged; null
		// only clears it, and passing the current member changes nothing.
		if(member!=activeParticipant){
			
			if(activeParticipant!=null)
				activeParticipant.setFlagged(false);
			
			if(member!=null)
				member.setFlagged(true);
			
			activeParticipant = member;
		}
	
	}
	
	
	/**
	 * 以活动用户构建主屏幕，显示前五位
	 */
	public static ArrayList<Member> buildScreenFromActive(){
		
		// The result holds at most six members: the best first-screen member plus up to five from
		// the rest.
		int size = 5;
		ArrayList<Member> mainScreen = new ArrayList<>();
		
		Conference conf = Conference.getCurrentConf();
	
		
		if(conf!=null){
			
			ArrayList<Member> output = new ArrayList<>(conf.getMemberList(Conference.ScreenType.MAIN_SCREEN));
		
			if(output.size()==0){
				return mainScreen;
			}
				
			ArrayList<Member> source = new ArrayList<>(output);
			
			
			try {
				//  处理第一屏
				Member.sortMembers(source, new Comparator<Member>(){
					
					@Override
					public int compare(Member lm, Member rm) {
						return ScreenOrder.compareByKeys(lm, rm, firstScreenKeys);
					}
				});
				
			} catch (Exception e) {
				FileLogger.errorTagged(null, e);
				return mainScreen;
			}
			
			Member member = source.get(0);
			FileLogger.debug(member);
			
			mainScreen.add(member);
			
			// 构建其他屏幕

			output.remove(member);
			
			if(output.size()==0){
				return mainScreen;
			}
			
		
			source = new ArrayList<>(output);
			
			
			//  other Screen
			try {
				Member.sortMembers(source, new Comparator<Member>(){
					
					@Override
					public int compare(Member lm, Member rm) {
						return ScreenOrder.compareByKeys(lm, rm, otherScreenKeys);
					}
				});
				
			} catch (Exception e) {
				FileLogger.errorTagged(null, e);
				return mainScreen;
			}
			
			if(source.size()<size)
				size = source.size();
			
			// Members neither in the conference nor locked are skipped after the top five are
			// taken, so the result can hold fewer than six even when more members exist.
			for(int i=0;i<size;i++) {
				
				member = source.get(i);
				
				if(member.getInConf() || conf.isLocked(member))
					mainScreen.add(member);
				
			}
			
			member = getActiveParticipant();
			
			int oldIdx = -1;
			int newIdx = 0;
			
			if(member!=null){
				oldIdx = getMainScreen().indexOf(member);
				newIdx =  mainScreen.indexOf(member);
			}
			
		
				
			// When the active participant is on both the old and the new screen, it goes back to
			// its old index. An index past the end appends instead: old index 4 with three members
			// left after removal puts it at index 3.
			if(oldIdx!=-1&&newIdx!=-1){
				
				mainScreen.remove(newIdx);
				
				if(oldIdx>mainScreen.size())
					mainScreen.add(member);
				else
					mainScreen.add(oldIdx, member);
			}
			
			FileLogger.debug(mainScreen.size());
			
			return mainScreen;
		}
		
		return mainScreen;
	}
	
	
	
	/**
	 * Rebuilds from scratch: every main-screen member is sorted with otherScreenKeys, the visible
	 * ones among the top six are kept, and members already shown are then put back near their old
	 * slots.
	 */
	public static List<Member> buildScreenFallback(){
		
		List<Member> mainScreen = new ArrayList<>();
		Conference conf = Conference.getCurrentConf();
		
		if(conf!=null){
			
			List<Member> old = new ArrayList<>(getMainScreen());
		
			List<Member> output = new ArrayList<>(conf.getMemberList(Conference.ScreenType.MAIN_SCREEN));
			
			if(output.size()==0){
				return mainScreen;
			}
			
			
			List<Member> source = new ArrayList<>(output);
		
			//		 other Screen
			try {
				Member.sortMembers(source, new Comparator<Member>(){
					
					@Override
					public int compare(Member lm, Member rm) {
						return ScreenOrder.compareByKeys(lm, rm, otherScreenKeys);
					}
				});
				
			} catch (Exception e) {
				FileLogger.errorTagged(null, e);
				return mainScreen;
			}
			
			
			int size = source.size()<6?source.size():6;
			
			for(int i=0;i<size;i++) {
				Member member = source.get(i);
				
				if(conf.isMemberVisible(member))
					mainScreen.add(member);
			
			}
			
			Member member = getActiveParticipant();
			
			/** 是否需要还原旧位置 **/ 
			int oLen = mainScreen.size();
			int oldIdx = -1;
			int newIdx = -1;
			
			List<Member> shareScreenList = new ArrayList<>(old);
			// retainAll keeps old's order, so shared members are reinserted from the lowest old
			// index upward.
			shareScreenList.retainAll(mainScreen);
			
			// 替换时需要还原位置
			mainScreen.removeAll(shareScreenList);
			
			for(Member m : shareScreenList)
			{
				FileLogger.debug("tmp "+m);
				int idx = old.indexOf(m);
				
				// Example: old [A,B,C] and sorted new [C,D,A] give shared [A,C] and remaining [D];
				// A goes to index 0, giving [A,D], and C, whose old index 2 reaches oLen-1, is
				// appended, giving [A,D,C].
				if(idx>mainScreen.size()||idx>=oLen-1)
					mainScreen.add(m);
				else
					mainScreen.add(idx,m);
			
			}
			
		
			
			if(member!=null){
				oldIdx = old.indexOf(member);
				newIdx =  mainScreen.indexOf(member);
			}
			
				
			if(oldIdx!=-1&&newIdx!=-1){
				
				mainScreen.remove(newIdx);
				
				if(oldIdx>mainScreen.size())
					mainScreen.add(member);
				else
					mainScreen.add(oldIdx, member);
			}
			
			FileLogger.debug(" "+oLen,"----->",mainScreen.size());
			
			return mainScreen;
		}
		
		return mainScreen;
	}
	
	
	
	
	/**
	 * 处理显示出来的成员
	 * */
	public static List<Member> onParticipantShown(Member meeber){
		
		// Adjusts the current screen after a member's video state changes and returns the new
		// list. It returns an empty list when there is no conference, the member is null or not in
		// the conference, there are no main-screen members, or a member whose video is on is
		// already shown.
		FileLogger.debug(meeber,meeber!=null&&meeber.isVideoOn());
		
		List<Member> mainScreen = new ArrayList<>();
		Conference conf = Conference.getCurrentConf();
		if(conf==null||meeber==null||!meeber.getInConf()){
			return mainScreen;
		}
			
		
		List<Member> old = new ArrayList<>(getMainScreen());
		
		List<Member> output = new ArrayList<>(conf.getMemberList(Conference.ScreenType.MAIN_SCREEN));
		
		
		if(output.size()==0){
			return mainScreen;
		}
		
		
		if(meeber.isVideoOn()){
			
			/** 开视频就把其成员放到第二屏 **/
			
			// 如果已经包含了就不修改
			if(old.contains(meeber)){
				return mainScreen;
			}
			
			List<Member> source = new ArrayList<>(old);

			
			/**
			 * 如果有多于六个会议成员，就把 打开视频的成员放到最后一个位置
			 */
			if(source.size()<6){
				// With fewer than six shown, the member simply joins the end.
				old.add(meeber);
			}else{
				
				//清除第一屏，进行排序取出最后一个
				source.remove(0);
				
				// With six shown, slot 0 is left out, the small screens are ranked with
				// otherScreenKeys, and the lowest-ranked one gives up its slot to this member.
				try {
					
					Member.sortMembers(source,new Comparator<Member>(){
						
						@Override
						public int compare(Member lm, Member rm) {
							return ScreenOrder.compareByKeys(lm, rm, otherScreenKeys);
						}
					});
					
				} catch (Exception e) {
					FileLogger.errorTagged(null, e);
					return mainScreen;
				}
				
				Member last = source.get(source.size()-1);
				
				old.set(old.indexOf(last), meeber);

			}
			
			mainScreen = old;
			
		}else{
			/** 关视频就用不在屏幕上的成员重新排序替换其位置，如果没有就不修改 **/
			
			// 如果不存在就不修改
			List<Member> source;
		
			// Video off: only a member already on screen is replaced. The candidates are the
			// off-screen members plus this member; they are ranked with the large-screen keys when
			// it sits in slot 0, so it keeps its slot if it still ranks first. With no off-screen
			// member, the unchanged copy is returned; a member not shown gets the empty list.
			if(old.contains(meeber)){
				
				int index = old.indexOf(meeber);
				
				source = new ArrayList<>(output);
				source.removeAll(old);
				
				if(source.size()==0){
					
					return old;
				}
			
				source.add(meeber);
				
				
				Member.MemberProperty[] keys;
				
				if(index==0)
					keys	= firstScreenKeys;
				else
					keys = otherScreenKeys;
					
			
				try {
					
					final Member.MemberProperty[] sortKeys = keys;
					
					Member.sortMembers(source, new Comparator<Member>(){
						
						@Override
						public int compare(Member lm, Member rm) {
							return ScreenOrder.compareByKeys(lm, rm, sortKeys);
						}
					});
					
				} catch (Exception e) {
					FileLogger.errorTagged(null, e);
					return mainScreen;
				}
				
				mainScreen = old;
				mainScreen.set(index, source.get(0));
			
				
			}

		}
		
		return mainScreen;
	}
	
	
	
	
	/**
	 * 提升某个成员到第一个屏幕
	 * 
	 * @param member
	 * 				提升的成员
	 * 
	 * */
	public static List<Member> promoteToFirst(Member member){
		
		FileLogger.debug(member);
		
		// Returns a copy of the current screen with member in slot 0, or an empty list without a
		// conference or member.
		List<Member> mainScreen =  new ArrayList<>();
		Conference conf = Conference.getCurrentConf();
		if(conf==null||member==null){
			return mainScreen;
		}
		
		/**
		* 如果一个成员大于6位得话
		* 哪里些优先显示顺序，发言，申请，已打开视频
		* 
		*/
		mainScreen = new ArrayList<>(getMainScreen());
		
		if(mainScreen.size()==0){
			/** 如果当前屏幕没有人就直接加入大屏幕 **/
			mainScreen.add(member);
		}else{
			
			int memberIdx = mainScreen.indexOf(member);
			
			// Already shown: the member swaps places with the current large-screen member.
			if(memberIdx!=-1){
				/** 如果当前成员存在则与之交换位置 **/
				mainScreen.set(memberIdx, mainScreen.get(0));
				mainScreen.set(0,member);
			}else{
				/** 如果没有在本屏幕则需要替换大屏幕的但是成员，并且把大屏幕的成员放到当前屏幕**/
				Member mainMember = mainScreen.get(0);
				
				
				// Example: with [A,B,C,D] shown and X promoted, X takes slot 0 and A is appended
				// if still visible, giving [X,B,C,D,A].
				if(mainScreen.size()<6){
					mainScreen.set(0, member);
					
					if(conf.isMemberVisible(mainMember))
						mainScreen.add(mainMember);
					
				}else{
					
					// With six shown, all six are ranked, the outgoing large-screen member
					// included. The lowest-ranked member's slot receives that outgoing member,
					// unless the outgoing member itself ranks last, in which case it is simply
					// dropped.
					List<Member> source = new ArrayList<>(mainScreen);
					
					
					try {
						
						Member.sortMembers(source,new Comparator<Member>(){

							@Override
							public int compare(Member lm, Member rm) {
								return ScreenOrder.compareByKeys(lm, rm, otherScreenKeys);
							}
						});
						
					} catch (Exception e) {
						FileLogger.errorTagged(null, e);
						return mainScreen;
					}
					
					Member last = source.get(source.size()-1);
					mainScreen.set(0, member);
					
					if(!last.equals(mainMember))
						mainScreen.set(mainScreen.indexOf(last), mainMember);
					
				}
		
			}
	
		}
		
		return mainScreen;
	}
	
	


	/**
	 * 构造主屏幕显示顺序
	 * */
	public static List<Member> buildScreenList()	{
		
		// Refreshes only the movable slots and falls back to buildScreenFallback when the screen
		// is empty. It returns an empty list when there is no conference, no free slot, or no
		// off-screen member in the conference.
		List<Member> mainScreen = new ArrayList<>();
		
		Conference conf = Conference.getCurrentConf();
	
		
		if(conf!=null){
			
			List<Member> currentScreen = new ArrayList<>(getMainScreen());
			
			int currentListSize = currentScreen.size();
			
			FileLogger.debug("currentListSize "+currentListSize);
			
			List<Member> old = new ArrayList<>(conf.getMemberList(Conference.ScreenType.MAIN_SCREEN));
			
			
			/**
			 * 当前屏幕没有成员的情况默认返回 buildScreenFallback 的结果
			 */
			if(currentListSize==0){
				mainScreen =  buildScreenFallback();
				return mainScreen;
			}
			
			
			/**
			 * 枚举屏幕已占用屏幕
			 */
			int freeSlots = 6;
		
			Member member;
			List<Member> unMoveList = new ArrayList<>(); // 不允许位置的成员
			
			// Slot 0 is fixed when locally muted, holding the floor or with video on; small slots
			// are also fixed when flagged.
			for(int i=0;i<currentListSize;i++){
				
				 member = currentScreen.get(i);
				
				//主屏幕
				if(i==0){
					if(member.isLocalMute()|| member.isFloorTaken()||member.isVideoOn()){
						--freeSlots;
						unMoveList.add(member);
					}
					
				}else{
					//小屏幕
					if(member.isLocalMute()|| member.isFloorTaken()||member.isFlagged() ||member.isVideoOn()){
						--freeSlots;
						unMoveList.add(member);
					}
				}
				
			}
		
			FileLogger.debug("当前空位 "+freeSlots);
			
			if(freeSlots<=0){
				return mainScreen;
			}
			
			old.removeAll(currentScreen);

	
			/**
			 *  处理其他成员
			 */
			boolean feGet = false;
	
			
			// Goes on only if some member not yet on screen is in the conference.
			for(Member m :old){
				if(m.getInConf()){
					feGet = true;break;
				}
			}
			
			if(!feGet)
				return mainScreen;
			

			// Candidates are all main-screen members except the fixed ones, so movable members
			// already shown can be chosen again.
			List<Member> source = new ArrayList<>(conf.getMemberList(Conference.ScreenType.MAIN_SCREEN));
			mainScreen = new ArrayList<>(currentScreen);
			
			Member first = currentScreen.get(0);


			/**
			 *  过滤不可替换的成员
			 */
			source.removeAll(unMoveList);
			
			if(first.isLocalMute()|| first.isFloorTaken()||first.isVideoOn()){
				/** 第一屏不可替换 **/
				mainScreen.set(0, first);
			}else{
				try {
					
					// A movable slot 0 goes to the top candidate by bigScreenKeys, which uses up
					// one free slot.
					Member.sortMembers(source, new Comparator<Member>(){
						
						@Override
						public int compare(Member lm, Member rm) {
							return ScreenOrder.compareByKeys(lm, rm, bigScreenKeys);
						}
					});
					
				} catch (Exception e) {
					FileLogger.errorTagged(null, e);
					return mainScreen;
				}
				
				
				/** 替换第一屏 **/
				first = source.get(0);
				mainScreen.set(0, first);
				
				--freeSlots;
				
			}
		
			source.remove(first);
			
			// Returns the list built so far when no slot is free or there are no more candidates
			// than free slots.
			if(freeSlots==0 || source.size()<=freeSlots ){
				return mainScreen;
			}

			try {
				
				Member.sortMembers(source,new Comparator<Member>(){
					
					@Override
					public int compare(Member lm, Member rm) {
						return ScreenOrder.compareByKeys(lm, rm, pollingScreenKeys);
					}
				});
				
			} catch (Exception e) {
				FileLogger.errorTagged(null, e);
				return mainScreen;
			}
					
			// A subList view of source holding the top freeSlots candidates by pollingScreenKeys;
			// remove(0) on it also removes from source.
			List<Member> punrishes = source.subList(0, freeSlots);
			
			for(int i=1;i<currentListSize;i++){
				
				if(punrishes.size()==0)
					break;
				 member = currentScreen.get(i);
					
				 // 第一屏替换
				if(member == first){
					mainScreen.set(i, punrishes.get(0));
					punrishes.remove(0);
					
				}else{
					if(!member.isLocalMute() && !member.isFloorTaken()
							&& !member.isFlagged()&&!member.isVideoOn()){
						mainScreen.set(i, punrishes.get(0));
						punrishes.remove(0);
					}
				}
				
			}
			
			// Leftover candidates are appended, and the list is cut back to six.
			if(punrishes.size()>0){
				FileLogger.error("异常.... ",punrishes);
				mainScreen.addAll(punrishes);
				int size = mainScreen.size();
				mainScreen = mainScreen.subList(0,size>6?6:size);
			}
			
			
		}
		
		return mainScreen;
	}
	

	/**
	 * 根据指定的属性比较两个成员
	 *
	 * @param left
	 *            左成员
	 * @param right
	 *            右成员
	 * @param keys
	 *            属性枚举数组
	 */
	public static int compareByKeys(Member left, Member right, Member.MemberProperty... keys){
		
		// Null or empty keys fall back to defaultScreenKeys; the result is the first nonzero
		// Member.compareBy result, or 0 when every key ties.
		int result;
		
		if(keys==null||keys.length==0)
			keys = defaultScreenKeys;
		
		for (Member.MemberProperty key : keys) {
			
			result = left.compareBy(right, key);
			if (result != 0) {
				return result;
			}
		}

		return 0;
	}

}
