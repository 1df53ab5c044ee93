package cn.com.dormetra.ui.entity;

import cn.com.dormetra.phonecall.Contact;

public final class CallItemHolder {
  // the held item
  private Contact item;

  // flag indicates an item is selected
  private boolean flag = false;

  /**
   * The item is set only here and never replaced. The select flag starts false.
   */
  public CallItemHolder(Contact callListItem) {
    this.item = callListItem;
  }

  /** Retrieve the item */
  public final Contact getItem() {
    return item;
  }

  /** Retrieve the select flag */
  public final boolean isFlag() {
    return flag;
  }

  /** Set the select flag */
  public final void setFlag(boolean flag) {
    this.flag = flag;
  }
}
