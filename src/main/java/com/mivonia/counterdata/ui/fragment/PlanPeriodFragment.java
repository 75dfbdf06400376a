/*
 * Lets the user pick a plan period type and its settings, and saves every choice to the default
 * shared preferences the moment it is made. Arrows step an index from 0 to 3 through a list of
 * period names; the chosen index decides which one of the weekly, monthly or custom panels is
 * shown. Tapping a weekday or month-day cell stores that day and repaints the highlight, and three
 * edit fields clamp and store a custom interval, start day and start month. Preferences are opened
 * in onCreate, and every onResume binds the views, then wires the picker, highlights and fields in
 * an order that needs the views first.
 */
package com.mivonia.counterdata.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivonia.counterdata.R;
import com.mivonia.counterdata.util.logging.ErrorLogger;
import com.mivonia.library.general.font.GeneralFontTitilliumActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Nothing here keeps the chosen values in fields. Every handler reads the current value back from
 * preferences, so the stored values are the one source of truth, shared with whatever else reads
 * the same keys.
 */
public class PlanPeriodFragment extends Fragment {

  //=======================================================================
  private final String logTag = "MFPP";
  /**
   * Display names for the period indexes, filled from a string array in setupPeriodPicker. The
   * arrow handlers index it with values from 0 to 3, so the resource must hold at least four
   * entries.
   */
  private String[] periodNames;

  /**
   * Taken from getContext() in onCreate, when the fragment is already attached, and used only to
   * reach the default preferences.
   */
  private Context context;
  /**
   * Read side of the default preferences. Every click handler rereads its key here rather than
   * caching it.
   */
  private SharedPreferences preferences;
  /**
   * Write side of the same default preferences. Each change is committed with apply(), which
   * updates the in-memory values at once, so a read through preferences right after sees the new
   * value.
   */
  private SharedPreferences.Editor editor;

  /**
   * Inflated in onCreateView and searched by every findViewById call, so all of the setup methods
   * need onCreateView to have run first.
   */
  private View rootView;
  /**
   * Only one of these three panels is visible at a time; updateSectionVisibility chooses which,
   * from the period index.
   */
  private LinearLayout weeklyLayout;
  private LinearLayout monthlyLayout;
  private LinearLayout customLayout;

  /**
   * Kept as fields so updateArrowVisibility can hide one arrow at either end of the 0 to 3 range.
   */
  private ImageView periodLeftArrow;
  private ImageView periodRightArrow;
  /**
   * Seven weekday cells, numbered 1 to 7 by the click listener and by highlightDayOfWeek, which
   * must agree on that mapping.
   */
  private TextView dayOfWeek01View, dayOfWeek02View, dayOfWeek03View,
    dayOfWeek04View, dayOfWeek05View, dayOfWeek06View,
    dayOfWeek07View;
  /**
   * Thirty-one month-day cells, cell N standing for day N in both dayOfMonthClickListener and
   * highlightDayOfMonth.
   */
  private TextView dayOfMonth01View, dayOfMonth02View, dayOfMonth03View, dayOfMonth04View,
    dayOfMonth05View, dayOfMonth06View, dayOfMonth07View, dayOfMonth08View,
    dayOfMonth09View, dayOfMonth10View, dayOfMonth11View, dayOfMonth12View,
    dayOfMonth13View, dayOfMonth14View, dayOfMonth15View, dayOfMonth16View,
    dayOfMonth17View, dayOfMonth18View, dayOfMonth19View, dayOfMonth20View,
    dayOfMonth21View, dayOfMonth22View, dayOfMonth23View, dayOfMonth24View,
    dayOfMonth25View, dayOfMonth26View, dayOfMonth27View, dayOfMonth28View,
    dayOfMonth29View, dayOfMonth30View, dayOfMonth31View;

  /**
   * Custom period inputs, clamped as they are typed: the interval to 1 to 99, the start day to at
   * most 31 and the start month to at most 12.
   */
  private EditText intervalEdit;
  private EditText fromDayEdit;
  private EditText fromMonthEdit;

