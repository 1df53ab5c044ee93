/*
 * Static helpers around the Linphone core: copy and filter its call list, classify a call as
 * active, reach the current call, and make sure LinphoneService is running and logged in before a
 * callback runs.
 */
package cn.com.dormetra.phonecall;

import android.content.Intent;

import cn.com.dormetra.PhoneCallApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import unnamed.AppContext;
import unnamed.FileLogger;
import unnamed.MainThread;

public final class CallHelper
{
  /**
   * Copies the core's call array into a new ArrayList, so callers can add or remove entries
   * without touching the array the core returned.
   */
  public static final List<LinphoneCall> listCalls(LinphoneCore core)
  {
    return new ArrayList(Arrays.asList(core.getCalls()));
  }

  /**
   * Keeps the calls whose state is in states, in the core's order; an empty states collection
   * yields an empty list.
   */
  public static final List<LinphoneCall> listCallsInStates(LinphoneCore core, Collection<LinphoneCall.State> states)
  {
    List<LinphoneCall> calls = listCalls(core);
    List<LinphoneCall> callsInState = new ArrayList<LinphoneCall>();
    Iterator<LinphoneCall> iterator = calls.iterator();
    while (true)
    {
      if (!iterator.hasNext())
        return callsInState;
      LinphoneCall call = (LinphoneCall)iterator.next();
      if (states.contains(call.getState()))
        callsInState.add(call);
    }
  }

  /**
   * A call counts as active when connected (Connected, CallUpdating, CallUpdatedByRemote,
   * StreamsRunning, Resuming) or paused (Paused, PausedByRemote, Pausing); null and every other
   * state give false.
   */
  public static boolean isCallActive(LinphoneCall call)
  {
    boolean isActive;

    isActive = false;
    if (call == null)
      return isActive;
    LinphoneCall.State state = call.getState();

    int connected;
    if (call == null)
      connected = 0;
    else
    {
      LinphoneCall.State state1 = call.getState();
      if ((state1 == LinphoneCall.State.Connected) || (state1 == LinphoneCall.State.CallUpdating)
          || (state1 == LinphoneCall.State.CallUpdatedByRemote)
          || (state1 == LinphoneCall.State.StreamsRunning) || (state1 == LinphoneCall.State.Resuming))
        connected = 1;
      else
        connected = 0;
    }
    if ((connected != 0) || (state == LinphoneCall.State.Paused) || (state == LinphoneCall.State.PausedByRemote) || (state == LinphoneCall.State.Pausing))
      isActive = true;

    return isActive;
  }


  /**
   * If the service is already ready, the callback runs at once on the caller's thread and no login
   * is issued. Otherwise the service is started, and a task-queue job checks about every 550 ms
   * (50 + 500 ms sleeps) until it is ready, then logs in and runs the callback on that queue's
   * thread.
   */
  public static void runWhenServiceReady(final AppContext.EmptyCallback callback)
  {
    if (LinphoneService.isReady())
    {
      if (callback != null)
        callback.onEmpty();
    }
    else
    {
    final PhoneCallApplication application = PhoneCallApplication.getInstance();
    application.startService(new Intent("android.intent.action.MAIN").setClass(application, LinphoneService.class));
    MainThread.runInTaskQueue("login waiting for linphone service", new Runnable()
      {
        @Override
        public final void run()
        {
          while (!LinphoneService.isReady())
          {
            AppContext.sleepQuietly(50L);
            FileLogger.warn("login waiting for linphone service...");
            AppContext.sleepQuietly(500L);
          }
          LinphoneService.instance().login();
          if (callback != null)
            callback.onEmpty();
        }
      });
  }}

  public static LinphoneCall getCurrentCall2()
  {
    return CallManager.getCore() == null ? null : CallManager.getCore().getCurrentCall();
  }

}
