/*
 * Builds a screen for inviting people to a project by email and choosing which of the project's
 * work items the invitees are assigned to. Addresses that are typed or picked from suggestions go
 * into inviteEmails. A loader turns that list into profiles shown as chips in gridEmails, and the
 * invited adapter's observer removes a chip and its address together. A second loader fills the
 * assignment grid with the project's works, where the "assign all" row, the "no assignment" row
 * and per-row clicks keep optionSel and the adapter's selection in step. On send, any address text
 * left in the box is added, everything goes to InviteAssignIntentService, and the screen closes.
 */
package com.selmetor.management.library.participant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import com.selmetor.framework.cloud.profile.Profile;
import com.selmetor.framework.cloud.project.Work;
import com.selmetor.management.library.ApplicationSettings;
import com.selmetor.management.library.SelmetorApplication;
import com.selmetor.management.library.InviteAssignIntentService;
import com.selmetor.management.library.R;
import com.selmetor.management.library.authentication.Synchronization;
import com.selmetor.management.library.content.BaseCursorUtil;
import com.selmetor.management.library.content.DataCollectionObserver;
import com.selmetor.management.library.profile.ProfileArrayAdapter;
import com.selmetor.management.library.profile.ProfileLoaderHandler;
import com.selmetor.management.library.work.WorkArrayDataLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ParticipantInviteActivity extends FragmentActivity {
    /**
     * Public so callers can use it as the intent extra name; onCreate reads the same literal from
     * the intent and this key from saved state.
     */
    public static final String KEY_PROJECT_TITLE = "projectTitle";

    private static final String KEY_EMAIL_ID_LIST = "emailIdList";
    private static final String KEY_OPTION_ASSIGN = "assignOption";
    /**
     * Public because the launching intent and the saved-state bundle both use this name for the
     * preselected work IDs.
     */
    public static final String KEY_SEL_IDS = "selectedIds";
    public static final String KEY_MSG_TXT = "msgTxt";

    /**
     * Loader IDs; they must stay distinct within this activity's LoaderManager, or one loader's
     * callbacks would receive another's data.
     */
    private static final int PROFILES_LOADER = 8591;
    private static final int INVITES_LOADER = 9834;

    private static final int ASSIGN_LOADER = 90123;

    /**
     * Maps person ID to its chip view in gridEmails, so updateGridItems adds each chip only once
     * and removedItem can find the view to take out.
     */
    private HashMap<String, View> viewMap = new HashMap<String, View>();
    /**
     * Maps work ID to its row view in gridAssignments; rows already present are rebound in place
     * instead of added again.
     */
    private HashMap<String, View> assignViewMap = new HashMap<String, View>();

    /**
     * Addresses chosen so far; it feeds the invite loader, is saved across recreation, and gets
     * any leftover box text appended on send.
     */
    private ArrayList<String> inviteEmails = new ArrayList<String>();

    /**
     * 1 means "assign all", 2 means "no assignment"; only toggleAssignOption changes it.
     */
    private int optionSel = 1;

    private ProfileLoaderHandler profileLoaderHandler;
    private ProfileArrayAdapter profileArrayAdapter;
    private InviteProfileLoaderHandler inviteProfileLoaderHandler;

    private WorkListLoaderHandler workListLoaderHandler;

    private InvitedProfileArrayAdapter invitedAdapter;

    private AttachedListAdapter assignmentListAdapter;

    private ArrayList<WorkSelectable> list;

    private String projectId = "";

    /**
     * Work IDs to preselect; the first finished work load applies them and then empties the array
     * so later reloads keep the user's own choices.
     */
    private String[] selectedIds;

    private AutoCompleteTextView autoCompleteText;

    private GridLayout gridEmails;
    private GridLayout gridAssignments;


    private String msgTxt;

    private View assignAllRow, assignNoneRow, sendButton;

    private View assignAllIcon, assignNoneIcon;

    private TextView titleView;

    private View discardIcon;

    private TextView assignmentCountView;
    private EditText msgTxtView;

    private String projectTitle;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        projectId = intent.getStringExtra("participant_projectId");
        projectTitle = intent.getStringExtra("projectTitle");
        msgTxt = intent.getStringExtra("msgTxt");
        selectedIds = intent.getStringArrayExtra("selectedIds");
        // Guards against a missing extra so the later selectedIds.length check in onLoadFinished
        // has an array to read.
        selectedIds = selectedIds == null ? new String[0] : selectedIds;
        // Saved state takes priority over the intent: restored addresses are appended, and the
        // message, project and title fall back to the intent values only when their keys are
        // absent.
        if (savedInstanceState != null) {
            ArrayList<String> list = savedInstanceState.getStringArrayList(KEY_EMAIL_ID_LIST);
            if (list != null) {
                inviteEmails.addAll(list);
            }
            optionSel = savedInstanceState.getInt(KEY_OPTION_ASSIGN);
            msgTxt = savedInstanceState.getString(KEY_MSG_TXT, msgTxt);
            projectId = savedInstanceState.getString("participant_projectId", projectId);
            selectedIds = savedInstanceState.getStringArray(KEY_SEL_IDS);
            projectTitle = savedInstanceState.getString(KEY_PROJECT_TITLE, projectTitle);
        }
        setContentView(R.layout.participants_invitation);
        autoCompleteText = (AutoCompleteTextView) this.findViewById(R.id.participants_invite_to_textedit);

        gridEmails = (GridLayout) this.findViewById(R.id.participants_invite_email_id_grid);
        gridAssignments = (GridLayout) this.findViewById(R.id.participants_invite_assign_sel_list);

        titleView = (TextView) this.findViewById(R.id.participants_invite_projectname);

        // Views are looked up only after setContentView, since findViewById needs the inflated
        // layout.
        titleView.setText(projectTitle);

        assignmentCountView = (TextView) this.findViewById(R.id.participants_invite_assign_sel_text);

        sendButton = this.findViewById(R.id.participants_invite_send_button);

        sendButton.setOnClickListener(sendButtonListener());

        profileArrayAdapter = new ProfileArrayAdapter(this, R.layout.profile_row);
        profileLoaderHandler = new ProfileLoaderHandler(profileArrayAdapter);
        autoCompleteText.setAdapter(profileArrayAdapter);
        autoCompleteText.setOnItemClickListener(getProfileClickListener());

        autoCompleteText.setOnEditorActionListener(getInviteEditorActionListener());

        // Gives the invited adapter a callback, so removing a chip also drops the address from
        // inviteEmails and from gridEmails.
        DataCollectionObserver<Profile> observer = getInviteListObserver();

        invitedAdapter = new InvitedProfileArrayAdapter(this, observer, R.layout.invitation_profile);
        inviteProfileLoaderHandler = new InviteProfileLoaderHandler(invitedAdapter, this);

        assignmentListAdapter = new AttachedListAdapter(this);
        workListLoaderHandler = new WorkListLoaderHandler();



        msgTxtView = (EditText) this.findViewById(R.id.participants_invite_msg_edit_text);

        msgTxtView.setText(msgTxt);

        discardIcon = findViewById(R.id.participants_invite_discard_icon);

        assignAllRow = findViewById(R.id.participants_invite_assign_all_row);

        assignAllIcon = findViewById(R.id.participants_invite_assign_all_icon);

        assignNoneRow = findViewById(R.id.participants_invite_no_assign_row);

        assignNoneIcon = findViewById(R.id.participants_invite_no_assign_icon);

        // Applies the restored option to the icons and row alpha; the loaders start later in
        // onResume.
        this.toggleAssignOption(optionSel);

        setupAssignmentOptions();

    }

    private View.OnClickListener getDiscardRequestListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {

                finish();
            }
        };
    }


    private View.OnClickListener sendButtonListener() {
        return new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Nothing is sent when validation fails; validateInvite has already put the error
                // on the text box.
                boolean validated = validateInvite();

                if (validated) {
                    //now put the invite engine in action

                    Editable text = autoCompleteText.getText();
                    if (text != null && text.toString() != null && text.toString().length() > 0) {
                        String [] emailArray = text.toString().split("[,\\s]");
                        for (String email : emailArray) {
                            if (!TextUtils.isEmpty(email)) {
                                inviteEmails.add(email);
                            }
                        }
                    }


                    String message = getMessageText();
                    String[] assignmentIds = assignmentListAdapter.getSelectedIDs();

                    // Hands the project ID, message, all addresses and the selected work IDs to
                    // the service, then closes the screen.
                    InviteAssignIntentService.inviteAssignIntentService(ParticipantInviteActivity.this, projectId, message, inviteEmails, assignmentIds);
                    finish();
                }
            }
        };
    }

    /**
     * Passes if at least one chip exists and the box is empty, or if every piece of the box text
     * matches the email pattern. On the first bad piece, or with neither chip nor text, it sets an
     * error on the box and returns false.
     */
    protected boolean validateInvite() {
        boolean valid = false;

        //check the autocomplete text if anything else is present
        Editable text = autoCompleteText.getText();


        if (!TextUtils.isEmpty(text) || inviteEmails.size() != 0) {
            if (TextUtils.isEmpty(text)) {
                valid = true;
            } else {
                String names = text.toString();
                String [] emailArray = names.split("[,\\s]");
                if (emailArray.length != 0) {
                    for (String s : emailArray) {
                        if (TextUtils.isEmpty(s)) {
                            continue;
                        }
                        boolean matches = s.matches("[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}");
                        if (!matches) {
                            autoCompleteText.setError("To add a participant, type in a valid email address.");
                            return valid;
                        }
                    }
                }

                valid = true;
            }

        } else {
            autoCompleteText.setError("You need to add participants.");
        }

        return valid;
    }


    /**
     * Each row sets its option, changes the adapter's whole selection, and redraws the grid so the
     * count label and rows match the new state.
     */
    public void setupAssignmentOptions() {
        assignAllRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleAssignOption(1);
                assignmentListAdapter.selectAll();
                updateAssignmentGridItems();
                toggleAssignOption(1);
            }
        });


        assignNoneRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleAssignOption(2);
                assignmentListAdapter.unSelectAll();
                updateAssignmentGridItems();
                toggleAssignOption(2);
            }
        });

    }

    public TextView.OnEditorActionListener getInviteEditorActionListener() {

        return new TextView.OnEditorActionListener() {
            // Consumes only IME_ACTION_NEXT with non-empty text. A valid address becomes a chip
            // and the box is cleared; an invalid one stays and gets an error. Any other action
            // returns false so the default editor handling runs.
            @Override public boolean onEditorAction( TextView textView, int i, KeyEvent keyEvent) {
                boolean enterConsumed = true;
                String emailId = textView.getText().toString();

                if (!TextUtils.isEmpty(emailId) && i == EditorInfo.IME_ACTION_NEXT) {
                    boolean matches = emailId.matches("[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}");
                    if (!matches) {
                        autoCompleteText.setError("To add a participant, type in a valid email address.");
                    } else {
                        addEmailId(emailId);
                    }
                } else {
                    enterConsumed = false;
                }
                return enterConsumed;
            }
        };
    }

    public DataCollectionObserver<Profile> getInviteListObserver () {

        DataCollectionObserver<Profile> observer = new DataCollectionObserver<Profile>() {
            @Override public void removedItem(Profile removedItem) {
                // Matching relies on the removed profile's person ID being the same string as the
                // stored address. The break stops iterating right after the list changes, so the
                // for-each loop does not keep walking a modified list.
                String personId = removedItem.getPersonId();
                for (String email : inviteEmails) {
                    if (personId.equals(email)) {
                        inviteEmails.remove(email);
                        break;
                    }
                }
                View removedView = viewMap.remove(personId);
                gridEmails.removeView(removedView);
                updateGridItems();
            }
        }
         ;
        return observer;
    }

    public AdapterView.OnItemClickListener getProfileClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked view is a profile_row from ProfileArrayAdapter; addProfile uses its
                // title text as the address.
                addProfile(view);
            }
        };
    }

    public void startInviteLoaders() {

        LoaderManager supportLoaderManager = this.getSupportLoaderManager();

        Loader<Object> loader = supportLoaderManager.getLoader(INVITES_LOADER);
        Bundle b = new Bundle();
        // The loader gets the current address list under "key_emails" and rebuilds the chip
        // profiles from it.
        b.putStringArrayList("key_emails", inviteEmails);
        // initLoader on first use and restartLoader afterwards, so a changed list is reloaded
        // instead of the earlier result being reused; forceLoad starts the load right away.
        if (loader == null) {
            supportLoaderManager.initLoader(INVITES_LOADER, b, inviteProfileLoaderHandler).forceLoad();
        } else {
            supportLoaderManager.restartLoader(INVITES_LOADER, b, inviteProfileLoaderHandler).forceLoad();
        }


    }




    private class WorkListLoaderHandler implements LoaderManager.LoaderCallbacks<Work[]> {
        @Override public Loader<Work[]> onCreateLoader(int loaderId, Bundle bundle) {
            WorkArrayDataLoader loader = new WorkArrayDataLoader(ParticipantInviteActivity.this);
            // Restricts works to this project and leaves out those whose status marks them as
            // deleted or pending deletion.
            String where = BaseCursorUtil.getWhereEqualToString("work_projectId", projectId);
            where += "AND work_status NOT IN ('just_delete', 'delete', 'marked_for_deletion')";
            loader.setWhere(where);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Work[]> objectLoader, Work[] works) {
            // Wraps each Work in a WorkSelectable so the adapter can track a selected flag per
            // row.
            list = new ArrayList<WorkSelectable>(works.length);
            for (Work work : works) {
                WorkSelectable wsl = new WorkSelectable();
                wsl.setWork(work);
                list.add(wsl);
            }

            assignmentListAdapter.addAll(list);
            // Explicit preselection wins. The "select everything" default below applies only when
            // option 1 is active and nothing ended up selected.
            if (selectedIds.length > 0) {
                assignmentListAdapter.setSelectedItems(selectedIds);
                selectedIds = new String[0];
            }

            // 1 = assign all option
            if (optionSel == 1 && assignmentListAdapter.getSelectedCount() == 0) {
                assignmentListAdapter.selectAll();
            }

            updateAssignmentGridItems();

            // The option icons are derived from what the adapter reports after selection, so a
            // partial selection can differ from the saved optionSel.
            toggleAssignOption(assignmentListAdapter.getSelectionState());
        }

        @Override
        public void onLoaderReset(Loader<Work[]> objectLoader) {

        }
    }

    /**
     * Passes no arguments because onCreateLoader builds the query from projectId; the same
     * init-or-restart choice as startInviteLoaders applies.
     */
    public void startAssignmentLoaders() {
        LoaderManager supportLoaderManager = this.getSupportLoaderManager();

        Loader<Object> loader = supportLoaderManager.getLoader(ASSIGN_LOADER);

        if (loader == null) {
            supportLoaderManager.initLoader(ASSIGN_LOADER, null, workListLoaderHandler).forceLoad();
        } else {
            supportLoaderManager.restartLoader(ASSIGN_LOADER, null, workListLoaderHandler).forceLoad();
        }

    }

    @Override public void onResume() {
        super.onResume();

        // Runs before the loaders so that the sign-in panel or the content is shown on every
        // resume.
        handleSignin();

        discardIcon.setOnClickListener(getDiscardRequestListener());

        autoCompleteText.addTextChangedListener(getTextWatcherMethod());

        // Both loaders run on every resume, so data changed elsewhere while the screen was paused
        // is picked up.
        startInviteLoaders();

        startAssignmentLoaders();
    }

    private void handleSignin() {
        boolean anyRegisteredUsers = ApplicationSettings.areThereAnyRegisteredUsers(this);

        View signIn = findViewById(R.id.participant_invite_NoContentSignIn_ref);
        View content = findViewById(R.id.participant_invite_observable_scrollview_ref);

        // Content is shown only when a registered user exists; otherwise the sign-in panel is
        // shown with its own header and description.
        if (anyRegisteredUsers) {
            signIn.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.GONE);
            signIn.setVisibility(View.VISIBLE);
            TextView descriptionView = (TextView) signIn.findViewById(R.id.newTemplateActionRegDescription);
            TextView headerView = (TextView) signIn.findViewById(R.id.newTemplateActionRegHeader);

            descriptionView.setText("Invite other");
            headerView.setText("P E O P L E");
        }


        // The sign-in button is wired in both cases; it logs an analytics event and starts a sync
        // whose callback messages go to OnError.
        findViewById(R.id.newTemplateActionSigninButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SelmetorApplication.sendEvent(ParticipantInviteActivity.this, "Participant", "ParticipantSignIn", "Participant SignIn");
                Synchronization.handleSyncRequest(ParticipantInviteActivity.this, new Handler(new OnError()), 0, true);
            }
        });


    }

    /**
     * Logs each message it receives and returns false, which lets the Handler's own handleMessage
     * run as well.
     */
    private final class OnError implements Handler.Callback {
        @Override public boolean handleMessage(Message message)
        {
            Log.v("EditAssignments", message.toString());
            return false;
        }
    }
    public TextWatcher getTextWatcherMethod(  ) {
        return new TextWatcher() {
            @Override public void onTextChanged( CharSequence s, int i, int i2, int i3) {}

            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            // Only the first piece of the trimmed text filters suggestions; for example "ann bob"
            // queries with "ann". Restarting the loader on every change makes the results follow
            // the latest text. Empty text, such as after addEmailId clears the box, starts no
            // query.
            @Override public void afterTextChanged( Editable s) {
                String names = s.toString();
                names = names.trim();
                if (!TextUtils.isEmpty(names)) {
                    LoaderManager supportLoaderManager = getSupportLoaderManager();

                    String[] emailArray = names.split("[,\\s]");

                    Bundle bundle = new Bundle();
                    bundle.putString("filterString",  emailArray[0]);
                    supportLoaderManager.restartLoader(PROFILES_LOADER, bundle, profileLoaderHandler);
                }
            }
        };
    }

    /**
     * Refreshes the "N selected" label and rebinds every row through the adapter using its cached
     * view. A row is added only the first time its work ID is seen: selected rows go to index 0
     * and unselected rows go to the end. Later selection changes restyle rows in place without
     * moving them.
     */
    public void updateAssignmentGridItems(){

        int count = assignmentListAdapter.getCount();

        assignmentCountView.setText(assignmentListAdapter.getSelectedCount() + " selected");

        for (int i = 0; i < count; i++) {
            WorkSelectable obj = (WorkSelectable) assignmentListAdapter.getItem(i);

            String id = obj.getWork().getWorkId();
            View view = assignViewMap.get(id);
            view = assignmentListAdapter.getView(i, view, gridAssignments);
            boolean containsKey = assignViewMap.containsKey(id);
            if (!containsKey) {
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (obj.isSelected()) {
                    gridAssignments.addView(view, 0, layoutParams);
                } else {
                    gridAssignments.addView(view, layoutParams);
                }
                gridAssignments.forceLayout();

                assignViewMap.put(id, view);
                final WorkSelectable wsl = obj;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick( View view) {
                        // A row click toggles that item in the adapter, then redraws and
                        // recomputes the option, so picking single items can switch the all/none
                        // icons.
                        assignmentListAdapter.handleClick(wsl);
                        updateAssignmentGridItems();
                        toggleAssignOption( assignmentListAdapter.getSelectionState());
                    }
                });
            }
        }
    }

    /**
     * Each new chip is inserted at index 0, so chips added in one pass appear in reverse order;
     * for example new items A then B end up as B, A. Existing chips are only rebound.
     */
    public void updateGridItems() {

        int count = invitedAdapter.getCount();

        for (int i = 0; i < count; i++) {
            Profile obj = (Profile) invitedAdapter.getItem(i);

            String id = obj.getPersonId();
            View view = viewMap.get(id);
             view = invitedAdapter.getView(i, view, gridEmails);
            boolean containsKey = viewMap.containsKey(id);
            if (!containsKey) {
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.setMargins(0, 0, 8, 8);
                view.setPadding(0, 0, 0, 0);
                gridEmails.addView(view, 0, layoutParams);
                gridEmails.forceLayout();
                viewMap.put(id, view);
            }
        }
    }

    public void addProfile(View view) {
        TextView tView = (TextView) view.findViewById(R.id.profile_row_title);
        CharSequence charSequence = tView.getText();
        String emailId = charSequence.toString();

        addEmailId(emailId);

    }

    public void addEmailId(String emailId) {

        // The whole list is reloaded through startInviteLoaders rather than adding a single chip
        // directly.
        inviteEmails.add(emailId);
        startInviteLoaders();
        // Clearing the box also makes the text watcher see empty text and skip the suggestion
        // query.
        autoCompleteText.setText("");
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(KEY_EMAIL_ID_LIST, inviteEmails);
        outState.putInt(KEY_OPTION_ASSIGN, optionSel);
        outState.putString(KEY_MSG_TXT, getMessageText());
        outState.putString("participant_projectId", projectId);
        outState.putString(KEY_PROJECT_TITLE, projectTitle);
        // The selection is stored under the same key as the intent extra; onCreate reads it back
        // into selectedIds, and the next work load applies it again.
        String[] selectedIDs = assignmentListAdapter.getSelectedIDs();
        outState.putStringArray(KEY_SEL_IDS, selectedIDs);
    }

    private String getMessageText() {
        return msgTxtView.getText().toString();
    }

    /**
     * Option 1 shows the all-icon and makes the all-row fully opaque, and option 2 does the same
     * for the none-row. Any other value hides both icons and dims both rows to 0.3 alpha.
     */
    public void toggleAssignOption(int selectionType) {
        optionSel = selectionType;
        assignAllIcon.setVisibility(selectionType == 1 ? View.VISIBLE : View.INVISIBLE);
        assignAllRow.setAlpha(selectionType == 1 ? 1.0f : 0.3f);
        assignNoneIcon.setVisibility(selectionType == 2 ? View.VISIBLE : View.INVISIBLE);
        assignNoneRow.setAlpha(selectionType == 2 ? 1.0f : 0.3f);
    }
}