  //-----------------------------------------------------------------------
  // Constructor
  public PlanPeriodFragment() {
  } // PlanPeriodFragment

  //-----------------------------------------------------------------------
  // Initialise preferences
  private void initPreferences() {
    // Must run after the fragment is attached; on this call path it is invoked from onCreate,
    // where a host is present.
    context = getContext();

    // The editor below is obtained by a second lookup of the same default file, so reads here and
    // writes through editor share one store.
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // A single editor instance is reused for all later writes, each followed by apply().
    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
  } // initPreferences()

  //-----------------------------------------------------------------------
  // Bind Views
  private void bindViews() {

    // rootView must already have been inflated by onCreateView. The fields set in this method are
    // used by the later setup steps in onResume(), so this runs first there.
    weeklyLayout = (LinearLayout) rootView.findViewById(R.id.weekly);
    // The three panels bound here are switched by updateSectionVisibility, which setupPeriodPicker
    // calls straight after this method.
    monthlyLayout = (LinearLayout) rootView.findViewById(R.id.monthly);
    customLayout = (LinearLayout) rootView.findViewById(R.id.custom);

    //. Days of week
    dayOfWeek01View = (TextView) rootView.findViewById(R.id.dayOfWeek01);
    dayOfWeek02View = (TextView) rootView.findViewById(R.id.dayOfWeek02);
    dayOfWeek03View = (TextView) rootView.findViewById(R.id.dayOfWeek03);
    dayOfWeek04View = (TextView) rootView.findViewById(R.id.dayOfWeek04);
    dayOfWeek05View = (TextView) rootView.findViewById(R.id.dayOfWeek05);
    dayOfWeek06View = (TextView) rootView.findViewById(R.id.dayOfWeek06);
    dayOfWeek07View = (TextView) rootView.findViewById(R.id.dayOfWeek07);

    // All seven cells share one listener, which tells them apart by view id. The listener field is
    // set when the fragment is constructed, so it is never null here.
    dayOfWeek01View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek02View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek03View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek04View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek05View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek06View.setOnClickListener(dayOfWeekClickListener);
    dayOfWeek07View.setOnClickListener(dayOfWeekClickListener);

    //. Days of month
    dayOfMonth01View = (TextView) rootView.findViewById(R.id.dayOfMonth01);
    dayOfMonth02View = (TextView) rootView.findViewById(R.id.dayOfMonth02);
    dayOfMonth03View = (TextView) rootView.findViewById(R.id.dayOfMonth03);
    dayOfMonth04View = (TextView) rootView.findViewById(R.id.dayOfMonth04);
    dayOfMonth05View = (TextView) rootView.findViewById(R.id.dayOfMonth05);
    dayOfMonth06View = (TextView) rootView.findViewById(R.id.dayOfMonth06);
    dayOfMonth07View = (TextView) rootView.findViewById(R.id.dayOfMonth07);
    dayOfMonth08View = (TextView) rootView.findViewById(R.id.dayOfMonth08);
    dayOfMonth09View = (TextView) rootView.findViewById(R.id.dayOfMonth09);
    dayOfMonth10View = (TextView) rootView.findViewById(R.id.dayOfMonth10);
    dayOfMonth11View = (TextView) rootView.findViewById(R.id.dayOfMonth11);
    dayOfMonth12View = (TextView) rootView.findViewById(R.id.dayOfMonth12);
    dayOfMonth13View = (TextView) rootView.findViewById(R.id.dayOfMonth13);
    dayOfMonth14View = (TextView) rootView.findViewById(R.id.dayOfMonth14);
    dayOfMonth15View = (TextView) rootView.findViewById(R.id.dayOfMonth15);
    dayOfMonth16View = (TextView) rootView.findViewById(R.id.dayOfMonth16);
    dayOfMonth17View = (TextView) rootView.findViewById(R.id.dayOfMonth17);
    dayOfMonth18View = (TextView) rootView.findViewById(R.id.dayOfMonth18);
    dayOfMonth19View = (TextView) rootView.findViewById(R.id.dayOfMonth19);
    dayOfMonth20View = (TextView) rootView.findViewById(R.id.dayOfMonth20);
    dayOfMonth21View = (TextView) rootView.findViewById(R.id.dayOfMonth21);
    dayOfMonth22View = (TextView) rootView.findViewById(R.id.dayOfMonth22);
    dayOfMonth23View = (TextView) rootView.findViewById(R.id.dayOfMonth23);
    dayOfMonth24View = (TextView) rootView.findViewById(R.id.dayOfMonth24);
    dayOfMonth25View = (TextView) rootView.findViewById(R.id.dayOfMonth25);
    dayOfMonth26View = (TextView) rootView.findViewById(R.id.dayOfMonth26);
    dayOfMonth27View = (TextView) rootView.findViewById(R.id.dayOfMonth27);
    dayOfMonth28View = (TextView) rootView.findViewById(R.id.dayOfMonth28);
    dayOfMonth29View = (TextView) rootView.findViewById(R.id.dayOfMonth29);
    dayOfMonth30View = (TextView) rootView.findViewById(R.id.dayOfMonth30);
    dayOfMonth31View = (TextView) rootView.findViewById(R.id.dayOfMonth31);

    // One shared listener covers all thirty-one cells and maps each view id to its day number.
    dayOfMonth01View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth02View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth03View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth04View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth05View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth06View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth07View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth08View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth09View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth10View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth11View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth12View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth13View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth14View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth15View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth16View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth17View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth18View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth19View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth20View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth21View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth22View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth23View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth24View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth25View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth26View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth27View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth28View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth29View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth30View.setOnClickListener(dayOfMonthClickListener);
    dayOfMonth31View.setOnClickListener(dayOfMonthClickListener);

    // These three edits are filled and given their watchers later, in setupCustomFields, which
    // relies on them being bound here.
    intervalEdit = (EditText) rootView.findViewById(R.id.etInterval);
    fromDayEdit = (EditText) rootView.findViewById(R.id.etFromDay);
    fromMonthEdit = (EditText) rootView.findViewById(R.id.etFromMonth);

    //. Set Edits fonts
    GeneralFontTitilliumActivity.applyTypeface(getActivity(), intervalEdit);
    // Applies the library's Titillium typeface to each edit field, with the activity as context.
    GeneralFontTitilliumActivity.applyTypeface(getActivity(), fromDayEdit);
    GeneralFontTitilliumActivity.applyTypeface(getActivity(), fromMonthEdit);

  } // bindViews()

