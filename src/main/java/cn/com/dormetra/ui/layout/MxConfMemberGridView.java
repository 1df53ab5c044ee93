/*
 * Shows the members of a conference as a paged table of rows × columns cells, each holding an
 * MxConfMemberView bound to one member of the current page. initGrid builds the cells,
 * setConfMembers copies the member list, and setConfMembersForCurrentPage binds the slice that
 * belongs to currentPage. A single Position, selection, tracks the highlighted member by its
 * absolute index in the list. setSelection moves currentPage whenever that index falls on another
 * page, so the D-pad, touch and focus paths all go through it. Clicks and Enter report the cell to
 * the listeners, and a touch in a multi-party conference also toggles the cell's member control
 * overlay.
 */
package cn.com.dormetra.ui.layout;

import cn.com.dormetra.R;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import cn.com.dormetra.phonecall.ChatGroup;

import java.util.ArrayList;
import java.util.HashSet;

import junit.framework.Assert;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.Conference;
import unnamed.FileLogger;
import unnamed.MainThread;
import unnamed.Member;
import unnamed.ViewUtils;

public class MxConfMemberGridView
  extends TableLayout
{
    /**
     * Owned copy of the member list; setConfMembers copies into it instead of keeping the caller's
     * list. Page p shows entries p * cellsPerPage() up to the start of the next page.
     */
    private ArrayList<Member> members = new ArrayList();
    private Conference conf;
    private int rowCount;
    private int columnCount;
    /**
     * Cells of one page in row-major order at index row * columnCount + column. It is empty until
     * initGrid and again after removeAllViews, and the lookups below return null while it is
     * empty.
     */
    CellHolder[] cells = new CellHolder[0];
    int sideMargin;
    int edgeMargin;
    int cellMargin;
    int rowMargin;
    /**
     * Starts cleared: computeSelection(-1) sets every field to -1 without reading the grid size,
     * so this is valid before initGrid.
     */
    private Position selection = this.computeSelection(-1);
    OnItemClickListener itemClickListener = null;
    OnItemSelectedListener itemSelectedListener = null;
    OnPageScrolledListener pageScrolledListener = null;

  /**
   * Asserts that currentPage is non-negative and, while something is selected, equal to the
   * selected page; setSelection keeps the two in step.
   */
  private int getCurrentPage() {
        Assert.assertTrue(this.currentPage >= 0);
        Assert.assertTrue(this.currentPage == this.selection.page || this.selection.page < 0);
        return this.currentPage;
    }
    int currentPage = 0;

  public MxConfMemberGridView(Context context) {
    super(context);
  }

  public MxConfMemberGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Passes the stored list itself, so setConfMembers skips the copy and only re-applies the
   * conference.
   */
  public void setConf(Conference conf, boolean allowRefresh) {
    this.setConfMembers(conf, this.members, allowRefresh, null);
  }

  /**
   * Works only when allowRefresh is set, the conference or list differs, or another page is asked
   * for. The list is compared with equals but copied only when it is a different object, and null
   * empties it. A selection past the new end is pulled back to the last member, or cleared when
   * the list is empty (size - 1 = -1). A page change goes through setSelection, which rebinds the
   * cells; otherwise the current page is rebound.
   */
  public void setConfMembers(Conference conf, ArrayList<Member> members, boolean allowRefresh, Integer page) {
    if (allowRefresh || this.conf != conf || !this.members.equals(members) || page != null && page != this.getCurrentPage()) {
      this.conf = conf;
      if (this.members != members) {
        this.members.clear();
        if (members != null) {
          this.members.addAll(members);
        }
      }

      if (this.selection.index >= this.members.size()) {
        this.setSelection(this.members.size() - 1);
      }

      if (page != null && page != this.getCurrentPage()) {
        int pageIndex = page.intValue();
        if (this.getCurrentPage() != pageIndex) {
          // Selecting the first cell of the page switches to it; the selection is then cleared
          this.setSelection(pageIndex * this.cellsPerPage());
          this.setSelection(-1);
        }
      } else {
        this.setConfMembersForCurrentPage();
      }

    }
  }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (this.isInEditMode()) {
        }

    }

    /**
     * Drops the old cells, stores the geometry and inflates rowCount × columnCount cells. Rows get
     * height 0 and weight 1 so they split the height equally, and cells do the same across the
     * width. Only the first row has edgeMargin on top; the last row has edgeMargin below and the
     * others rowMargin. Every column except the first gets cellMargin on its left.
     */
    public final void initGrid(Context context, int rowCount, int columnCount, int sideMargin, int edgeMargin, int cellMargin, int rowMargin, Integer preferedVideoCapacity) {
        FileLogger.debug(new Object[]{Integer.valueOf(rowCount), Integer.valueOf(columnCount), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(sideMargin), Integer.valueOf(edgeMargin), Integer.valueOf(cellMargin), Integer.valueOf(rowMargin)});
        this.removeAllViews();
        this.setFocusable(true);
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.sideMargin = sideMargin;
        this.edgeMargin = edgeMargin;
        this.cellMargin = cellMargin;
        this.rowMargin = rowMargin;
        this.cells = new CellHolder[rowCount * columnCount];
        LayoutInflater inflater = LayoutInflater.from(context);

        for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            TableRow row = new TableRow(context);
            LayoutParams rowParams = new LayoutParams(-1, 0);
            rowParams.rightMargin = sideMargin;
            rowParams.leftMargin = sideMargin;
            rowParams.topMargin = rowIndex == 0?edgeMargin:0;
            rowParams.bottomMargin = rowIndex == rowCount - 1?edgeMargin:rowMargin;
            rowParams.weight = 1.0F;
            this.addView(row, rowParams);

            for(int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
                final View cellView = inflater.inflate(R.layout.conf_member_grid_cell, row, false);
                android.widget.TableRow.LayoutParams cellParams = new android.widget.TableRow.LayoutParams(0, 0);
                cellParams.leftMargin = columnIndex == 0?0:cellMargin;
                cellParams.weight = 1.0F;
                cellParams.height = -1;
                row.addView(cellView, cellParams);
                MxConfMemberView memberView = (MxConfMemberView)cellView.findViewById(R.id.grid_cell_member_view);
                // setCanBeLocal is true only for the top-left cell of page 0;
                // setConfMembersForCurrentPage reapplies this rule when the page changes.
                memberView.setCanBeLocal(rowIndex == 0 && columnIndex == 0 && this.currentPage == 0);
                memberView.setPreferenceVideoCap(preferedVideoCapacity);
                memberView.setLogTag("Detail-" + rowIndex + "-" + columnIndex + "-P" + this.currentPage);
                final int cellIndex = rowIndex * columnCount + columnIndex;
                this.cells[cellIndex] = new CellHolder();
                this.cells[cellIndex].view = cellView;
                this.cells[cellIndex].memberView = memberView;
                cellView.setTag(this.cells[cellIndex]);
                final int clickedRow = rowIndex;
                final int clickedColumn = columnIndex;
                // A touch first selects the cell's absolute index. Only in a conference that is
                // not two-party does it go on to the overlay handler and then to the item click
                // listener.
                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MxConfMemberGridView.this.setSelection(MxConfMemberGridView.this.positionIndex(clickedRow, clickedColumn));
                        Conference conf = Conference.getCurrentConf();
                        if (conf != null && !conf.isTwoParty()) {
                            MxConfMemberGridView.inspectTag(cellView);
                            if (cellUpdater != null) {
                                cellUpdater.onItemClick(MxConfMemberGridView.this, MxConfMemberGridView.this.cells[cellIndex], clickedRow, clickedColumn);
                            }

                            if (MxConfMemberGridView.this.itemClickListener != null) {
                                MxConfMemberGridView.this.itemClickListener.onItemClick(MxConfMemberGridView.this, MxConfMemberGridView.this.cells[cellIndex], clickedRow, clickedColumn);
                            }

                        }
                    }
                });
                // Cells never hold focus themselves: the grid is the focusable view and marks the
                // chosen cell with setSelected. The one exception is briefly inside
                // onFocusChanged.
                cellView.setFocusable(false);
                cellView.setSelected(cellIndex == this.selection.indexInPage);
            }
        }
 }

    /**
     * Unbinds every member view from its conference and member before dropping the holders, so old
     * cells stop showing a member once the grid is cleared or rebuilt.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (this.cells != null) {
            CellHolder[] oldCells = this.cells;
            int count = oldCells.length;

            for(int i = 0; i < count; ++i) {
                CellHolder cell = oldCells[i];
                cell.memberView.setConfMember((Conference)null, (Member)null);
            }
        }

        this.cells = new CellHolder[0];
    }

  /**
   * Built-in click handler that toggles a cell's member control overlay. It acts only when the
   * holder has an overlay and the member is someone other than this user in a current conference.
   */
  private OnItemClickListener cellUpdater = new OnItemClickListener() {
    @Override
    public final void onItemClick(MxConfMemberGridView gridView, MxConfMemberGridView.CellHolder cell, int row, int column) {
      if (cell.overlay != null) {
        final Member member = gridView.getMember(row, column);
        if (member != null && !member.isMyself()) {
          Conference currentConf = Conference.getCurrentConf();
          if (currentConf != null) {
            final boolean inConf = member.getInConf();
            boolean locked = currentConf.isLocked(member);
            boolean selfChairman = Conference.getCurrentConf().isSelfChairman();
            // A second click hides the overlay (8 is GONE); otherwise the overlay is shown (0 is
            // VISIBLE) with its boxes set up for this member.
            if (cell.isOverlayVisible()) {
              cell.overlay.setVisibility(8);
            } else {
              cell.overlay.setVisibility(0);
              ChatGroup group = currentConf.getGroup();
              // For a self-attacher group all three action boxes are hidden. Otherwise the video
              // and remove boxes show only for a member in the conference when this user is
              // chairman or no chairman is present, and the invite box shows only for a member
              // outside the conference.
              if (group != null && group.isSelfAttacher()) {
                cell.videoBox.setVisibility(8);
                cell.inviteBox.setVisibility(8);
                cell.removeBox.setVisibility(8);
              } else {
                cell.videoBox.setVisibility(inConf && (selfChairman || !currentConf.isChairmanInConf())?0:8);
                cell.inviteBox.setVisibility(inConf?8:0);
                cell.removeBox.setVisibility(inConf && (selfChairman || !currentConf.isChairmanInConf())?0:8);
              }

              // The video box mirrors the member's mute flag and the audio box whether the member
              // is locked. The listeners are replaced on every opening, so they act on this
              // click's member.
              ViewUtils.setCheckedSilently(cell.videoBox, member.getMute().booleanValue(), null);
              ViewUtils.setCheckedSilently(cell.audioBox, locked, null);
              cell.videoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean checked) {
                   MxConfMemberGridView.this.hideCellDelayed(cell);
                   ApiClient.setMemberMute(Conference.getCurrentConf(), member, checked, (ApiClient.ResultCallback)null);
                }
             });
              cell.audioBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean checked) {
                  MxConfMemberGridView.this.hideCellDelayed(cell);
                  Conference conf = Conference.getCurrentConf();
                  if (conf != null) {
                    if (checked) {
                      // A true result from lockMember brings up a toast. After locking or
                      // unlocking, the member view is refreshed with change flag 2.
                      if (conf.lockMember(member)) {
                        ViewUtils.showToast("主屏显示位已满，请先解锁一位成员");
                      }
                    } else {
                      conf.unlockMember(member);
                    }

                    cell.memberView.refreshViews(2);
                  }

                }
              });
              cell.inviteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean checked) {
                  MxConfMemberGridView.this.hideCellDelayed(cell);
                  HashSet<Member> invited = new HashSet<>();
                  invited.add(member);
                  // Invites a one-member set; on success the member is marked INVITING locally,
                  // while a failure is only logged.
                  ApiClient.inviteMembers(Conference.getCurrentConf(), invited, new ApiClient.ResultCallback() {
                    @Override
                    public final void onSuccess(JSONObject result) {
                      FileLogger.debug(new Object[]{"add member success. member:" + member.getDisplayName()});
                      member.setStatus(null, Member.MemberStatus.INVITING);
                    }

                    @Override
                    public final void onFailure(int code, JSONObject result) {
                      FileLogger.warn("add member fail. member:" + member.getDisplayName());
                    }
                  });
                }
              });
              cell.removeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton button, boolean checked) {
                  MxConfMemberGridView.this.hideCellDelayed(cell);
                  HashSet<Member> removed = new HashSet<>();
                  removed.add(member);
                  // Removes a one-member set; on success the member is marked NOT_IN_CONF, while a
                  // failure is only logged.
                  ApiClient.removeMembers(Conference.getCurrentConf(), removed, new ApiClient.ResultCallback() {
                    @Override
                    public final void onSuccess(JSONObject result) {
                      FileLogger.debug(new Object[]{"delete member success. member:" + member.getDisplayName()});
                      member.setStatus(null, Member.MemberStatus.NOT_IN_CONF);
                    }

                    @Override
                    public final void onFailure(int code, JSONObject result) {
                      FileLogger.warn("delete member fail. member:" + member.getDisplayName());
                    }
                  });
                }
              });
            }

          }
        }
      }
    }
  };

    /**
     * Binds each cell to the member at its absolute position on currentPage. Cells past the end of
     * the list are made INVISIBLE (4), which keeps their space, and are bound to null. For
     * example, 7 members in a 2 × 3 grid leave page 1 with one visible cell.
     */
    public void setConfMembersForCurrentPage() {
        FileLogger.debug(new Object[0]);

        for(int row = 0; row < this.rowCount; ++row) {
            for(int column = 0; column < this.columnCount; ++column) {
                MxConfMemberView memberView = this.getMemberView(row, column);
                if(memberView != null) {
                    memberView.setCanBeLocal(row == 0 && column == 0 && this.currentPage == 0);
                    memberView.setLogTag("Detail-" + row + "-" + column + "-P" + this.currentPage);
                    Member member = this.getMember(row, column);
                    this.getCellView(row, column).setVisibility(member == null?4:0);
                    memberView.setConfMemberAndLayoutStream(this.conf, member);
                }
            }
        }
    }

  public final int cellsPerPage() {
        return this.columnCount * this.rowCount;
    }

  private int cellIndexInPage(int row, int column) {
    return row * this.columnCount + column;
  }

  /**
   * Absolute member index of a cell: in a 2 × 3 grid on page 1, row 1, column 2 gives 6 * 1 + 5 =
   * 11.
   */
  public final int positionIndex(int row, int column) {
    return this.cellsPerPage() * this.getCurrentPage() + this.cellIndexInPage(row, column);
  }

  public final MxConfMemberView getMemberView(int row, int column) {
        int cellIndex = this.cellIndexInPage(row, column);
        return cellIndex >= 0 && cellIndex < this.cells.length?this.cells[cellIndex].memberView:null;
  }

  private View getCellView(int row, int column) {
        int cellIndex = this.cellIndexInPage(row, column);
        return cellIndex >= 0 && cellIndex < this.cells.length?this.cells[cellIndex].view:null;
  }

  /**
   * Null when the position is past the end of the list, as on a partly filled last page.
   */
  public final Member getMember(int row, int column) {
        int position = this.positionIndex(row, column);
        return position >= 0 && position < this.members.size()?(Member)this.members.get(position):null;
  }

  /**
   * Splits an absolute index into page, index in page, row and column, and any negative index
   * yields all -1. For a 2 × 3 grid, index 11 gives page 1, indexInPage 5, row 1, column 2. With
   * zero cells or columns, page or row becomes 0 instead of dividing by zero.
   */
  private Position computeSelection(int rawIndex) {
    MxConfMemberGridView.Position position = new MxConfMemberGridView.Position();
    position.index = rawIndex;
    if (position.index < 0) {
      position.page = -1;
      position.row = -1;
      position.column = -1;
      position.indexInPage = -1;
      position.index = -1;
    } else {
      int perPage = this.cellsPerPage();
      position.page = perPage == 0?0:position.index / perPage;
      position.indexInPage = position.index - perPage * position.page;
      position.row = this.columnCount == 0?0:position.indexInPage / this.columnCount;
      position.column = position.indexInPage - position.row * this.columnCount;
    }

    return position;
  }

    /**
     * A member not in the stored list gets indexOf's -1 and so a cleared position.
     */
    public final Position selectionOf(Member member) {
        MxConfMemberGridView.Position position = new MxConfMemberGridView.Position();
        int memberIndex = this.members.indexOf(member);
        position = this.computeSelection(memberIndex);
        return position;
    }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.itemClickListener = listener;
  }

  public void setOnItemSelectedListener(OnItemSelectedListener listener) {
    this.itemSelectedListener = listener;
  }

  public void setOnPageScrolledListener(OnPageScrolledListener listener) {
    this.pageScrolledListener = listener;
  }

  /**
   * Arrow keys move over the whole member list laid out in columnCount columns, not just one page,
   * so moving down can cross into the next page through setSelection. With nothing selected, any
   * arrow selects member 0. The key is consumed only when it lands on a new valid member;
   * otherwise it goes to super so focus may leave. Enter and centre report the selected cell to
   * the item click listener, without the overlay handler or the two-party check that a touch
   * applies.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      {
        int oldIndex = this.selection.index;
        int size = this.members.size();
        int columns = this.columnCount;
        int newIndex;
        move: {
          if (oldIndex >= 0 && oldIndex < size) {
            int rows = (size + columns - 1) / columns;
            int row = oldIndex / columns;
            int column = oldIndex % columns;
            // At an edge of the grid the selection is cleared when another view can take the focus
            switch (keyCode) {
              case KeyEvent.KEYCODE_DPAD_UP:
                if (row <= 0 && this.focusSearch(View.FOCUS_UP) != null) {
                  newIndex = -1;
                  break move;
                }
                if (row > 0) {
                  row--;
                }
                break;
              case KeyEvent.KEYCODE_DPAD_DOWN:
                if (row >= rows - 1 && this.focusSearch(View.FOCUS_DOWN) != null) {
                  newIndex = -1;
                  break move;
                }
                if (row < rows - 1) {
                  row++;
                }
                break;
              case KeyEvent.KEYCODE_DPAD_LEFT:
                if (column <= 0 && this.focusSearch(View.FOCUS_LEFT) != null) {
                  newIndex = -1;
                  break move;
                }
                if (column > 0) {
                  column--;
                }
                break;
              case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (column >= columns - 1 && this.focusSearch(View.FOCUS_RIGHT) != null) {
                  newIndex = -1;
                  break move;
                }
                if (column < columns - 1) {
                  column++;
                }
                break;
              default:
                newIndex = oldIndex;
                break move;
            }
            // A target past the last member is pulled back to it. With 7 members in 3 columns,
            // right from index 6 (row 2, column 0) gives 7, which is clamped to 6, so the
            // selection stays and the key passes on.
            newIndex = row * columns + column;
            if (newIndex > size - 1) {
              newIndex = size - 1;
            }
          } else {
            newIndex = 0;
          }
        }
        this.setSelection(newIndex);
        if (this.selection.index >= 0 && this.selection.index != oldIndex) {
          return true;
        }
        break;
      }
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      {
        if (this.itemClickListener == null || this.selection.index < 0) {
          break;
        }
        View cellView = this.getCellView(this.selection.row, this.selection.column);
        this.itemClickListener.onItemClick(this, (CellHolder) cellView.getTag(), this.selection.row, this.selection.column);
        break;
      }
      default:
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Unmarks the old cell first. A negative index clears the selection and calls onItemSelected,
   * but only if something was selected, and it leaves currentPage unchanged. A non-negative index
   * is not checked against the list. If it lies on another page, currentPage moves there and the
   * cells are rebound before the new cell is marked. onItemViewSelected then receives that cell's
   * view, which is null when no cell is built there.
   */
  public void setSelection(int index) {
    FileLogger.debug(new Object[]{Integer.valueOf(index)});
    View oldView = this.getCellView(this.selection.row, this.selection.column);
    if (oldView != null) {
      oldView.setSelected(false);
    }
    if (index < 0) {
      if (this.selection.index >= 0) {
        this.selection = this.computeSelection(index);
        if (this.itemSelectedListener != null) {
          this.itemSelectedListener.onItemSelected();
        }
      }
    } else {
      this.selection = this.computeSelection(index);
      if (this.currentPage != this.selection.page) {
        this.currentPage = this.selection.page;
        this.setConfMembersForCurrentPage();
      }
      View newView = this.getCellView(this.selection.row, this.selection.column);
      if (newView != null) {
        newView.setSelected(true);
      }
      if (this.itemSelectedListener != null) {
        this.itemSelectedListener.onItemViewSelected(newView);
      }
    }
  }

  /**
   * On gaining focus, picks a cell and selects it on the current page. Given the rect of the view
   * that had focus, FocusFinder finds the nearest cell in the move direction. Without that rect,
   * the selected cell is used, or the first cell when nothing is selected, or the last cell when
   * the index is past them. Losing focus only unmarks the cell and keeps the selection.
   */
  @Override
  protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    FileLogger.debug(new Object[]{Boolean.valueOf(gainFocus), Integer.valueOf(direction), previouslyFocusedRect});
    if (gainFocus) {
      View focused;
      if (previouslyFocusedRect != null) {
        // Cells are focusable only while looking for the one nearest to the incoming focus
        for (CellHolder cell : this.cells) {
          cell.view.setFocusable(true);
        }
        focused = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, direction);
        for (CellHolder cell : this.cells) {
          cell.view.setFocusable(false);
        }
      } else {
        focused = this.cells.length == 0 ? null
                : this.selection.indexInPage < 0 ? this.cells[0].view
                : this.selection.indexInPage >= this.cells.length ? this.cells[this.cells.length - 1].view
                : this.cells[this.selection.indexInPage].view;
      }
      int found = -1;
      // The chosen view is matched back to its slot; if it is null or not one of the cells, the
      // selection is left as it was.
      for (int cellIndex = 0; cellIndex < this.cells.length; cellIndex++) {
        if (this.cells[cellIndex].view == focused) {
          found = cellIndex;
          break;
        }
      }
      if (found >= 0) {
        this.setSelection(this.computeSelection(this.cellsPerPage() * this.getCurrentPage() + found).index);
      }
    } else {
      View selectedView = this.getCellView(this.selection.row, this.selection.column);
      if (selectedView != null) {
        selectedView.setSelected(false);
      }
    }
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
  }

    public static void inspectTag(View view) {
        view.getTag();
    }
    public interface OnPageScrolledListener {
    }

  /**
   * onItemSelected reports that the selection was cleared; onItemViewSelected reports the newly
   * selected cell's view.
   */
  public interface OnItemSelectedListener {
    void onItemSelected();
    void onItemViewSelected(View view);
  }

  public interface OnItemClickListener {
    void onItemClick(MxConfMemberGridView gridView, MxConfMemberGridView.CellHolder cell, int row, int column);
  }

  /**
   * index is absolute in the member list and page is index / cellsPerPage(); indexInPage, row and
   * column place the member within that page. All are -1 when nothing is selected.
   */
  public final class Position {
    public int page;
    public int row;
    public int column;
    public int indexInPage;
    public int index;
  }

  /**
   * The overlay and its four boxes are optional; the overlay handler does nothing for a holder
   * without an overlay.
   */
  public static final class CellHolder {
    public View view;
    public MxConfMemberView memberView;
    public View overlay;
    public CheckBox videoBox;
    public CheckBox audioBox;
    public CheckBox inviteBox;
    public CheckBox removeBox;

    public final boolean isOverlayVisible() {
        return this.overlay != null && this.overlay.getVisibility() == View.VISIBLE;
    }

  }


    /**
     * Hides the cell's overlay 100 ms later through the main thread; a holder without an overlay
     * is skipped.
     */
    private void hideCellDelayed(final CellHolder cell) {
        MainThread.postToMainDelayed(100L, new Runnable() {
            @Override
            public void run() {
                if (cell.overlay != null) {
                    cell.overlay.setVisibility(View.GONE);
                }
            }
        });
    }

  /**
   * Reads through the selected row and column on currentPage, which matches the selection because
   * setSelection moves currentPage to the selected page.
   */
  public final Member getSelectedMember() {
        return this.selection.index < 0?null:this.getMember(this.selection.row, this.selection.column);
  }

  public final MxConfMemberView getSelectedMemberView() {
        return this.selection.index < 0?null:this.getMemberView(this.selection.row, this.selection.column);
  }
}
