/*
 * Lets the user pick which calendars to use and saves the choice. onCreate chooses the source: if
 * the user is signed in to a Microsoft account, the calendars come from MicrosoftCalendarMVC and
 * are fetched in the background when none are held; otherwise they come from the register MVC. The
 * inner adapter shows one row per calendar, and each tap flips both the calendar bean's selected
 * flag and the adapter's list of selected ids. The apply menu item saves either the Microsoft bean
 * list or the ids joined into one string, then closes the screen.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.vellenia.vge.bean.CalendarBean;

import java.util.ArrayList;
import java.util.List;

public class ChooseCalendarActivity extends VGEParentActivity {
    private Activity activity;
    private ListView mCalendarListView;
    private List<CalendarBean> mCalendarList;
    private RegisterView mRegisterView;
    private CalendarFiltersAdapter mCalendarAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_choose_calendar);
        mCalendarListView = (ListView)findViewById(R.id.lv_chooseCalendar);
        // The register view is fetched in every case, because loading and saving for non-Microsoft
        // users both go through its register MVC.
        mRegisterView = AppMVC.getInstance().getRegisterView(this);
        if(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc()) {
            mCalendarList = AppMVC.getInstance().getMicrosoftCalendarMVC().getMicrosoftCalendarArr();
            // An empty Microsoft list starts an asynchronous fetch. The adapter below is still
            // built at once, from an empty list, and built again from the fetched list.
            if (mCalendarList == null || mCalendarList.size() == 0) {
                mCalendarList = new ArrayList<>();
                MicrosoftCalendarMVC.MSFetchCalendarsCallback callback = new MicrosoftCalendarMVC.MSFetchCalendarsCallback (){

                    @Override
                    public void fetchCalendarsCompleted() {
                        // Runs after a successful fetch; a new adapter is set so the rows show the
                        // fetched calendars instead of the empty list.
                        mCalendarList = AppMVC.getInstance().getMicrosoftCalendarMVC().getMicrosoftCalendarArr();
                        mCalendarAdapter = new CalendarFiltersAdapter (activity, mCalendarList);
                        mCalendarListView.setAdapter (mCalendarAdapter);
                    }

                    @Override
                    public void fetchCalendarsFailed() {
                        // On failure an alert explains the problem, and its OK button closes this
                        // screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder (activity);
                        builder.setMessage (activity.getResources().getString(R.string.MSGraphCalendarListAlertMessage));
                        AlertDialog dialog = builder.create ();
                        dialog.setTitle (activity.getResources().getString(R.string.MSGraphCalendarListAlertTitle));
                        dialog.setCancelable (true);
                        dialog.setButton (DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                dialog.cancel();
                                activity.finish();
                            }
                        });
                        dialog.show ();
                    }
                };
                AppMVC.getInstance().getMicrosoftCalendarMVC().fetchCalendars(callback);
            }
        } else {
            // Not signed in to Microsoft: the list comes from the register MVC, read with this
            // activity as context.
            mCalendarList = mRegisterView.getRegisterMVC().getCalendarList (this);
        }

        mCalendarAdapter = new CalendarFiltersAdapter (this, mCalendarList);
        mCalendarListView.setAdapter (mCalendarAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        menu.findItem(R.id.menu_apply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_apply) {
            if(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc()) {
                // For Microsoft users the selection travels inside the beans, whose selected flags
                // the adapter's click handler set, so the whole list is handed back cast to
                // ArrayList.
                AppMVC.getInstance().getMicrosoftCalendarMVC().updateMicrosoftCalendarsArr((ArrayList < CalendarBean >) mCalendarList);
            } else {
                // For other users only the selected ids are saved, comma-separated: ids "a" and
                // "b" are stored as "a,b", and an empty selection stores "na".
                if(mCalendarAdapter.mSelectedCalendarIdList.size() != 0) {
                    StringBuilder sb = new StringBuilder ();
                    for (String s : mCalendarAdapter.mSelectedCalendarIdList) {
                        if (sb.toString().length() > 0) {
                            sb.append (",");
                        }
                        sb.append (s);
                    }
                    mRegisterView.getRegisterMVC().setCalendarListStr (sb.toString ());
                } else {
                    mRegisterView.getRegisterMVC().setCalendarListStr ("na");
                }
            }
            finish();
            return true;
        }
        // Any other menu item also closes the screen, with nothing saved, before the default
        // handling runs.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the incoming list's references into its own list, so a later reassignment of
     * mCalendarList does not change the rows. The beans themselves are shared, so selection
     * changes made here reach the caller's beans.
     */
    private class CalendarFiltersAdapter extends BaseAdapter {

        List<CalendarBean> mFilterList = new ArrayList<>();
        /**
         * Seeded from the beans' selected flags at construction and kept in step with them by the
         * row click handler, which never adds an id twice.
         */
        ArrayList<String> mSelectedCalendarIdList = new ArrayList<>();
        List<CalendarBean> originalList = new ArrayList<>();

        public CalendarFiltersAdapter(Context context, List<CalendarBean> calendarFilters) {
            for (CalendarBean folder : calendarFilters) {
                originalList.add (folder);
            }

            for (CalendarBean folder : calendarFilters) {
                mFilterList.add (folder);
            }

            for (CalendarBean folder : calendarFilters) {
                if (folder.isSelected()){
                    mSelectedCalendarIdList.add (folder.getCalendarId());
                }
            }
        }

        @Override
        public int getCount() {
            return mFilterList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFilterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Inflates a row only when no recycled view is offered; the child views are looked up
            // again on every call.
            if(view == null){
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.calendar_choose_row_item, parent, false);
            }

            final RelativeLayout rl_chooseCalendar = view.findViewById (R.id.filter_item_calendar);
            TextView tv_chooseCalendarName = view.findViewById (R.id.tv_item_name);
            ImageView filterCheckBox = view.findViewById (R.id.filter_type_checkbox);
            ImageView iv_circle = view.findViewById(R.id.iv_itemCircle);
            final CalendarBean curItem = mFilterList.get(position);

            tv_chooseCalendarName.setText (curItem.getName());
            filterCheckBox.setActivated (mSelectedCalendarIdList.contains (curItem.getCalendarId()));

            // A new holder is built at each bind and stored as the row's tag, so the click handler
            // reads the id and checkbox of the calendar currently bound to that row.
            FilterItemHolder iH = new FilterItemHolder();
            iH.name = mFilterList.get (position).getName();
            iH.checkbox = filterCheckBox;
            iH.id = curItem.getCalendarId();
            iH.circleImage = iv_circle;

            Drawable bgShape = iH.circleImage.getBackground();
            ((GradientDrawable)bgShape).setColor(curItem.getCalendarColor());
            rl_chooseCalendar.setTag (iH);
            // The bean's selected flag sets the final checkbox state and replaces the id-list
            // check made above; the click handler keeps the flag and the id list in step.
            if (curItem.isSelected()){
                iH.checkbox.setActivated (true);
            }
            else{
                iH.checkbox.setActivated (false);
            }
            rl_chooseCalendar.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if(tag instanceof FilterItemHolder){
                        FilterItemHolder filterHolder = (FilterItemHolder)tag;
                        // The checkbox's activated state decides the direction of the toggle. If
                        // activated, the item is deselected and its id removed; otherwise it is
                        // selected and its id added only if absent, so each id appears once.
                        if (filterHolder.checkbox.isActivated()){
                            filterHolder.checkbox.setActivated (false);
                            curItem.setSelected(false);
                            mSelectedCalendarIdList.remove (filterHolder.id);
                        }
                        else{
                            filterHolder.checkbox.setActivated (true);
                            if (!mSelectedCalendarIdList.contains (filterHolder.id)){
                                mSelectedCalendarIdList.add (filterHolder.id);
                            }
                            curItem.setSelected(true);
                        }

                        // Redraws every row so each checkbox shows the updated selection.
                        CalendarFiltersAdapter.this.notifyDataSetChanged ();
                    }
                }
            });
            return view;
        }
    }

    /**
     * Carries a row's calendar id and checkbox from getView to its click handler through the view
     * tag.
     */
    static class FilterItemHolder{
        String name;
        ImageView checkbox;
        String id;
        ImageView circleImage;
    }

}
