/*
 * Shows the participants of one saved group, chosen by the "position" extra, and lets the user
 * add, remove, rename, copy or delete. onCreate fetches the Group from groupsMVC and puts its
 * contacts into the in-memory store behind AppMVCUtils. The list adapter reads only that store, so
 * each add or remove goes through AppMVCUtils and is followed by adapter.refresh(). New
 * participants come from the address-book picker, after the WRITE_CONTACTS permission, or from a
 * manual-entry screen; both results arrive in onActivityResult, and a contact with several numbers
 * goes through a multi-choice dialog first. Rename, copy and delete act on groupsMVC by index, and
 * onStop saves all groups while that index is still in range.
 */
package com.vellenia.vge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.GroupsMVC;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.Group;
import com.vellenia.vge.bean.GroupContactBean;

import java.util.ArrayList;
import java.util.List;

/**
 * getListView and setListAdapter come from the list-activity base, so the participants fill this
 * screen's main ListView and the action buttons sit in its footer.
 */
public class EditGroupParticipantsActivity extends VGEParentListActivity {

    /**
     * Shared by the static EfficientAdapter as well, which has no activity instance to read it
     * from.
     */
    private static final String TAG = "EditGroupParticipant";

    /*** REQUEST CODE */
    private static final int PICK_CONTACT = 14;
    /**
     * Request codes are matched in onActivityResult, so each one must be distinct from the others
     * started by this screen.
     */
    private static final int MANUAL_ADD_CONTACT = 15;
    /**
     * Sent when rename or copy relaunches this screen; onActivityResult has no case for it, so its
     * result falls through the switch.
     */
    private static final int EDIT_GROUP = 1;
    /**
     * Matched in onRequestPermissionsResult, which opens the address book when the request is
     * granted.
     */
    private static final int REQUEST_PERMISSION_WRITE_CONTACTS = 101;
    /**
     * This is a dialog id for showDialog, removeDialog and onCreateDialog, not an activity request
     * code.
     */
    private static final int MULTIPLE_PHONE_NUMBERS_PICKER_DIALOG = 12;

    /**
     * Holds the contact that is being added from the latest activity result.
     * createPhoneNumberPickerDialog and DialogButtonClickHandler read it later, so it must be set
     * before the picker is shown. It starts as null when the screen is rebuilt, because nothing
     * stores it in onSaveInstanceState.
     */
    private GroupContactBean participant;

    /**
     * Entry i of this array, of phoneNumberLabels and of selections all describe the same number;
     * createPhoneNumberPickerDialog fills all three together.
     */
    private CharSequence[] phoneNumbersArrayOptions;
    List<String> phoneNumberLabels;
    /**
     * The multi-choice dialog writes each tick into this array, which is how the OK handler learns
     * what was picked.
     */
    boolean[] selections;

    TextView manualEmailTextView;

    /**
     * Group at groupPosition in groupsMVC; the rename and copy dialogs take its name, and onStop
     * logs its contact count.
     */
    private Group group;

    /**
     * Context of this activity.
     * Simplify to access of it
     */
    Context context;

    /**
     * Object to simplify access to local data
     */
    MeetingsView view;
    GroupsMVC groupsMVC;

    /**
     * Adapter to populate the listview with
     * participants.
     */
    EfficientAdapter adapter;
    /**
     * Index into groupsMVC.getGroups(); it stays 0 when the intent carries no extras. Rename,
     * copy, delete and onStop all use it.
     */
    int groupPosition;

    private List<GroupContactBean> partList = new ArrayList<GroupContactBean>();
    /**
     * Its only effect is to allow the group name to be set as the action bar title.
     */
    boolean editMode = false;