  //-----------------------------------------------------------------------
  // Setup Period Picker
  private void setupPeriodPicker() {
    // Any exception in the picker setup is logged, and the steps after the failing one are
    // skipped. For example, a stored index outside the name array throws on the first setText, so
    // the arrow listeners and the close button are never wired.
    try {
      //. Reference the TextView which displays the period selected
      final TextView periodText = (TextView) rootView.findViewById(R.id.period);

      //. Reference period list from strings
      List<String> periodsList = Arrays.asList(getActivity().getResources().getStringArray(R.array.array_periods));
      // Sized to the list, so toArray fills this array instead of allocating a new one.
      periodNames = new String[periodsList.size()];

      //. Copy strings of period list to periodNames
      periodNames = periodsList.toArray(periodNames);

      //. Get the saved active period index
      final int savedPeriodSel = preferences.getInt("pubPeriodTypeSel", 2);

      //. Set the initial text for period text view
      periodText.setText(periodNames[savedPeriodSel]);

      //. Step back to the previous period type
      periodLeftArrow = (ImageView) rootView.findViewById(R.id.periodLeft);
      // Each arrow handler rereads the stored index instead of using savedPeriodSel, so several
      // clicks build on one another. For example, from a stored 2, two left clicks store 1 and
      // then 0.
      periodLeftArrow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // When nothing is stored yet, the default index 2 is used, the same default the initial
          // display uses.
          int periodSel = preferences.getInt("pubPeriodTypeSel", 2);

          // At index 0 the click does nothing. The arrow is also hidden there, so this guard only
          // covers a click that lands before the visibility update.
          if (periodSel > 0) {
            periodSel--;
            periodText.setText(periodNames[periodSel]);

            // Stored before the visibility updates, so any later read already sees the new index.
            editor.putInt("pubPeriodTypeSel", periodSel).apply();

            // Arrow and panel visibility are both driven by the new index. For example, stepping
            // down to 0 hides the left arrow and all three panels.
            updateArrowVisibility(periodSel);
            updateSectionVisibility(periodSel);
          }
        } // onClick()
      }); // periodLeftArrow click

      periodRightArrow = (ImageView) rootView.findViewById(R.id.periodRight);
      // Mirrors the left arrow with an upper bound of 3. For example, from 2 one click stores 3,
      // shows the custom panel and hides the right arrow; a further click fails the guard and
      // changes nothing.
      periodRightArrow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int periodSel = preferences.getInt("pubPeriodTypeSel", 2);

          // 3 is the highest index that updateSectionVisibility and updateArrowVisibility handle,
          // so the bound must change along with them.
          if (periodSel < 3) {
            periodSel++;
            periodText.setText(periodNames[periodSel]);

            editor.putInt("pubPeriodTypeSel", periodSel).apply();

            updateArrowVisibility(periodSel);
            updateSectionVisibility(periodSel);
          }
        } // onClick()
      }); // periodRightArrow click

      //. Show / hide left / right arrows depending on active period type
      updateArrowVisibility(savedPeriodSel);

      //. Show / hide panels based on active period type
      updateSectionVisibility(savedPeriodSel);

      //. Close Plan Period activity
      TextView next = (TextView) rootView.findViewById(R.id.next);
      // Gives the close button the same typeface as the edit fields.
      GeneralFontTitilliumActivity.applyTypeface(getActivity(), next);
      // No extra saving is needed on close, because every control has already written its value
      // with apply() as it changed.
      next.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Finishes the hosting activity, not just this fragment.
          getActivity().finish();
        } // onClick()
      });
    } catch (Exception ex) {
      // The ".T" suffix separates failures in this setup from those of the field watchers, which
      // log under the bare tag.
      ErrorLogger.logError(getActivity(), logTag + ".T", ex.toString());
    }
  } // setupPeriodPicker()

  //-----------------------------------------------------------------------
  // Click actions to change day of week
  private final View.OnClickListener dayOfWeekClickListener = new View.OnClickListener() {
    // This listener is a field initializer, so it exists before bindViews assigns it to the cells.
    // It stores the clicked weekday and then repaints from preferences.
    @Override
    public void onClick(View v) {
      //., Get saved day of week
      int savedDayOfWeek = preferences.getInt("pubPeriodDayOfWe", 1);
      // Starting from the stored value means an id that matches no case stores the old day again,
      // leaving the selection unchanged.
      int newDayOfWeek = savedDayOfWeek;

      // Case order follows the cells: dayOfWeek01 maps to 1 and so on up to dayOfWeek07 mapping to
      // 7. highlightDayOfWeek uses the same numbers.
      switch (v.getId()) {
        case R.id.dayOfWeek01:
          newDayOfWeek = 1;
          break;

        case R.id.dayOfWeek02:
          newDayOfWeek = 2;
          break;

        case R.id.dayOfWeek03:
          newDayOfWeek = 3;
          break;

        case R.id.dayOfWeek04:
          newDayOfWeek = 4;
          break;

        case R.id.dayOfWeek05:
          newDayOfWeek = 5;
          break;

        case R.id.dayOfWeek06:
          newDayOfWeek = 6;
          break;

        case R.id.dayOfWeek07:
          newDayOfWeek = 7;
          break;
      }

      //., Save new day
      editor.putInt("pubPeriodDayOfWe", newDayOfWeek).apply();

      //., Update the UI
      highlightDayOfWeek();
    } // onClick()
  }; // dayOfWeekClickListener

  //-----------------------------------------------------------------------
  // Click actions to change day of month
  private final View.OnClickListener dayOfMonthClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      //., Get saved day of month
      int savedDayOfMonth = preferences.getInt("pubPeriodDayOfMo", 1);
      // As in the weekday listener, an unmatched id falls back to the stored day, so nothing
      // changes.
      int newDayOfMonth = savedDayOfMonth;

      // Each cell id dayOfMonthNN maps to the number NN, for example dayOfMonth15 to 15, which
      // highlightDayOfMonth reads back.
      switch (v.getId()) {
        case R.id.dayOfMonth01:
          newDayOfMonth = 1;
          break;

        case R.id.dayOfMonth02:
          newDayOfMonth = 2;
          break;

        case R.id.dayOfMonth03:
          newDayOfMonth = 3;
          break;

        case R.id.dayOfMonth04:
          newDayOfMonth = 4;
          break;

        case R.id.dayOfMonth05:
          newDayOfMonth = 5;
          break;

        case R.id.dayOfMonth06:
          newDayOfMonth = 6;
          break;

        case R.id.dayOfMonth07:
          newDayOfMonth = 7;
          break;

        case R.id.dayOfMonth08:
          newDayOfMonth = 8;
          break;

        case R.id.dayOfMonth09:
          newDayOfMonth = 9;
          break;

        case R.id.dayOfMonth10:
          newDayOfMonth = 10;
          break;

        case R.id.dayOfMonth11:
          newDayOfMonth = 11;
          break;

        case R.id.dayOfMonth12:
          newDayOfMonth = 12;
          break;

        case R.id.dayOfMonth13:
          newDayOfMonth = 13;
          break;

        case R.id.dayOfMonth14:
          newDayOfMonth = 14;
          break;

        case R.id.dayOfMonth15:
          newDayOfMonth = 15;
          break;

        case R.id.dayOfMonth16:
          newDayOfMonth = 16;
          break;

        case R.id.dayOfMonth17:
          newDayOfMonth = 17;
          break;

        case R.id.dayOfMonth18:
          newDayOfMonth = 18;
          break;

        case R.id.dayOfMonth19:
          newDayOfMonth = 19;
          break;

        case R.id.dayOfMonth20:
          newDayOfMonth = 20;
          break;

        case R.id.dayOfMonth21:
          newDayOfMonth = 21;
          break;

        case R.id.dayOfMonth22:
          newDayOfMonth = 22;
          break;

        case R.id.dayOfMonth23:
          newDayOfMonth = 23;
          break;

        case R.id.dayOfMonth24:
          newDayOfMonth = 24;
          break;

        case R.id.dayOfMonth25:
          newDayOfMonth = 25;
          break;

        case R.id.dayOfMonth26:
          newDayOfMonth = 26;
          break;

        case R.id.dayOfMonth27:
          newDayOfMonth = 27;
          break;

        case R.id.dayOfMonth28:
          newDayOfMonth = 28;
          break;

        case R.id.dayOfMonth29:
          newDayOfMonth = 29;
          break;

        case R.id.dayOfMonth30:
          newDayOfMonth = 30;
          break;

        case R.id.dayOfMonth31:
          newDayOfMonth = 31;
          break;
      }

      //., Save new day
      editor.putInt("pubPeriodDayOfMo", newDayOfMonth).apply();

      //., Update the UI
      highlightDayOfMonth();
    } // onClick()
  }; // dayOfMonthClickListener

  //------------------------------------------------------------------------
  // Setup custom edit fields
  private void setupCustomFields() {
    //. Get saved custom period values
    int savedCustomInterval = preferences.getInt("prefCustomInterval", 0);
    // A stored 0 or a missing key, whose default here is 0, both count as unset and lead to the
    // defaults below.
    int savedCustomStartDay = preferences.getInt("prefCustomStartDay", 0);
    int savedCustomStartMon = preferences.getInt("prefCustomStartMon", 0);

    //. Insert saved or default values into edit views
    if (savedCustomInterval > 0) {
      // The cursor goes to the end of the restored number, so typing continues after it.
      intervalEdit.setText(Integer.toString(savedCustomInterval));
      intervalEdit.setSelection(intervalEdit.getText().length());
    } else {
      // The defaults 3, 1 and 1 are written back straight away, so other readers find set values
      // even if the user never edits the fields.
      intervalEdit.setText("3");
      editor.putInt("prefCustomInterval", 3).apply();
    }

    if (savedCustomStartDay > 0) {
      fromDayEdit.setText(Integer.toString(savedCustomStartDay));
      fromDayEdit.setSelection(fromDayEdit.getText().length());
    } else {
      fromDayEdit.setText("1");
      editor.putInt("prefCustomStartDay", 1).apply();
    }

    if (savedCustomStartMon > 0) {
      fromMonthEdit.setText(Integer.toString(savedCustomStartMon));
      fromMonthEdit.setSelection(fromMonthEdit.getText().length());
    } else {
      fromMonthEdit.setText("1");
      editor.putInt("prefCustomStartMon", 1).apply();
    }

    // The watchers are added after the initial setText calls, so filling the fields from
    // preferences does not trigger a save.
    intervalEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      } // beforeTextChanged()

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          String text = s.toString();

          // Clearing the field stores nothing, so the last valid value stays in preferences.
          if (text.length() > 0) {
            // Text that parseInt rejects, such as a lone minus sign or a number beyond int range,
            // throws and is caught below. Nothing is stored in that case.
            int value = Integer.parseInt(text);

            // For example, typing 1, 5, 0 stores 1, then 15. Then 150 is clamped: setText("99")
            // re-enters this watcher, which stores 99, and the outer call stores 99 as well.
            if (value > 99) {
              value = 99;
              intervalEdit.setText("99");
              intervalEdit.setSelection(2);
            } else if (value < 1) {
              // Values below 1, such as 0 or 00, become 1 in both the field and the store.
              value = 1;
              intervalEdit.setText("1");
              intervalEdit.setSelection(1);
            }

            // Each keystroke that parses is saved at once; there is no separate confirm step.
            editor.putInt("prefCustomInterval",
              value).apply();
          }
        } catch (Exception ex) {
          // Logged under the bare tag; a parse failure leaves the field as typed and the stored
          // value unchanged.
          ErrorLogger.logError(getActivity(), logTag, ex.toString());
        }
      } // onTextChanged()

      @Override
      public void afterTextChanged(Editable s) {

      } // afterTextChanged()
    });

    fromDayEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      } // beforeTextChanged()

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          String text = s.toString();

          // Follows the same pattern as the interval watcher, with different bounds for a day of
          // the month.
          if (text.length() > 0) {
            int value = Integer.parseInt(text);

            // For example, 45 is clamped to 31, and setting "31" re-enters this watcher, which
            // stores 31.
            if (value > 31) {
              value = 31;
              fromDayEdit.setText("31");
              fromDayEdit.setSelection(2);
            } else if (value == 0) {
              // Only an exact 0 (for example typed as 0 or 00) is lifted to 1; the check is
              // equality, not less-than.
              value = 1;
              fromDayEdit.setText("1");
              fromDayEdit.setSelection(1);
            }

            // Stored whether or not the value was clamped, so the field and the preference end
            // each call in agreement for values this method handles.
            editor.putInt("prefCustomStartDay", value).apply();
          }
        } catch (Exception ex) {
          ErrorLogger.logError(getActivity(), logTag, ex.toString());
        }
      } // onTextChanged()

      @Override
      public void afterTextChanged(Editable s) {
      } // afterTextChanged()
    });

    fromMonthEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      } // beforeTextChanged()

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
          String text = s.toString();

          // Same pattern again, for a month number.
          if (text.length() > 0) {
            int value = Integer.parseInt(text);

            // For example, typing 1 then 3 stores 1, and then 13 is clamped to 12 and stored as
            // 12.
            if (value > 12) {
              value = 12;
              fromMonthEdit.setText("12");
              fromMonthEdit.setSelection(2);
            } else if (value == 0) {
              // Only an exact 0 is raised to 1 here, as in the start day watcher.
              value = 1;
              fromMonthEdit.setText("1");
              fromMonthEdit.setSelection(1);
            }

            editor.putInt("prefCustomStartMon",
              value).apply();
          }
        } catch (Exception ex) {
          ErrorLogger.logError(getActivity(), logTag, ex.toString());
        }
      } // onTextChanged()

      @Override
      public void afterTextChanged(Editable s) {
      } // afterTextChanged()
    });
  } // setupCustomFields()

  //-----------------------------------------------------------------------
  // Highlight current day of week
  private void highlightDayOfWeek() {
    // Read from preferences rather than passed in, so this can be called both at startup and after
    // any click.
    int dayOfWeek = preferences.getInt("pubPeriodDayOfWe", 1);

    //. Reset all days to unselected
    dayOfWeek01View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    // All seven cells are reset before one is marked, so the previous selection never stays
    // highlighted.
    dayOfWeek02View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfWeek03View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfWeek04View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfWeek05View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfWeek06View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfWeek07View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

    //. Highlight the current day
    if (dayOfWeek == 1) {
      // A stored value outside 1 to 7 leaves every cell in the unselected style.
      dayOfWeek01View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 2) {
      dayOfWeek02View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 3) {
      dayOfWeek03View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 4) {
      dayOfWeek04View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 5) {
      dayOfWeek05View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 6) {
      dayOfWeek06View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfWeek == 7) {
      dayOfWeek07View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    }
  } // highlightDayOfWeek()

  //-----------------------------------------------------------------------
  // Highlight current day of month
  private void highlightDayOfMonth() {
    // Uses the same approach as highlightDayOfWeek: reset all cells, then mark the stored one,
    // with default 1 when the key is missing.
    int dayOfMonth = preferences.getInt("pubPeriodDayOfMo", 1);

    //. Reset all days to unselected
    dayOfMonth01View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    // The full reset removes the mark from whichever day was highlighted before the click.
    dayOfMonth02View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth03View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth04View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth05View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth06View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth07View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth08View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth09View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth10View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth11View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth12View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth13View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth14View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth15View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth16View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth17View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth18View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth19View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth20View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth21View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth22View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth23View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth24View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth25View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth26View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth27View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth28View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth29View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth30View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));
    dayOfMonth31View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_bluegrey_1));

    //. Highlight the current day
    if (dayOfMonth == 1) {
      // Only a stored value from 1 to 31 gets a highlight; anything else leaves all cells
      // unselected.
      dayOfMonth01View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 2) {
      dayOfMonth02View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 3) {
      dayOfMonth03View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 4) {
      dayOfMonth04View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 5) {
      dayOfMonth05View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 6) {
      dayOfMonth06View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 7) {
      dayOfMonth07View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 8) {
      dayOfMonth08View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 9) {
      dayOfMonth09View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 10) {
      dayOfMonth10View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 11) {
      dayOfMonth11View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 12) {
      dayOfMonth12View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 13) {
      dayOfMonth13View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 14) {
      dayOfMonth14View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 15) {
      dayOfMonth15View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 16) {
      dayOfMonth16View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 17) {
      dayOfMonth17View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 18) {
      dayOfMonth18View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 19) {
      dayOfMonth19View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 20) {
      dayOfMonth20View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 21) {
      dayOfMonth21View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 22) {
      dayOfMonth22View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 23) {
      dayOfMonth23View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 24) {
      dayOfMonth24View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 25) {
      dayOfMonth25View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 26) {
      dayOfMonth26View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 27) {
      dayOfMonth27View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 28) {
      dayOfMonth28View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 29) {
      dayOfMonth29View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 30) {
      dayOfMonth30View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    } else if (dayOfMonth == 31) {
      dayOfMonth31View.setBackground(getResources().getDrawable(R.drawable.fragment_shape_blue));
    }
  } // highlightDayOfMonth()

  //-----------------------------------------------------------------------
  // Returns a new instance of this fragment
  public static PlanPeriodFragment newInstance() {
    // Creates the fragment with no arguments bundle; all its state comes from preferences.
    return new PlanPeriodFragment();
  } // newInstance()

  //-----------------------------------------------------------------------
  // Show one of weeks, months or custom views
  private void updateSectionVisibility(int periodSel) {
    // An index outside 0 to 3 matches no case and leaves the panels as they were.
    switch (periodSel) {
      // Index 0 hides all three panels, but marks the monthly one INVISIBLE rather than GONE, so
      // it still takes up its layout space.
      case 0:
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.INVISIBLE);
        customLayout.setVisibility(View.GONE);
        break;

      // The weekly panel holds the seven weekday cells, shown for index 1.
      case 1: // Weekly
        weeklyLayout.setVisibility(View.VISIBLE);
        monthlyLayout.setVisibility(View.GONE);
        customLayout.setVisibility(View.GONE);
        break;

      case 2: // Monthly
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.VISIBLE);
        customLayout.setVisibility(View.GONE);
        break;

      case 3: // Custom
        weeklyLayout.setVisibility(View.GONE);
        monthlyLayout.setVisibility(View.GONE);
        customLayout.setVisibility(View.VISIBLE);
        break;
    } // switch
  } // updateSectionVisibility()

  //-----------------------------------------------------------------------
  // Hide or show arrows for horizontal picker based on extremes
  private void updateArrowVisibility(int periodSel) {
    //. Hide left arrow if at first index
    if (periodSel == 0) {
      // INVISIBLE rather than GONE keeps the arrow's space, so the period text does not shift when
      // an end is reached.
      periodLeftArrow.setVisibility(View.INVISIBLE);
    } else {
      periodLeftArrow.setVisibility(View.VISIBLE);
    }

    //. Hide right arrow if at last index
    if (periodSel == 3) {
      // The upper end is fixed at 3, matching the guard in the right arrow handler.
      periodRightArrow.setVisibility(View.INVISIBLE);
    } else {
      periodRightArrow.setVisibility(View.VISIBLE);
    }
  } // updateArrowVisibility()

  //=======================================================================
  // Return inflated view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Passing false for attachToRoot lets the fragment manager add the view to the container
    // itself.
    rootView = inflater.inflate(R.layout.fragment_plan_period, container, false);

    return rootView;
  } // onCreateView()

  //-----------------------------------------------------------------------
  // Initialise preferences when the fragment is created
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Only the preference handles are set here. The view work waits for onResume, since rootView
    // does not exist until onCreateView.
    super.onCreate(savedInstanceState);
    // onResume() relies on preferences and editor being set here before it runs its setup steps.
    initPreferences();
  } // onCreate()

  //-----------------------------------------------------------------------
  // Bind views and load saved period settings
  @Override
  public void onResume() {
    // Runs on every resume, so the controls are rebuilt from the current preferences each time the
    // fragment returns to the foreground.
    super.onResume();
    // Must come first: every later step uses the view fields that this call assigns.
    bindViews();
    setupPeriodPicker();
    // Repaints both day grids from the stored days before the user interacts.
    highlightDayOfWeek();
    highlightDayOfMonth();
    // Runs last; it fills the edit fields from preferences and only then attaches their watchers.
    setupCustomFields();
  } // onResume()
} // PlanPeriodFragment
