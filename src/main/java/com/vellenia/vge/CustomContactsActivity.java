/*
 * Lets the user build a list of email addresses or phone numbers as comma-separated entries in one
 * text field, with a list of matching contacts below it to tap. onCreate reads the mode and any
 * existing entries from the intent extras and puts them into the field, then requests contacts
 * through AppMVC's fetchContacts. loadContacts flattens and sorts those contacts, and applyFilters
 * narrows them to the text after the last ", ". A text watcher rewrites the field after each user
 * edit and commits a valid entry with ", " on Enter or comma, while the
 * changedTextProgrammatically flag stops it reacting to the class's own setText calls. Placing the
 * cursor on an earlier entry highlights it with a rounded span so the next edit removes it, and
 * the done item returns the committed entries as the "selectedContacts" extra.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.CustomContactBean;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomContactsActivity extends VGEParentActivity {

    public static final String TAG = "CustomContactsActivity";

    /**
     * Kept so the inner adapter can reach the layout inflater service when it builds rows.
     */
    private Activity mActivity;
    private EditText customContactsEditText;
    private ListView contactsListView;
    private ContactListAdapter contactListAdapter;

    /** true when picking email addresses, false when picking phone numbers */
    private boolean contactModeEmail = false;

    /** contacts list fetched from the contacts service based on mode and used for filtering */
    private ArrayList<CustomContactBean> processedContactsArr = new ArrayList<CustomContactBean>();

    /** contacts shown in the list after filtering */
    private ArrayList<CustomContactBean> filteredList = new ArrayList<>();
    /**
     * Entries passed in through the "existingContacts" extra, used to prefill the field and as the
     * fallback name source in getNameForContact; onCreate overwrites it with the extra, so it is
     * null when the bundle lacks that key.
     */
    private ArrayList<CustomContactBean> initialList = new ArrayList<>();

    /**
     * Must be set before, not after, each setText of this class, because the watcher runs inside
     * setText; afterTextChanged consumes and clears it once.
     */
    boolean changedTextProgrammatically = false;

    Pattern EMAIL = Pattern.compile("([^\\s]*[,])");
    /**
     * Optional "+" country code, optional parenthesised area code, then digits with dashes, spaces
     * or dots between them, ending in a digit and a comma; "+1 (555) 123-4567," matches as one
     * committed entry.
     */
    Pattern PHONE = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?"
            + "(\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.]+[0-9]),");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        String existingStr = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactModeEmail = extras.getBoolean("customContactModeEmail");
            // A missing extra leaves initialList null, which the check below and getNameForContact
            // both allow for.
            initialList = (ArrayList<CustomContactBean>) extras.getSerializable("existingContacts");
            if(initialList != null && !initialList.isEmpty()) {
                StringBuilder existingBuilder = new StringBuilder();
                for (int i = 0; i < initialList.size(); i++) {
                    existingBuilder.append(initialList.get(i).contactDetail);
                    existingBuilder.append(", ");
                }
                existingStr = existingBuilder.toString();
            }
        }

        setContentView(R.layout.custom_contact_layout);

        // Must follow setContentView, since it looks up the field and list views by id.
        setupView();

        if (existingStr != null) {
            // Set first so the watcher skips this prefill instead of re-validating it.
            changedTextProgrammatically = true;
            customContactsEditText.setText(existingStr);
            customContactsEditText.setSelection(existingStr.length());
        }

        // Until the callback calls loadContacts, processedContactsArr is empty and the suggestion
        // list shows nothing.
        AppMVC.getInstance().getMicrosoftCalendarMVC().fetchContacts(new MicrosoftCalendarMVC.MSFetchContactsCallback() {
            @Override
            public void fetchContactsCompleted(JSONArray contactArr) {
                loadContacts(contactArr);
            }

            @Override
            public void fetchContactsFailed() {
                // On failure the suggestion list simply stays empty; typing and committing entries
                // still work.
                VLog.d(TAG, "fetchContactsFailed");
            }
        });
    }

    /**
     * Rebuilds processedContactsArr from the fetched JSON with one bean per address or number,
     * then sorts and refilters. A JSONException ends the loop, and the catch then skips sorting,
     * filtering and the adapter refresh.
     */
    private void loadContacts(JSONArray contactArr) {
        processedContactsArr = new ArrayList<CustomContactBean>();
        try {
            /** email mode: one entry per email address of each contact */
            if (contactModeEmail) {
                for (int i = 0; i < contactArr.length(); i++) {
                    JSONObject contactObj = contactArr.getJSONObject(i);
                    // Each contact needs an emailAddresses array and a displayName; a missing key
                    // throws JSONException and ends loading.
                    JSONArray emailArr = (JSONArray) contactObj.get("emailAddresses");
                    String displayName = (String) contactObj.get("displayName"); // display name is whole contact name

                    // A contact with no addresses adds no bean in email mode.
                    if (emailArr.length() > 0) {
                        for (int j = 0; j < emailArr.length(); j++) {
                            CustomContactBean contactBean = new CustomContactBean();
                            contactBean.displayName = displayName;
                            contactBean.contactDetail = emailArr.getJSONObject(j).getString("address");
                            processedContactsArr.add(contactBean);
                        }
                    }
                }
            }

            /** phone mode: one entry per mobile, home and business phone of each contact */
            else {
                /** getting all phone numbers */
                for (int i = 0; i < contactArr.length(); i++) {
                    /** phone numbers */
                    ArrayList<String> phoneArr_processed = new ArrayList<String>();
                    JSONObject contactObj = contactArr.getJSONObject(i);
                    String mobile = contactObj.getString("mobilePhone");
                    JSONArray homePhones = (JSONArray) contactObj.get("homePhones");
                    JSONArray bizPhones = (JSONArray) contactObj.get("businessPhones");
                    String displayName = (String) contactObj.get("displayName");

                    // getString turns a JSON null into the text "null", so both that and the empty
                    // string mean there is no mobile number.
                    if (!mobile.isEmpty() && !mobile.equals("null")) {
                        phoneArr_processed.add(mobile);
                    }
                    for (int j = 0; j < homePhones.length(); j++) {
                        phoneArr_processed.add(homePhones.getString(j));
                    }
                    for (int k = 0; k < bizPhones.length(); k++) {
                        phoneArr_processed.add(bizPhones.getString(k));
                    }

                    for (int l = 0; l < phoneArr_processed.size(); l++) {
                        CustomContactBean contactBean = new CustomContactBean();
                        contactBean.displayName = displayName;
                        // Spaces are stripped so "+1 555 0100" is stored as "+15550100", the form
                        // later compared against committed entries.
                        contactBean.contactDetail = phoneArr_processed.get(l).replaceAll(" ", "");
                        processedContactsArr.add(contactBean);
                    }
                }
            }

            /** sorting by display name, then by contact detail */
            Collections.sort(processedContactsArr, new Comparator<CustomContactBean>() {
                // Case-sensitive String.compareTo, so names starting with an uppercase letter sort
                // before lowercase ones.
                public int compare(CustomContactBean s1, CustomContactBean s2) {
                    if(s1.displayName.equals(s2.displayName)) {
                        return s1.contactDetail.compareTo(s2.contactDetail);
                    } else {
                        return s1.displayName.compareTo(s2.displayName);
                    }
                }
            });

            /** applying filter */
            applyFilters();

            /** updating adapter */
            contactListAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupView() {
        customContactsEditText = (EditText) findViewById(R.id.et_customConatctsEditText);

        // Works out the character offset under the finger and shows the cursor only when that
        // offset lies in the last, uncommitted entry; a touch on a committed entry hides the
        // cursor because it highlights the whole entry instead. Returning false lets the EditText
        // still handle the touch and move the cursor.
        customContactsEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates into layout coordinates by removing padding and adding
                // the current scroll.
                x -= customContactsEditText.getTotalPaddingLeft();
                y -= customContactsEditText.getTotalPaddingTop();
                x += customContactsEditText.getScrollX();
                y += customContactsEditText.getScrollY();
                Layout layout = customContactsEditText.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                boolean cursorAtLastLine = (offset >= customContactsEditText.getText().toString().lastIndexOf(", ", customContactsEditText.getText().length()) + 1);

                if (cursorAtLastLine) {
                    customContactsEditText.setCursorVisible(true);
                } else {
                    customContactsEditText.setCursorVisible(false);
                }

                updateEditTextSpans(customContactsEditText.getEditableText());

                return false;
            }
        });

        // Cursor moves from keys or taps arrive here as TYPE_VIEW_TEXT_SELECTION_CHANGED, so they
        // also refresh cursor visibility and the highlighted entry.
        customContactsEditText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);

                if(eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {

                    int start = customContactsEditText.getSelectionStart();

                    boolean cursorAtLastLine = (start >= customContactsEditText.getText().toString().lastIndexOf(", ", customContactsEditText.getText().length()) + 1);

                    if (cursorAtLastLine) {
                        customContactsEditText.setCursorVisible(true);
                    } else {
                        customContactsEditText.setCursorVisible(false);
                    }

                    updateEditTextSpans(customContactsEditText.getEditableText());
                }
            }
        });

        customContactsEditText.addTextChangedListener(new TextWatcher() {

            // Set by onTextChanged and read by afterTextChanged: the start offset and inserted
            // length of the latest change, where a count of 0 means a pure deletion.
            int textChangeStart = -1, textChangeCount = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChangeStart = start;
                textChangeCount = count;
            }

            @Override
            final public void afterTextChanged(Editable s) {
                // Skips exactly one callback after a setText made by this class and clears the
                // flag for the next user edit.
                if(changedTextProgrammatically) {
                    changedTextProgrammatically = false;
                    return;
                }

                String updatedText = s.toString();
                String processedText = "";
                int customPos = 0;
                boolean cursorAtLastLine = false;

                // A rounded span exists only while the cursor sat on a committed entry, so this
                // edit is aimed at that entry.
                if(doesSelectedEmailSpanExist(s)) {
                    /** delete selected email span */

                    /** delete selected span by typing on it, so need to get selected span first */
                    if(textChangeCount != 0) {
                        // Only the inserted characters are cut out again and the cursor moves back
                        // by their count; typing "x" at offset 3 leaves the cursor at 4, so it is
                        // set back to 3.
                        processedText = new StringBuffer(updatedText).replace(textChangeStart, textChangeStart + textChangeCount, "").toString();
                        customPos = customContactsEditText.getSelectionStart() - textChangeCount;
                        cursorAtLastLine = false;
                    } else {
                        /** delete selected span by using del, bksp key */
                        LineBounds bounds = getSelectedEmailSpanBounds(s);
                        if(bounds != null) {
                            // The end offset plus one also takes the character after the span's
                            // end, the space that follows the entry's comma, and the cursor then
                            // goes to the end of the text.
                            processedText = new StringBuffer(updatedText).replace(bounds.start, bounds.end + 1, "").toString();
                            customPos = processedText.length();
                            cursorAtLastLine = true;
                        }
                    }
                } else {

                    int idxOfdelimiter = updatedText.lastIndexOf(", ");
                    String previousText = "";
                    String newContact = updatedText;
                    if (idxOfdelimiter != -1) {
                        newContact = updatedText.substring(idxOfdelimiter + 2);
                        previousText = updatedText.substring(0, idxOfdelimiter + 2);
                    }

                    /** remove , and new line char */
                    newContact = newContact.replaceAll(",", "");
                    newContact = newContact.replaceAll("\n", "");

                    boolean isValid = (contactModeEmail ? Utils.isValidEmail(newContact) : Utils.isValidPhone(newContact));

                    if (isValid) {
                        // The duplicate check is a case-insensitive match of a whole committed
                        // entry. A repeat is only dropped when the user commits it with Enter or a
                        // comma.
                        if (!(", " + previousText.toUpperCase()).contains(", " + newContact.toUpperCase() + ", ") || (!updatedText.endsWith("\n") && !updatedText.endsWith(","))) {

                            /** add comma if proper valid email is added */
                            processedText = updatedText.replaceAll("\n", ", ");
                            if (processedText.endsWith(",")) {
                                processedText = processedText + " ";
                            }

                        } else {
                            /** contact is already in the list, drop the repeated entry */
                            processedText = previousText;
                        }

                    } else {    // if email id is invalid
                        // An invalid entry cannot be committed: newlines and a trailing comma are
                        // stripped, so pressing comma after "abc" leaves "abc".
                        processedText = updatedText.replaceAll("\n", "");   // remove unnecessary new line

                        if(processedText.endsWith(",")) {
                            processedText = processedText.substring(0, processedText.length() - 1);
                        }
                    }

                    // A deletion that still leaves the text ending in ", " puts the cursor two
                    // characters before where the deletion left it; every other case moves the
                    // cursor to the end and shows it.
                    if (textChangeCount == 0 && processedText.endsWith(", ")) {
                        customPos = customContactsEditText.getSelectionStart() - 2;
                    } else {
                        customPos = processedText.length();
                        cursorAtLastLine = true;
                    }
                }

                // setText runs only when processing changed the text, so an unchanged edit keeps
                // the user's cursor and leaves the flag clear.
                if(!s.toString().equals(processedText)) {
                    // avoid triggering event when text is set
                    changedTextProgrammatically = true;
                    customContactsEditText.setText(processedText);
                    customContactsEditText.setSelection(customPos);
                    customContactsEditText.setCursorVisible(cursorAtLastLine);
                }

                // Recolours the entries and redraws the highlight for the new cursor, then
                // refilters suggestions on the new query.
                updateEditTextSpans(s);

                /** applying filter */
                applyFilters();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        contactsListView = (ListView) findViewById(R.id.lv_customContacts);

        // The adapter reads filteredList directly, so it needs no data passed in here.
        contactListAdapter = new ContactListAdapter();
        contactsListView.setAdapter(contactListAdapter);
    }

    private void appendContact(String email) {

        String updatedText = customContactsEditText.getText().toString();
        int idxOfdelimiter = updatedText.lastIndexOf(", ");
        String previousText = "";
        if (idxOfdelimiter != -1) {
            previousText = updatedText.substring(0, idxOfdelimiter + 2);
        }
        previousText = previousText + email + ", ";

        /** add current email to text */
        changedTextProgrammatically = true;
        customContactsEditText.setText(previousText);
        customContactsEditText.setSelection(previousText.length());

        /** applying filter */
        applyFilters();
    }

    /**
     * The text after the last ", " is the query, matched case-insensitively against name or
     * detail, and an empty query matches everything. Details already committed as an entry are
     * hidden.
     */
    private void applyFilters() {
        String fullText = customContactsEditText.getText().toString();
        String currentEmail = "";
        String previousEmails = "";

        int idxOfdelimiter = fullText.lastIndexOf(", ");
        if(idxOfdelimiter != -1) {
            currentEmail = fullText.substring(idxOfdelimiter + 2);
            previousEmails = fullText.substring(0, idxOfdelimiter + 2);
        } else {
            currentEmail = fullText;
        }

        filteredList = new ArrayList<CustomContactBean>();
        for (int i = 0; i < processedContactsArr.size(); i++) {
            CustomContactBean contactBean = processedContactsArr.get(i);
            if (currentEmail.isEmpty() || contactBean.displayName.toUpperCase().contains(currentEmail.toUpperCase())
                    || contactBean.contactDetail.toUpperCase().contains(currentEmail.toUpperCase())) {
                if (!(", " + previousEmails.toUpperCase()).contains(", " + contactBean.contactDetail.toUpperCase() + ", ")) {  // do not consider selected
                    filteredList.add(contactBean);
                }
            }
        }

        // Needed because filteredList was replaced above and the adapter reads it on every call.
        contactListAdapter.notifyDataSetChanged();
    }

    /**
     * True while any rounded span is present, which updateEditTextSpans adds only when the cursor
     * is before the last entry.
     */
    private boolean doesSelectedEmailSpanExist(Editable s) {
        Object[] spans = s.getSpans(0, s.length(), RoundedBackgroundSpan.class);
        return (spans != null && spans.length > 0);
    }

    /**
     * Uses the first rounded span found; updateEditTextSpans clears all rounded spans before
     * adding one, so there is at most one from that method.
     */
    private LineBounds getSelectedEmailSpanBounds(Editable s) {
        Object[] spans = s.getSpans(0, s.length(), RoundedBackgroundSpan.class);
        LineBounds bounds = null;
        if (spans != null && spans.length > 0) {
            Object span = spans[0];

            bounds = new LineBounds(s.getSpanStart(span), s.getSpanEnd(span));
        }
        return bounds;
    }

    private LineBounds getLineBoundsForCursorPos(String s, int cursorPos) {

        BreakIterator bi = BreakIterator.getLineInstance();
        bi.setText(s);

        int start = bi.first();
        int end = bi.next();

        int lineBegin = -1;
        int lineEnd = -1;

        while (end != BreakIterator.DONE) {
            // Spaces and hyphens inside an entry are line breaks too: only a break after ", " ends an entry.
            if (end < s.length() && !s.startsWith(", ", end - 2)) {
                end = bi.next();
                continue;
            }
            if (cursorPos >= start && cursorPos < end) {
                lineBegin = start;
                // find the last non-space char in the line
                // cursor will never have trailing spaces after that
                String line = s.substring(start, end);
                String trimmedLine = line.trim();
                lineEnd = end - (line.length() - trimmedLine.length());
                break;
            }
            start = end;
            end = bi.next();
        }
        return new LineBounds(lineBegin, lineEnd);
    }

    /**
     * Rebuilds all highlighting from scratch. It clears colour and rounded spans, adds a rounded
     * span over the entry under the cursor when the cursor is before the last entry, then colours
     * each pattern match blue, or white where the match equals the highlighted range.
     */
    private void updateEditTextSpans(Editable s) {
        removeSpans(s, ForegroundColorSpan.class);
        removeSpans(s, RoundedBackgroundSpan.class);

        int selectionPos = customContactsEditText.getSelectionStart();
        LineBounds selectedLine = null;

        boolean cursorAtLastLine = (selectionPos >= customContactsEditText.getText().toString().lastIndexOf(", ", customContactsEditText.getText().length()) + 1);

        if (!cursorAtLastLine) {
            selectedLine = getLineBoundsForCursorPos(s.toString(), selectionPos);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
            s.setSpan(getBackgroundColorSpan(), selectedLine.start, selectedLine.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Matcher matcher = (contactModeEmail ? EMAIL.matcher(s) : PHONE.matcher(s));
        while (matcher.find()) {
            int color = Color.BLUE;
            if (selectedLine != null) {
                if(selectedLine.start == matcher.start() && selectedLine.end == matcher.end()) {
                    color = Color.WHITE;
                }
            }
            s.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Removes every span of the given class across the whole text.
     */
    void removeSpans(Editable editable, Class clazz) {
        Object[] spans = editable.getSpans(0, editable.length(), clazz);
        for (Object span : spans) {
            editable.removeSpan(span);
        }
    }

    private RoundedBackgroundSpan getBackgroundColorSpan() {
        return new RoundedBackgroundSpan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        // Forces the done item into the action bar instead of the overflow menu.
        menu.findItem(R.id.menu_apply).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds a name for a committed detail by case-insensitive match, first in the fetched contacts
     * and then in the entries passed in at start. The second search runs only when the first left
     * the name equal to the detail, and the detail itself is returned when neither list has it.
     */
    private String getNameForContact(String contactDetail) {
        String displayName = contactDetail;

        for(int i = 0; i < processedContactsArr.size(); i++) {
            CustomContactBean contactBean = processedContactsArr.get(i);

            if(contactBean.contactDetail.toUpperCase().equals(contactDetail.toUpperCase())) {
                displayName = contactBean.displayName;
                break;
            }
        }

        if(displayName.equals(contactDetail) && initialList != null) {
            for(int j = 0; j < initialList.size(); j++) {
                CustomContactBean contactBean = initialList.get(j);

                if(contactBean.contactDetail.toUpperCase().equals(contactDetail.toUpperCase())) {
                    displayName = contactBean.displayName;
                    return displayName;
                }
            }
        }

        return displayName;
    }

    private ArrayList<CustomContactBean> getContactsList() {
        ArrayList<CustomContactBean> contacts = new ArrayList<CustomContactBean>();

        String fullText = customContactsEditText.getText().toString();
        String finalCommaSeparatedList = "";
        int idxOfdelimiter = fullText.lastIndexOf(", ");
        if (idxOfdelimiter != -1) {
            finalCommaSeparatedList = fullText.substring(0, idxOfdelimiter + 2);
        }

        if(!finalCommaSeparatedList.isEmpty()) {
            String[] contactStrArr = finalCommaSeparatedList.split(", ");
            for(int i = 0; i < contactStrArr.length; i++) {
                CustomContactBean contactBean = new CustomContactBean();
                contactBean.displayName = getNameForContact(contactStrArr[i]);
                contactBean.contactDetail = contactStrArr[i];
                contacts.add(contactBean);
            }
        }

        return contacts;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The done item returns the list as a Serializable extra with RESULT_OK; any other item
        // finishes without setResult, so the caller gets RESULT_CANCELED.
        if (id == R.id.menu_apply) {

            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedContacts", getContactsList());

            resultIntent.putExtras(bundle);

            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }

        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Backed directly by filteredList. Row clicks do not use getItem or getItemId; each row
     * carries its position as a String tag instead.
     */
    public class ContactListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredList.size();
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
        public View getView(int i, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.custom_contact_row, parent, false);
            }

            // Rows are recycled, so the tag and click listener are reset on every bind to point at
            // this row's position.
            LinearLayout llContactRow = (LinearLayout) view.findViewById(R.id.contact_row_layout);
            TextView displayName = (TextView) llContactRow.findViewById(R.id.tv_contact_display_name);
            TextView emailOrPhone = (TextView) llContactRow.findViewById(R.id.tv_contact_details);

            displayName.setText(filteredList.get(i).displayName);
            emailOrPhone.setText(filteredList.get(i).contactDetail);

            llContactRow.setTag(Integer.toString(i));
            llContactRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index comes from the tag and is looked up in filteredList at click time.
                    int index = Integer.parseInt((String)view.getTag());
                    VLog.d(TAG, "Clicked on " + filteredList.get(index).displayName + " " +  filteredList.get(index).contactDetail);
                    appendContact(filteredList.get(index).contactDetail);
                }
            });

            return view;
        }
    }

    /**
     * Draws the highlighted entry as white text on a blue rounded rectangle. getSize reports the
     * plain measured width, so the entry keeps its usual width and the rectangle covers it.
     */
    public class RoundedBackgroundSpan extends ReplacementSpan {
        /**
         * Corner radius in pixels, used for both the x and y radius.
         */
        private int CORNER_RADIUS = 8;
        private int backgroundColor = 0;
        private int textColor = 0;

        public RoundedBackgroundSpan() {
            super();
            backgroundColor = Color.BLUE;
            textColor = Color.WHITE;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {

            // The rectangle runs the full line height from top to bottom at the text's measured
            // width.
            RectF rect = new RectF(x, top, x + measureText(paint, text, start, end), bottom);
            paint.setColor(backgroundColor);
            canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, paint);

            // Text is drawn after the background so it sits on top of it.
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fm) {
            return Math.round(paint.measureText(text, start, end));
        }

        private float measureText(Paint paint, CharSequence text, int start, int end) {
            return paint.measureText(text, start, end);
        }
    }

    /**
     * A pair of character offsets used as a half-open range in setSpan; the deletion path in
     * afterTextChanged adds one to end.
     */
    private class LineBounds {
        int start;
        int end;

        LineBounds(int left, int right) {
            start = left;
            end = right;
        }
    }

    private class ColorScheme {
        final Pattern pattern;
        final int color;

        ColorScheme(Pattern pattern, int color) {
            this.pattern = pattern;
            this.color = color;
        }
    }
}