    String groupName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_group_layout);

        // The footer is added before setListAdapter further down, since older ListView versions
        // accept footers only before an adapter is set.
        ListView listView = getListView();
        View footerView = getLayoutInflater().inflate(R.layout.add_group_layout_buttons_layout, null);
        listView.addFooterView(footerView);

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // The button listeners and dialogs use this field. They are created before onCreate runs,
        // but they read it only when clicked.
        context = this;
        try {
            view = AppMVC.getInstance().getMeetingsView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.setCurrentActivity(this);
        // Cached so the dialogs and onStop can reach the group list without going through view
        // again.
        groupsMVC = view.getGroupsMVC();

        Button addContactButton = (Button) findViewById(R.id.ContactsWindowAddContactButton);
        addContactButton.setOnClickListener(addContactButtonListener);

        Button renameGroupButton = (Button) findViewById(R.id.ContactsWindowRenameGroupButton);
        renameGroupButton.setOnClickListener(renameGroupButtonListener);

        Button copyGroupButton = (Button) findViewById(R.id.ContactsWindowCopyGroupButton);
        copyGroupButton.setOnClickListener(copyGroupButtonListener);

        Button deleteGroupButton = (Button) findViewById(R.id.ContactsWindowDeleteGroupButton);
        deleteGroupButton.setOnClickListener(deleteGroupButtonListener);

        // The adapter picks up whatever is already in the in-memory store when it is built. The
        // refresh at the end of onCreate replaces that with this group's contacts.
        adapter = new EfficientAdapter(this);
        setListAdapter(adapter);

        // obtain incoming arguments
        Bundle extras = getIntent().getExtras();
        // When there are no extras, editMode stays false and groupPosition stays 0, so the first
        // group opens without a custom title.
        if (extras != null) {
            editMode      = extras.getBoolean("editmode");
            groupPosition = extras.getInt("position");
        }

        VLog.d(TAG, "Opening group in edit mode? (not used but means it's a new group): "
                + editMode + " position: " + groupPosition);
        group = view.getGroupsMVC().getGroups().get(groupPosition);
        // The title is changed only if editMode is true and the group exists. For example,
        // editmode=true with a group named "Team" gives the title "Team". An empty or null name
        // keeps the default title.
        boolean nameValidation =  (group == null) ? false : true;
        boolean groupValidated = (editMode & nameValidation);
        if (groupValidated) {
            String groupName = group.getName();
            if ((groupName != null) && (groupName.length() > 0)) {
                ab.setTitle(groupName);
            }
        }
        VLog.d(TAG, "Opening group at positions: " + groupPosition);
        // From here on the list shows the in-memory store, not the Group directly. Adds and
        // removes change that store, and groupsMVC.saveGroups in onStop persists the groups.
        AppMVCUtils.setGroupContactsInMemory(group.getContacts());
        adapter.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate(R.menu.menu_groups, menu);
        // The selected items are handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    /*** LISTENERS */
    private OnClickListener addContactButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            createAddContactDialog(context);
        }
    };
    private OnClickListener renameGroupButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            createDialogRenameGroup(context);
        }
    };
    private OnClickListener copyGroupButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            createDialogCopyGroup(context);
        }
    };
    private OnClickListener deleteGroupButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            createDialogDeleteGroup(context);
        }
    };
    private OnClickListener saveGroupButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * The dialog is not cancelable, so it closes only through one of its three buttons: address
     * book, Cancel or Manual.
     */
    private void createAddContactDialog(Context context) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.GroupWindowAddContactLabel);
        // Captured here because inside the anonymous listeners below, this refers to the listener
        // and not the activity.
        EditGroupParticipantsActivity currentActivity = EditGroupParticipantsActivity.this;

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
                        .getString(R.string.CalloutDialogAddressBookButtonText),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // If WRITE_CONTACTS is not yet granted, the picker opens only after
                        // onRequestPermissionsResult reports a grant.
                        if (AppUtil.isPermissionGranted(currentActivity,
                                Manifest.permission.WRITE_CONTACTS)) {
                            openAddressBook();
                        } else {
                            AppUtil.requestAppForPermission(currentActivity,
                                    new String[]{Manifest.permission.WRITE_CONTACTS},
                                    REQUEST_PERMISSION_WRITE_CONTACTS);
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Manual",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The manual screen returns name, phone and saveToAddressBook extras,
                            // which onActivityResult reads under MANUAL_ADD_CONTACT.
                            Intent intent = new Intent(context, ManualContactGroupActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", groupPosition);
                            startActivityForResult(intent, MANUAL_ADD_CONTACT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        alertDialog.show();
    }

    private void openAddressBook() {
        // Picking a contact of this type returns its contact URI in data.getData(), which is
        // handled under PICK_CONTACT.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_CONTACTS: {
                // Only the first result is checked, because the request at the add dialog asks for
                // a single permission. An empty array, as when the request is interrupted, opens
                // nothing.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    openAddressBook();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VLog.d(TAG, "onStop: check if saving group data at position: " + groupPosition);
        // Saving is skipped once groupPosition is no longer a valid index. For example, with 3
        // groups, deleting index 2 leaves a size of 2, and 2 < 2 is false, so the delete dialog
        // saves for itself.
        if (groupPosition < groupsMVC.getGroups().size()) {
            VLog.d(TAG, "onStop: saving group data!");
            VLog.d(TAG, "Group info: participants: " + group.getContacts().size());
            groupsMVC.saveGroups();
            adapter.refresh();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing beyond what super stores is kept, so participant and the picker arrays are empty
        // after the screen is rebuilt.
        super.onSaveInstanceState(outState);

        VLog.d(TAG, "onSaveInstanceState");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VLog.d(TAG, "onActivityResult. Request code: " + requestCode);

        // The case is chosen by request code alone, and a null data intent skips it, so a pick
        // that returns no data adds nothing.
        switch (requestCode) {
            case MANUAL_ADD_CONTACT:
                VLog.d(TAG, "MANUAL_PICK_CONTACT");

                if (data != null) {
                    Bundle extras = data.getExtras();
                    // getExtras() is dereferenced directly, so a result from the manual screen
                    // must carry extras along with its data.
                    String name   = extras.getString("name");
                    String phone  = extras.getString("phone");

                    boolean saveToAddressBook = extras.getBoolean("saveToAddressBook");

                    participant = new GroupContactBean();
                    participant.setName(name);
                    participant.setPhoneNumber(phone);
                    // Setting the primary number lets getView show it first. No label is set, so
                    // the row shows the bare number. Unlike the address-book path, there is no
                    // isGroupContactInMemory check here.
                    participant.setPrimaryPhoneNumber(phone);

                    VLog.d(TAG, "Adding group participant to list: " + name + " phone: " + phone);
                    //participants list..
                    AppMVCUtils.addGroupContactFromMemory(context, participant);
                    adapter.participantsList = AppMVCUtils.getGroupContactsFromMemory();
                    adapter.refresh();

                    // The contact is written to the phone book only after it has joined the group,
                    // and only when the manual screen set saveToAddressBook to true.
                    if(saveToAddressBook){
                        Utils.saveContactInPhoneBook(context, name, phone);
                    }

                }
                break;

            case PICK_CONTACT:
                VLog.d(TAG, "onActivityResult: PICK_CONTACT from address book");

                if (data != null) {
                    Uri uri = data.getData();
                    String uriString = data.getDataString();
                    // This queries every column of the picked contact's row; only its first row is
                    // used.
                    Cursor cursor = managedQuery(uri, null,
                            null, null, null);

                    if (cursor.moveToFirst()) {
                        participant = new GroupContactBean();
                        int nameIdx = cursor.getColumnIndex(
                                ContactsContract.Contacts.DISPLAY_NAME);
                        int idIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                        VLog.d(TAG, "**** The name is: " + cursor.getString(nameIdx));
                        participant.setName(cursor.getString(nameIdx));
                        VLog.d(TAG, "SDK : " + android.os.Build.VERSION.SDK_INT);

                        /*Get the contact's phone numbers*/
                        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        String[] projection = new String[]{
                                ContactsContract.CommonDataKinds.Phone._ID
                                , ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                , ContactsContract.CommonDataKinds.Phone.NUMBER
                                , ContactsContract.CommonDataKinds.Phone.TYPE
                        };
                        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                + " = " + contactId
                                + " AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL"
                                + " AND " + ContactsContract.Data.MIMETYPE
                                + " ='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                        Cursor accountCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                                selection,
                                null,
                                null);

                        // Numbers and labels are appended in step, so index i of getPhoneNumbers()
                        // matches index i of getPhoneNumbersLabels(). The picker and the
                        // single-number branch rely on that.
                        while (accountCursor.moveToNext()) {
                            String phoneNumber = accountCursor.getString(accountCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            int type = accountCursor.getInt(accountCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            // This gives the localized name of the type, such as Mobile. The
                            // custom label passed is empty, so a custom-typed number gets an empty
                            // label and getView shows it without a prefix.
                            String phoneNumberLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    context.getResources(),
                                    type,
                                    "");

                            participant.getPhoneNumbers().add(phoneNumber);
                            participant.getPhoneNumbersLabels().add(phoneNumberLabel);
                        }

                        // The number count picks the path. Zero numbers shows an alert. One number
                        // is added directly unless it is already in the group. More than one, for
                        // example mobile plus work, opens the picker.
                        if (participant.getPhoneNumbers().size() == 0) {
                            Utils.showAlert(this,
                                    getString(R.string.contactHasNotPhoneNumber));

                        } else if (participant.getPhoneNumbers().size() == 1) {
                            //check if participant is in group
                            String phoneNumber = participant.getPhoneNumbers().get(0);
                            String phoneNumberLabel = participant.getPhoneNumbersLabels().get(0);
                            VLog.d(TAG, "Participant with single phone number.  Phone: "
                                    + phoneNumber + " label: " + phoneNumberLabel);
                            // Duplicates are detected by phone number against the in-memory group,
                            // not by contact name.
                            if (!AppMVCUtils.isGroupContactInMemory(phoneNumber)) {
                                //participants list..
                                participant.setPrimaryPhoneNumber(phoneNumber);
                                participant.setLabel(phoneNumberLabel);
                                AppMVCUtils.addGroupContactFromMemory(context, participant);
                                adapter.participantsList = AppMVCUtils.getGroupContactsFromMemory();
                                adapter.refresh();
                            } else {
                                Utils.showAlert(this,
                                        getString(R.string.phoneNumberAlreadyInGroup)
                                                + participant.getPhoneNumbers().get(0));
                            }

                        } else {
                            // showDialog builds this dialog through onCreateDialog only the first
                            // time for an id and reuses it after that. removeDialog drops the one
                            // kept from an earlier contact, so this contact's numbers get a
                            // freshly built list.
                            removeDialog(MULTIPLE_PHONE_NUMBERS_PICKER_DIALOG);
                            // onCreateDialog builds this dialog from participant, which was set
                            // just above.
                            showDialog(MULTIPLE_PHONE_NUMBERS_PICKER_DIALOG);
                        }
                    }
                }
                break;
        }
    }

    /**
     * This only logs. The dialog itself records each tick in selections.
     */
    public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener{
        public void onClick( DialogInterface dialog, int clicked, boolean selected){
            VLog.d(TAG, "DIALOG SELECTION");
        }
    }

    /**
     * Only the positive button is attached to the picker, so only OK leads to any work.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener{
        public void onClick( DialogInterface dialog, int clicked){

            switch( clicked ){
                case Dialog.BUTTON_POSITIVE:

                    // Each ticked number that is not yet in the group becomes its own
                    // GroupContactBean, with the contact's name plus that number and its label.
                    // Ticking two numbers of one contact therefore adds two rows. A number already
                    // present shows an alert instead.
                    for (int i=0; i<phoneNumbersArrayOptions.length; i++){

                        if (selections[i]){
                            //add phone number to list.
                            String phoneNumber = phoneNumbersArrayOptions[i].toString();
                            String phoneNumberLabel = phoneNumberLabels.get(i);

                            participant.getPhoneNumbers().add(phoneNumbersArrayOptions[i].toString());

                            if(!AppMVCUtils.isGroupContactInMemory(phoneNumber)){
                                //participants list..
                                VLog.d(TAG, "Setting phoneNumber in memory : " + phoneNumber);
                                GroupContactBean contact = new GroupContactBean();
                                contact.setName(participant.getName());
                                contact.setPrimaryPhoneNumber(phoneNumber);
                                contact.setLabel(phoneNumberLabel);
                                AppMVCUtils.addGroupContactFromMemory(context, contact);
                                // The refresh runs after each added number, so the list updates
                                // even if a later number turns out to be a duplicate.
                                adapter.refresh();
                                removeDialog(MULTIPLE_PHONE_NUMBERS_PICKER_DIALOG);

                            }else{
                                Utils.showAlert(context,
                                        getString(R.string.ParticipantNumberInList));
                            }

                        }
                    }
                    break;
            }
        }
    }

    /**
     * Being static, it holds no reference to the activity. Its rows come from AppMVCUtils'
     * in-memory store, which it re-reads on each refresh.
     */
    public static class EfficientAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater mInflater;
        private Context context;
        /**
         * This initializer reads the store at construction time, before onCreate has loaded this
         * group's contacts. The refresh at the end of onCreate replaces it.
         */
        private List<GroupContactBean> participantsList = AppMVCUtils.getGroupContactsFromMemory();

        private long telemoteID;
        private int contactPosition;
        private boolean portail;

        /**
         * mInflater is kept because getView is called for every row that becomes visible.
         */
        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each
            // time.
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Every add or remove in this file changes the store first and then calls this, so the
         * ListView is notified from the latest list.
         */
        public void refresh() {
            VLog.d(TAG, "Refreshing...");
            participantsList = AppMVCUtils.getGroupContactsFromMemory();
            notifyDataSetChanged();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            VLog.d(TAG, "get participant view position : " + position);
            ParticipantViewHolder holder;
            // The holder pattern: a new row is inflated and its TextViews are cached in the tag
            // once, while a recycled row reuses its cached views.
            if (convertView == null) {
                convertView = mInflater
                        .inflate(
                                R.layout.edit_participants_emails_list_adaptor_content,
                                null);
                holder = new ParticipantViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.email = (TextView) convertView.findViewById(R.id.email); //holds email or phone number
                convertView.setTag(holder);

            } else {
                holder = (ParticipantViewHolder) convertView.getTag();
            }

            // The remove listener is set again on every bind, because a recycled row may now show
            // a different position. The position it captures is the index into the same in-memory
            // list that it removes from.
            LinearLayout removeLayout = (LinearLayout) convertView.findViewById(R.id.removeButton);
            removeLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppMVCUtils.removeGroupContactFromMemory(position);
                    refresh();
                }
            });

            String participant = participantsList.get(position).getName();
            String label       = participantsList.get(position).getLabel();
            VLog.d(TAG, "Getting name: " + participant + " position " + position + " phoneNumberLabel: " + label);
            holder.name.setText(participant);

            //get phone number
            String text = participantsList.get(position).getPrimaryPhoneNumber();
            if(text == null || text.equals("")){
                //case of an existing group
                text = participantsList.get(position).getPhoneNumber();
            }

            VLog.d(TAG, "Getting phoneNumber: " + text + "phoneNumberLabel: " + label);
            // A non-empty label becomes a prefix. For example, "Work" and "5550111" give "Work:
            // 5550111". Manual entries have no label and show the number alone.
            if(label!=null && !label.equals("")){
                text = label + ": "+ text;
            }

            holder.email.setText(text);

            return convertView;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // The count comes from the same list that getView indexes, so the two stay consistent
            // after each refresh.
            return participantsList.size();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return participantsList.get(position);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Filterable#getFilter()
         */
        @Override
        public Filter getFilter() {
            return null;
        }

        /**
         * Caches the two TextViews of a row so that recycled rows skip findViewById for them.
         */
        static class ParticipantViewHolder {
            TextView name;
            TextView email;

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        VLog.d(TAG, "onCreateDialog");

        // Only the picker id builds a dialog here; any other id gets null.
        switch (id) {
            case MULTIPLE_PHONE_NUMBERS_PICKER_DIALOG:
                // A screen built again (e.g. rotated) has no picked contact: its picker is not restored.
                if (participant == null) {
                    return null;
                }
                return createPhoneNumberPickerDialog();
        }
        return null;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This only logs and does not refill the dialog. A fresh list of numbers therefore depends
        // on removeDialog being called before showDialog.
        super.onPrepareDialog(id, dialog);
        VLog.d(TAG, "On prepare dialog");
    }

    /**
     * Copies the contact's numbers into the CharSequence array that setMultiChoiceItems needs. It
     * also points phoneNumberLabels at the matching labels and starts a new all-false selections
     * array, so nothing is ticked. For example, numbers ["5550100", "5550111"] give two options
     * and selections [false, false].
     */
    private Dialog createPhoneNumberPickerDialog() {
        List<String> phoneNumbers = participant.getPhoneNumbers();
        phoneNumbersArrayOptions = new CharSequence[phoneNumbers.size()];
        phoneNumberLabels = participant.getPhoneNumbersLabels();

        int size = phoneNumbers.size();
        for (int i = 0; i < phoneNumbers.size(); i++) {
            phoneNumbersArrayOptions[i] = phoneNumbers.get(i);
        }
        selections = new boolean[phoneNumbersArrayOptions.length];
        return new AlertDialog.Builder(this)
                .setTitle("Phone numbers")
                .setMultiChoiceItems(phoneNumbersArrayOptions, selections, new DialogSelectionClickHandler())
                .setPositiveButton("OK", new DialogButtonClickHandler())
                .create();

    }

    /**
     * This uses the shared create-group layout, with the header and button text changed to say
     * Rename.
     */
    @SuppressLint("NewApi")
    public void createDialogRenameGroup(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.create_group_dialog_layout, null);

        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setView(view);
        dialog.show();
        TextView headerText = (TextView) view.findViewById(R.id.create_group_dialog_text);
        EditText groupNameEditText = (EditText) view.findViewById(R.id.group_name_text);
        Button cancelButton = (Button) view.findViewById(R.id.create_group_dialog_cancel_button);
        Button clickButton = (Button) view.findViewById(R.id.create_group_dialog_button);

        headerText.setText(getString(R.string.GroupWindowRenameGroup));
        clickButton.setText(getString(R.string.Rename));
        // The field starts with the current name so the user edits it rather than retyping it.
        groupNameEditText.setText(group.getName());
        clickButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    String newName = groupNameEditText.getText().toString();
                    VLog.d(TAG, "Renaming group to: " + newName);
                    // The rename is done by index. finish() only marks this screen to close, so
                    // the relaunch below still runs. It reuses this screen's intent, with the same
                    // position and editmode, so the new screen shows the new title.
                    groupsMVC.renameGroup(groupPosition, newName);
                    finish();

                    startActivityForResult(getIntent(), EDIT_GROUP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    /**
     * This uses the same layout as rename. It is prefilled as "<name> (<Copy text>)", for example
     * "Team (Copy)".
     */
    @SuppressLint("NewApi")
    public void createDialogCopyGroup(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.create_group_dialog_layout, null);

        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setView(view);
        dialog.show();
        TextView headerText = (TextView) view.findViewById(R.id.create_group_dialog_text);
        EditText groupNameEditText = (EditText) view.findViewById(R.id.group_name_text);
        Button cancelButton = (Button) view.findViewById(R.id.create_group_dialog_cancel_button);
        Button clickButton = (Button) view.findViewById(R.id.create_group_dialog_button);

        headerText.setText(getString(R.string.GroupWindowCopyGroup));
        clickButton.setText(getString(R.string.Copy));
        groupNameEditText.setText(group.getName() + " (" + getString(R.string.Copy) + ")");
        clickButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    String newName = groupNameEditText.getText().toString();
                    VLog.d(TAG, "Copy group to: " + newName);
                    // The return value is used as the list index of the new group.
                    int newGroupPosition = groupsMVC.copyGroup(groupPosition, newName);
                    VLog.d(TAG, "Group copied to position: " + newGroupPosition);

                    finish();

                    // Reusing the intent keeps its other extras. The new bundle replaces position
                    // with the copy's index and sets editmode true, so the relaunched screen opens
                    // the copy with its name as the title.
                    Intent intent = getIntent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("editmode", true);
                    bundle.putInt("position", newGroupPosition);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, EDIT_GROUP);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    @SuppressLint("NewApi")
    public void createDialogDeleteGroup(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.create_group_dialog_layout, null);

        AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setView(view);
        dialog.show();
        TextView headerText = (TextView) view.findViewById(R.id.create_group_dialog_text);
        EditText groupNameEditText = (EditText) view.findViewById(R.id.group_name_text);
        Button cancelButton = (Button) view.findViewById(R.id.create_group_dialog_cancel_button);
        Button clickButton = (Button) view.findViewById(R.id.create_group_dialog_button);

        headerText.setText(getString(R.string.GroupWindowDeleteGroup));
        clickButton.setText(getString(R.string.Delete));
        // Deleting needs no name, so the input field is hidden and only the header and buttons
        // remain.
        groupNameEditText.setVisibility(View.GONE);

        clickButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    VLog.d(TAG, "Deleting group at position: " + groupPosition);
                    // The delete is saved here: onStop skips the save once groupPosition is past
                    // the end of the shortened list, as it is after deleting the last group.
                    groupsMVC.deleteGroup(groupPosition);
                    groupsMVC.saveGroups();
                    adapter.refresh();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();

            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            // The menu entry opens the same add dialog as the footer button.
            case R.id.action_add_contact:
                createAddContactDialog(this);
                return true;

            // This is the up arrow that onCreate enables. Finishing the screen still goes through
            // onStop, which saves the groups.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }




}
