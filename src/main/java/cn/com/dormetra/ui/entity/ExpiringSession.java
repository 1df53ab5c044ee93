/*
 * A serializable record of a session id, a name and an absolute expiry time in epoch milliseconds.
 */
package cn.com.dormetra.ui.entity;

import java.io.Serializable;

/**
 * 保存会话的持久化类
 * 
 */
public final class ExpiringSession implements Serializable {
  /**
   * Kept fixed so serialized instances stay readable after compatible changes to the class.
   */
  private static final long serialVersionUID = -1902429072458223894L;

  private String id;

  private String name;

  private long expiryTime;

  public final String getId() {
    return id;
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final long getExpiryTime() {
    return expiryTime;
  }

  public final void setExpiryTime(long expiryTime) {
    this.expiryTime = expiryTime;
  }

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  /**
   * Leaves id and name null and expiryTime at 0.
   */
  public ExpiringSession() {}

  // expires one day after creation
  public ExpiringSession(String id) {
    this.id = id;
    // Wall-clock now plus 86,400,000 ms, which is one day. Callers compare it with
    // currentTimeMillis.
    this.expiryTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000L);
  }
}
