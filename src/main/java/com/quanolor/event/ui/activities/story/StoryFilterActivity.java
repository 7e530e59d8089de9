/*
 * Lets the user pick a set of event kind ids and one of three filter modes, and returns both to
 * the caller as the activity result. Intent extras seed the starting mode, the preselected kinds
 * and whether the mode buttons are locked, while kind ids and labels come from two parallel
 * resource arrays shown in a two-column grid. Each change to the selection or the mode rebuilds
 * the result Intent through bindResult, so the result matches the current state, and a result is
 * set in onCreate before any change. The checkedIds set is shared by the click handlers and the
 * adapter, which paints selected cells from it.
 */
package com.quanolor.event.ui.activities.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.R;
import com.quanolor.event.ui.activities.TaskManagerActivity;
import com.quanolor.event.ui.adapters.EventTypeStripAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StoryFilterActivity extends TaskManagerActivity {

  public static enum FilterMode {
    ALL, FRIENDS, NEARBY
  }

  public static final String ARG_KEY_MODE = "ARG_KEY_MODE";
  public static final String ARG_KEY_FIXED_MODE = "ARG_KEY_FIXED_MODE";
  public static final String ARG_KEY_KINDS = "ARG_KEY_KINDS";

  private KindsAdapter kindsAdapter;

  private HashSet<Integer> checkedIds = new HashSet<Integer>();

  private List<KindInfo> infos;

  private FilterMode mode = FilterMode.ALL;
  private TextView selectAll;
  private ImageView modeAll;
  private ImageView modeFriends;
  private ImageView modeRange;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.story_filter_activity);

    // The extra is a FilterMode ordinal and must be 0 to 2; a missing extra gives 0, which is ALL.
    mode = FilterMode.values()[getIntent().getIntExtra(ARG_KEY_MODE, 0)];

    final boolean fixedMode = getIntent().getBooleanExtra(ARG_KEY_FIXED_MODE, false);

    @SuppressWarnings("unchecked")
    HashSet<Integer> inputKinds = (HashSet<Integer>) getIntent().getSerializableExtra(ARG_KEY_KINDS);
    if (inputKinds != null) {
      // The ids go into this activity's own set, which every later toggle edits.
      checkedIds.addAll(inputKinds);
    }

    GridView kinds = (GridView) findViewById(R.id.kinds_grid_view);

    // ids and texts are read as parallel arrays, so texts must have at least as many entries as
    // ids.
    int [] ids = getResources().getIntArray(R.array.filter_event_kinds_all_ids);
    String [] texts = getResources().getStringArray(R.array.filter_event_kinds_all_text);

    infos = new ArrayList<KindInfo>(ids.length);

    for (int i = 0; i < ids.length; i++) {
      infos.add(new KindInfo(ids[i], texts[i]));
    }

    // The adapter works on its own copy of infos, so a padding stub never enters infos and
    // isFullSelection keeps counting real kinds only.
    kinds.setAdapter(kindsAdapter = new KindsAdapter(this, infos));

    kinds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // The clicked item may be the padding stub, which has no id and is ignored below.
        KindInfo info = (KindInfo) adapterView.getItemAtPosition(pos);

        if (!info.isStub()) {
          if (checkedIds.contains(info.id)) {
            checkedIds.remove(info.id);

            // kind 1000 is toggled together with the hidden kind 1008
            if (EventTypeStripAdapter.SOME_EVENT_KIND == info.id) {
              checkedIds.remove(EventTypeStripAdapter.SOME_PRIVATE_EVENT_KIND);
            }
          }
          else {
            checkedIds.add(info.id);

            // Adding both ids together keeps the set size in step with isFullSelection.
            if (EventTypeStripAdapter.SOME_EVENT_KIND == info.id) {
              checkedIds.add(EventTypeStripAdapter.SOME_PRIVATE_EVENT_KIND);
            }
          }
          // Redraws the grid so each cell's background shows its new selected state.
          kindsAdapter.notifyDataSetChanged();

          updateSelectAllBtn();
        }
      }
    });

    selectAll = (TextView) findViewById(R.id.btn_select_all);

    selectAll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button toggles: if any kind is missing, all are selected; if all are selected, the
        // set is emptied.
        if (!isFullSelection()) {
          for (KindInfo info : infos) {
            checkedIds.add(info.id);
          }

          // The hidden kind is not in infos, so it is added here; with 5 listed kinds the set then
          // holds 6 ids, which isFullSelection treats as full.
          checkedIds.add(EventTypeStripAdapter.SOME_PRIVATE_EVENT_KIND);
        }
        else {
          checkedIds.clear();
        }

        kindsAdapter.notifyDataSetChanged();

        updateSelectAllBtn();
      }
    });

    bindButtons(fixedMode);

    bindMode();

    updateSelectAllBtn();

    // The result carries the selection extras even when the user leaves without a change.
    bindResult();
  }

  // all listed kinds plus the hidden kind 1008
  private boolean isFullSelection() {
    // Only the count is compared, for example 7 listed kinds make a full selection of 8 ids.
    return checkedIds.size() == infos.size() + 1;
  }

  /**
   * With fixedMode the three buttons are disabled and get no listener, so the mode passed in
   * cannot change.
   */
  private void bindButtons(boolean fixedMode) {
    View.OnClickListener buttonListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A single listener serves all three buttons and chooses the mode from the clicked view's
        // id.
        if (v.getId() == R.id.bt_stroy_filter_range_mode) {
          mode = FilterMode.NEARBY;
        }
        else if (v.getId() == R.id.bt_stroy_filter_all_mode) {
          mode = FilterMode.ALL;
        }
        else if (v.getId() == R.id.bt_stroy_filter_friends_mode) {
          mode = FilterMode.FRIENDS;
        }

        bindMode();
      }
    };

    modeRange = (ImageView) findViewById(R.id.bt_stroy_filter_range_mode);

    if (!fixedMode) {
      modeRange.setOnClickListener(buttonListener);
    }
    else {
      modeRange.setEnabled(false);
    }

    modeAll = (ImageView) findViewById(R.id.bt_stroy_filter_all_mode);

    if (!fixedMode) {
      modeAll.setOnClickListener(buttonListener);
    } else {
      modeAll.setEnabled(false);
    }

    modeFriends = (ImageView) findViewById(R.id.bt_stroy_filter_friends_mode);

    if (!fixedMode) {
      modeFriends.setOnClickListener(buttonListener);
    }
    else {
      modeFriends.setEnabled(false);
    }
  }

  /**
   * Shows the current mode on the buttons and refreshes the result, so it must run after
   * bindButtons has found the three views.
   */
  private void bindMode() {
    switch (mode) {
      case ALL:
        selectButton(true, false, false);
        break;
      case FRIENDS:
        selectButton(false, true, false);
        break;
      case NEARBY:
        selectButton(false, false, true);
        break;
    }

    bindResult();
  }

  /**
   * The chosen button's image is set to level 1 and the other two to level 0.
   */
  private void selectButton(boolean all, boolean friends, boolean range) {
    modeRange.setImageLevel(range ? 1 : 0);
    modeAll.setImageLevel(all ? 1 : 0);
    modeFriends.setImageLevel(friends ? 1 : 0);
  }

  /**
   * Refreshes the result first, then sets the button label to select all or deselect all,
   * depending on whether the selection is full.
   */
  private void updateSelectAllBtn() {
    bindResult();

    boolean isFullSelected = isFullSelection();

    if (isFullSelected) {
      selectAll.setText(R.string.story_filter_deselect_all);
    }
    else {
      selectAll.setText(R.string.story_filter_select_all);
    }
  }

  /**
   * A new Intent is built on each call and replaces the previous result, so the last call decides
   * what the caller gets.
   */
  private void bindResult() {
    Intent intent = new Intent();

    intent.putExtra(ARG_KEY_KINDS, checkedIds);
    intent.putExtra(ARG_KEY_MODE, mode.ordinal());

    setResult(RESULT_OK, intent);
  }

  /**
   * One grid cell: a kind id with its label, or a stub with neither that only pads the grid.
   */
  private static class KindInfo {
    String text;
    int id;
    boolean stub;

    private KindInfo(int id, String text) {
      this.text = text;
      this.id = id;
    }

    private KindInfo(boolean stub) {
      this.stub = stub;
    }

    public boolean isStub() {
      return stub;
    }
  }

  /**
   * Caches the two child views of a cell so that recycled cells skip findViewById.
   */
  private static class Holder {
    TextView status;
    ImageView icon;

    private Holder(View v) {
      status = (TextView) v.findViewById(R.id.status_item_text);
      icon = (ImageView) v.findViewById(R.id.status_item_icon);
    }
  }

  private class KindsAdapter extends ArrayAdapter<KindInfo> {
    /**
     * OFFSET_COUNT is 1 when a padding stub was added and 0 otherwise.
     */
    final int OFFSET_COUNT;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A new cell is inflated and given a Holder only when the grid has no recycled view to
      // reuse.
      if (convertView == null) {
        convertView = View.inflate(getContext(), R.layout.stroy_kind_item, null);
        convertView.setTag(new Holder(convertView));
      }

      KindInfo info = getItem(position);
      Holder holder = (Holder) convertView.getTag();

      if (info.isStub()) {
        holder.icon.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);

        // Even positions are the left column and odd positions are the right column.
        if (position % 2 == 0) {
          convertView.setBackgroundResource(R.drawable.story_filter_cell_left_border);
        }
        else {
          convertView.setBackgroundResource(R.drawable.story_filter_cell_right_border);
        }
      }
      else {
        holder.icon.setVisibility(View.VISIBLE);
        holder.status.setVisibility(View.VISIBLE);

        holder.icon.setImageLevel(info.id);
        holder.status.setText(info.text);

        if (checkedIds.contains(info.id)) {
          // The last two positions form the bottom row; with 5 kinds plus a stub (6 cells) the
          // stub is at 5, so a selected kind at 4 gets the bottom-left background.
          if (getCount() - 1 == position) {
            convertView.setBackgroundResource(R.drawable.story_filter_cell_selected_bottom_right);
          }
          else if (getCount() - 2 == position) {
            convertView.setBackgroundResource(R.drawable.story_filter_cell_selected_bottom_left);
          }
          else if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.story_filter_cell_selected_left_border);
          }
          else {
            convertView.setBackgroundResource(R.drawable.story_filter_cell_selected_right_border);
          }
        }
        else if (position % 2 == 0) {
          convertView.setBackgroundResource(R.drawable.story_filter_cell_left_border);
        }
        else {
          convertView.setBackgroundResource(R.drawable.story_filter_cell_right_border);
        }
      }

      return convertView;
    }

    public KindsAdapter(Context context, List<KindInfo> infos) {
      // The list is copied so that adding the stub does not change the activity's infos.
      super(context, 0, new ArrayList<KindInfo>(infos));

      // For example, 7 kinds give 1, so the grid shows 8 cells.
      OFFSET_COUNT = infos.size() % 2 != 0 ? 1 : 0;

      // pad an odd count with an empty cell to fill the two-column grid
      if (OFFSET_COUNT != 0) {
        add(new KindInfo(true));
      }
    }
  }

  /**
   * mode is a FilterMode ordinal and kinds may be null; the chosen kinds and mode come back to the
   * caller with the given request code.
   */
  public static void start(Activity context, int mode, HashSet<Integer> kinds, int code, boolean fixedMod) {
    Intent intent = new Intent(context, StoryFilterActivity.class);
    intent.putExtra(ARG_KEY_MODE, mode);
    intent.putExtra(ARG_KEY_KINDS, kinds);
    intent.putExtra(ARG_KEY_FIXED_MODE, fixedMod);

    context.startActivityForResult(intent, code);
  }
}
