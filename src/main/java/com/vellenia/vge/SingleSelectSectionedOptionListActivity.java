package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Single-choice list split into sections, with one empty separator row between consecutive
 * sections. Done returns the chosen section and row plus the whole options array, including any
 * date edited in place.
 */
public class SingleSelectSectionedOptionListActivity extends VGEParentActivity {

    private Activity mActivity;
    private ListView mOptionsListView;
    private SingleSelectOptionRowData[][] mItemsArray;

    // This variable is used to keep track of which section the user has selected a record.
    // Useful to determine if an option shall be visually marked as "selected" (ie checkmark) or not
    private int mSelectedSection;
    // This variable is used to keep track of which row within a certain section of mItemsArray was last selected by
    // the user. Useful to determine if an option shall be visually marked as "selected" (ie checkmark) or not
    private int mSelectedRow;

    private SingleSelectAdapter mSingleSelectAdapter;

    private static String TAG = "SingleSelectSectionedOptionList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_select_sectioned_option_list);
        mActivity = this;

        // get the intent that started this Activity. It carries data that is used to set various aspects of the view
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The options array must be present and hold at least one section, since the adapter
        // counts rows from it. Missing selection keys default to section 0, row 0.
        if(extras != null){
           // Populate mItemsArray
            mItemsArray = (SingleSelectOptionRowData[][]) extras.getSerializable("optionsArray");
            // Get the section selection
            mSelectedSection = extras.getInt("selectedSection");
            // Get the row selection
            mSelectedRow = extras.getInt("selectedRow");
        }

        // Reference to the list view
        mOptionsListView = (ListView) findViewById(R.id.lv_single_select_option_list);

