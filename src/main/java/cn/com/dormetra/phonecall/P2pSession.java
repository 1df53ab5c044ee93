/*
 * Keeps one process-wide current session in a static field; the static accessors return null when
 * none is set, and hasSession is true only once that session has a sessionId.
 */
package cn.com.dormetra.phonecall;

public final class P2pSession {
  public String sessionId = null;
  public Contact box;
  private static P2pSession current = null;

  public P2pSession(Contact boxContact)
  {
    this.box = boxContact;
  }

  public static P2pSession getCurrent() {
    return current;
  }

  public static void setCurrent(P2pSession session) {
    current = session;
  }

  public static Contact getBox() {
    if (current == null)
      return null;
    return current.box;
  }

  public static String getSessionId() {
    if (current == null)
      return null;
    return current.sessionId;
  }

  public static boolean hasSession() {
    if (getSessionId() != null)
      return true;
    return false;
  }
}
