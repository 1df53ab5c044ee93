/*
 * Tracks one pending request: a result callback, a key, a tag and a set of integer IDs, plus a
 * start time that decides when the request has timed out. startTime must be set through
 * setStartTime with a SystemClock.elapsedRealtime value before isExpired gives a meaningful
 * answer.
 */
package cn.com.dormetra.ui.entity;

import android.os.SystemClock;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

import unnamed.ApiClient;

/**
 * Holder for request information
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TimedRequest {
  private long startTime;

  /**
   * A fixed 5000 ms timeout; the class has no setter for it.
   */
  private long timeoutMillis = 5000;

  private ApiClient.ResultCallback callback;

  private String key;

  private String tag;

  private Set<Integer> ids;


  public TimedRequest(ApiClient.ResultCallback callback, String key, Set<Integer> ids) {
    setCallback(callback);
    this.key = key;
    this.ids = ids;
  }

  public final void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public final ApiClient.ResultCallback getCallback() {
    return callback;
  }

  public final void setCallback(ApiClient.ResultCallback callback) {
    this.callback = callback;
  }

  public final boolean isExpired() {
    long current = SystemClock.elapsedRealtime();
    // For example, a start of 10,000 and a current value of 15,000 gives 5,000, which equals the
    // timeout and so counts as expired. If setStartTime was never called, startTime is 0 and the
    // request is expired once the device has been up for 5 s.
    return (current - startTime) >= timeoutMillis;
  }

  public final Set<Integer> getIds() {
    return ids;
  }

  public final String getTag() {
    return tag;
  }

  public final void setTag(String tag) {
    this.tag = tag;
  }
}