        // Create a new adapter instance and assign to this Activity's ListView
        mSingleSelectAdapter = new SingleSelectAdapter(this);
        mOptionsListView.setAdapter(mSingleSelectAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        // Always show the Done menu on the Action Bar
        MenuItem applyItem = menu.findItem(R.id.menu_apply);
        applyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done returns the selection and the edited options array with RESULT_OK.
        if (item.getItemId() == R.id.menu_apply) {

            // return the selections to the preceding activity
            // Create intent to manage the return
            Intent intent = new Intent();
            // Create a bundle to encapsulate the selections
            Bundle bundle = new Bundle();
            bundle.putInt("selectedSection",mSelectedSection);
            bundle.putInt("selectedRow",mSelectedRow);
            bundle.putSerializable("updatedOptionData", mItemsArray);
            // Add bundle to intent
            intent.putExtras(bundle);
            // Return the result to the preceding Activity
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // Any other item, such as Home, closes without setting a result, so the caller gets no
        // selection back.
        finish();
        return super.onOptionsItemSelected(item);
    }

    // BaseAdapter for this ListView
    private class SingleSelectAdapter extends BaseAdapter {

        public SingleSelectAdapter(Context context) {}

        @Override
        public int getCount() {

            // Example: sections of 2 and 3 rows give 2 + 3 + 1 separator = 6 positions. A single
            // section adds no separator.
            int itemCount = mItemsArray.length - 1; // One separator cell between consecutive sections
            for (int i = 0; i < mItemsArray.length; i++) {
                itemCount += mItemsArray[i].length;
            }
            return itemCount;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // Views are recycled, so every branch below must set the visibility of each element
            // again.
            View scheduleItemView = convertView;
            // inflate the convert view if necessary
            if (null == scheduleItemView) {
                LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                scheduleItemView = inflater.inflate(R.layout.single_select_options_list__row_item, viewGroup, false);
            }
            /*
                For readability locate elements (of interest downwards) into more local variables
             */
            // Reference to the complete internal layout for a cell
            LinearLayout singleSelectElementLayout = scheduleItemView.findViewById(R.id.single_select_layout);
            // Reference to the Relative layout within the internal layout of a cell
            RelativeLayout singleSelectRelativeLayout = singleSelectElementLayout.findViewById(R.id.rl_single_select_layout);
            // Reference to option text located in this cell
            TextView optionNameTextView = scheduleItemView.findViewById(R.id.tv_option_name);
            // Reference to image view (checkmark) located in this cell
            ImageView selectionCheckMarkImageView = scheduleItemView.findViewById(R.id.iv_option_arrow);
            DatePicker datePicker = singleSelectElementLayout.findViewById(R.id.dp_single_select_layout);
            // Check to determine if there is data that needs to be processed for the item at the given position
            int section = getApplicableSectionForPosition(i);
            if (section != -1) {
                // For convenience determine the row within that section
                int row = getApplicableRowForPosition(i);
                // Set data into each of the UI elements
                // background color does not change with selection state
                singleSelectRelativeLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                // Display image (arrow)
                selectionCheckMarkImageView.setVisibility(View.VISIBLE);
                // Use state to differentiate selected option
                selectionCheckMarkImageView.setActivated(section == mSelectedSection && row == mSelectedRow);
                // Only display optionNameTextView when there is option Data for this cell
                optionNameTextView.setVisibility(View.VISIBLE);
                optionNameTextView.setText(mItemsArray[section][row].optionName);
                /*
                    Only display datePicker if the cell is the one associated with last selection and
                    the cell optionType is OPTION_TYPE_DATE_PICKER
                 */
                if (section == mSelectedSection && row == mSelectedRow &&
                        mItemsArray[section][row].optionType == SingleSelectOptionRowData.OPTION_TYPE_DATE_PICKER) {
                    datePicker.init(mItemsArray[section][row].datePickerYear,
                            mItemsArray[section][row].datePickerMonth,
                            mItemsArray[section][row].datePickerDayOfMonth,
                            (datePicker1, year, monthOfYear, dayOfMonth) -> {
                                mItemsArray[section][row].datePickerYear = year;
                                mItemsArray[section][row].datePickerMonth = monthOfYear;
                                mItemsArray[section][row].datePickerDayOfMonth = dayOfMonth;
                            });
                    datePicker.setVisibility(View.VISIBLE);
                } else {
                    datePicker.setVisibility(View.GONE);
                }

            }else{
                // Separator cell between sections (ie empty)
                selectionCheckMarkImageView.setVisibility(View.GONE);
                optionNameTextView.setVisibility(View.GONE);
                // Use transparent color to render an empty/placeholder cell
                singleSelectRelativeLayout.setBackgroundColor(mActivity.getResources().getColor(R.color.transparent));
                datePicker.setVisibility(View.GONE);
            }

            // Save the position index as the tag in plain text
            singleSelectRelativeLayout.setTag(Integer.toString(i));
            // Set anonymous click listener attached to each of the cell's relative layout that displays
            // the option.
            singleSelectRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Extract tag that contains the position index and save as integer for ease of use...
                    int clickedIndex = Integer.parseInt((String) v.getTag());

                    // Determine if for the given clickedIndex there is a record
                    int section = getApplicableSectionForPosition(clickedIndex);
                    // Separator taps find no section and are ignored. A row tap moves the single
                    // selection and rebinds, so the old checkmark clears and the date picker
                    // follows the new row.
                    if (section != -1) {
                        int row = getApplicableRowForPosition(clickedIndex);
                        // Valid record and valid position within that record
                        mSelectedSection = section;
                        mSelectedRow = row;

                        // ListView needs updated since data changed
                        notifyDataSetChanged();
                    }
                }
            });
            return scheduleItemView;
        }


        /**
         * Utility method used to determine what is the section containing the record in mItemsArray
         * for a given index position
         *
         * @param index - index position within the entire record sequence contained in mItemsArray when accounting
         *                for the separator elements between sections
         * @return section - section of the record for that given index. Returns -1 if there is no record
         *                   contained in mItemsArray
         */
        private int getApplicableSectionForPosition(int index){
            // Keep track of the start position
            int position = 0;
            // Determine section containing the record
            for(int i=0; i<mItemsArray.length; i++){
                // Determine the number of rows in this section (without accounting for the separator element)
                int sectionRecords = mItemsArray[i].length;
                // An empty section covers no positions but still takes its separator slot.
                int cumulatedRecords = sectionRecords + position;
                // Section i covers [position, position + rows). With rows 2 and 3: section 0
                // covers 0–1, the separator is 2, and section 1 covers 3–5.
                if(index >= position && index < cumulatedRecords){
                    return i;
                }
                // Update position so that we can detect if the record is contained in the next section
                position += sectionRecords + 1;
            }
            // Reached for separator positions and for anything past the last section.
            return -1;
        }

        /**
         * Utility method used to determine what is the row within a section containing the record in mItemsArray
         * for a given index position
         *
         * @param index - index position within the entire record sequence contained in mItemsArray when accounting
         *                for the separator elements between sections
         * @return row - row of the record within its section for that given index. Returns -1 if there is no record
         *               contained in mItemsArray
         */
        private int getApplicableRowForPosition(int index){
            // Keep track of the start position
            int position = 0;
            // Determine section containing the record
            for(int i=0; i<mItemsArray.length; i++){
                // Determine the number of rows in this section (without accounting for the separator element)
                int sectionRecords = mItemsArray[i].length;
                int cumulatedRecords = sectionRecords + position;
                // With rows 2 and 3, index 4 lies in section 1, which starts at 3, giving row 1.
                if(index >= position && index < cumulatedRecords){
                    // Row offset from the start of this section
                    int result = index - position;
                    // Found where this index lies, return result
                    return result;
                }
                // Update position so that we can detect if the record is contained in the next section
                position += sectionRecords + 1;
            }
            // No data for this index position
            return -1;
        }
    }
}
