// ConferenceMVC: the in-call model. register-mvc.js is not loaded in this env: account data comes
// from com.lanvenix.mvc.Storage (Services.storage()). The view arrives later through setView.
function ConferenceMVC(settings) {
    this.settings = settings;
    this.view = null;
    this.callInProgress = false;
}

ConferenceMVC.prototype = {

    // Asked from every screen, also before any call: false until an audio call starts.
    isCallInProgress: function () {
        return this.callInProgress;
    }
};

// ---- Audio calls ----
// The user's line is a session of the audio bridge (settings.confManagementURIAudio); call control and the
// participant list go through settings.callControlURIAudio + session. The audio account (owner number, leader
// PIN, conference code, dial-in) and the user's phone number come from storage, where the register model keeps them.

ConferenceMVC.stored = function (key) {
    return String(Services.storage().getString(key) || '');
};

// The phone the bridge calls back: the profile's phone number, else the audio account's owner number.
ConferenceMVC.ownPhone = function () {
    return ConferenceMVC.stored('User.audPhoneNumber') || ConferenceMVC.stored('VGE.audOwnerNumber');
};

// The string resource name shown for a refused or failed bridge request.
ConferenceMVC.audioError = function (status, json) {
    var errors = { unknown_conference: 'AudioErrorUnknownConference', not_leader: 'AudioErrorNotLeader',
        invalid_login: 'AudioErrorLeaderLogin', invalid_number: 'AudioErrorInvalidNumber', disconnected: 'AudioErrorDisconnected' };
    return status == 0 ? 'NetworkErrorDialogMessage' : (json && errors[json.error]) || 'AudioErrorRequestFailed';
};

// Digits of a phone number, for comparing numbers written differently (the last 9 digits).
ConferenceMVC.numberKey = function (number) {
    var d = String(number || '').replace(/\D/g, '');
    return d.length > 9 ? d.substring(d.length - 9) : d;
};

ConferenceMVC.prototype.getNote = function () {
    return this.note || '';
};

ConferenceMVC.prototype.setNote = function (text) {
    this.note = text == null ? '' : String(text);
};

// Read as a property by Java (JSObject calls a function-valued property).
ConferenceMVC.prototype.hasNotes = function () {
    return this.getNote().length > 0;
};

// The note given with the meeting (calendar entry) is the default: not counted as edited.
ConferenceMVC.prototype.setDefaultNotesEdited = function () {
    this.defaultNote = this.getNote();
    this.notesEdited = false;
};

ConferenceMVC.prototype.setNotesEdited = function () {
    this.notesEdited = this.getNote() != (this.defaultNote || '');
};

ConferenceMVC.prototype.hasNotesEdited = function () {
    return this.notesEdited === true;
};

// Read as properties: the question asked when the screen was opened neither to dial nor for a callback.
ConferenceMVC.prototype.isCallBackEnabled = function () {
    return Services.storage().getBoolean('VGE.audCallBackEnabled') == true;
};

ConferenceMVC.prototype.getJoinMessage = function () {
    var ctx = Services.context, R = Packages.com.vellenia.vge.R.string;
    return this.isCallBackEnabled()
        ? String(ctx.getString(R.JoinUntitledCallMessage, ctx.getString(R.DialIntoMeeting), ctx.getString(R.RequestCallbackButtonText)))
        : String(ctx.getString(R.JoinUntitledCallNoCallbackMessage, ctx.getString(R.DialIntoMeeting)));
};

ConferenceMVC.prototype.isUsersConferenceCode = function (code) {
    var own = ConferenceMVC.stored('VGE.audConferenceCode').replace(/\D/g, '');
    return own.length > 0 && own == String(code == null ? '' : code).replace(/\D/g, '');
};

// The phone call to the bridge: the number, pauses, then the conference code and #.
ConferenceMVC.prototype.dialConference = function (number, code) {
    var Intent = Packages.android.content.Intent;
    var uri = Packages.android.net.Uri.fromParts('tel', String(number).replace(/[^\d+]/g, '') + ',,,' + code + '#', null);
    this.number = String(number);
    this.callInProgress = true;
    try {
        Services.activity.startActivity(new Intent(Intent.ACTION_CALL, uri));
    } catch (e) {
        Services.log('no call permission, the dialler opens: ' + e);
        Services.activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }
};

// The bridge calls the user's phone into the conference; sent once the session is open.
ConferenceMVC.prototype.requestCallback = function () {
    this.callInProgress = true;
    this.callbackRequested = true;
    if (this.session) this.sendCallback();
};

ConferenceMVC.prototype.sendCallback = function () {
    var phone = ConferenceMVC.ownPhone();
    this.callbackRequested = false;
    if (!phone) {
        if (this.view) this.view.showError('AudioErrorNoPhoneNumber');
        return;
    }
    this.control('callback', { phoneNumber: phone });
};

// Unused by the screens (the Java wrapper has no caller): kept as a logged no-op.
ConferenceMVC.prototype.requestOTA = function () {
    Services.log('requestOTA: nothing to request');
};

// startSession(dial-in number, conference code, meeting name, leader): the number is kept for invites.
ConferenceMVC.prototype.startSession = function (number, code, name, leader) {
    this.number = number == null ? this.number : String(number);
    if (leader == true) this.startLeaderSession(code, this.isUsersConferenceCode(code));
    else this.startParticipantSession(code, name, false);
};

// The leader logs in to the bridge with the stored audio account first (this env has its own cookies).
ConferenceMVC.prototype.startLeaderSession = function (code, isPersonalConf) {
    var self = this;
    this.beginSession(code, true);
    Services.Network.request('POST', this.settings.authURIAudio, { body: { ownerNumber: ConferenceMVC.stored('VGE.audOwnerNumber'),
        pin: ConferenceMVC.stored('VGE.audPin') } }, function (status, text, json) {
        if (status == 200) self.openSession('leader-session', code);
        else self.sessionFailed(status, json);
    });
};

// name is the meeting's (the call screen's title); the user's line carries the user's own name.
ConferenceMVC.prototype.startParticipantSession = function (code, name, isPresetConf) {
    this.beginSession(code, false);
    this.openSession('participant-session', code);
};

ConferenceMVC.prototype.beginSession = function (code, leader) {
    this.code = String(code);
    this.leader = leader;
    this.session = null;
    this.known = {};
    this.participants = new java.util.ArrayList();
    this.callInProgress = true;
    if (this.view) this.view.startingSession();
};

ConferenceMVC.prototype.openSession = function (kind, code) {
    var self = this, name = ConferenceMVC.stored('User.audName') || ConferenceMVC.stored('VGE.vidUserName');
    Services.Network.request('POST', this.settings.confManagementURIAudio + kind, { body: { code: String(code), name: name,
        phoneNumber: ConferenceMVC.ownPhone() } }, function (status, text, json) {
        if (status != 201 || !json) return self.sessionFailed(status, json);
        self.session = json.session;
        if (self.view) self.view.sessionActive();
        self.startClockForVideo();
        if (self.callbackRequested) self.sendCallback();
        (self.groupDials || []).forEach(function (c) { self.dialOut(c.name, c.phoneNumber); });
        self.groupDials = null;
        self.refresh();
    });
};

ConferenceMVC.prototype.sessionFailed = function (status, json) {
    this.endSession();
    this.callInProgress = false;
    if (this.view) {
        this.view.showError(ConferenceMVC.audioError(status, json));
        this.view.startSessionError();
    }
};

// Polls the participant list while the call screen is open.
ConferenceMVC.prototype.startSessionRefresh = function () {
    var self = this;
    if (this.refreshTimer != null) clearInterval(this.refreshTimer);
    this.refreshTimer = setInterval(function () { self.refresh(); }, 2000);
};

ConferenceMVC.prototype.refresh = function () {
    var self = this, session = this.session;
    if (!session) return;
    Services.Network.request('GET', this.settings.callControlURIAudio + session + '/participants', null, function (status, text, json) {
        if (session != self.session) return;
        if (status == 200 && json) {
            self.showParticipants(json);
        } else if (status == 410 || status == 404) {
            // Dropped by the leader or the meeting ended: the call screen closes.
            self.endCall();
            if (self.view) {
                self.view.showError(ConferenceMVC.audioError(status, json));
                self.view.close();
            }
        }
    });
};

ConferenceMVC.prototype.showParticipants = function (state) {
    var list = new java.util.ArrayList(), known = this.known || {}, muted = 0, others = 0;
    state.participants.forEach(function (p) {
        var b = new Packages.com.vellenia.vge.bean.ParticipantBean();
        b.setId(String(p.id));
        b.setName(String(p.name || ''));
        b.setPhoneNumber(String(p.phoneNumber || ''));
        b.setType(String(p.type));
        b.setMuted(p.muted === true);
        b.setTalking(p.talking === true);
        b.setPri(p.private === true);
        b.setWaitingCall(p.waiting === true);
        b.setParticipantAsNew(!known[p.id]);
        known[p.id] = true;
        if (p.type != '0') {
            others++;
            if (p.muted) muted++;
        }
        list.add(b);
    });
    this.known = known;
    this.participants = list;
    this.locked = state.locked === true;
    this.refreshView();
    if (this.view) this.view.updateMuteAllButtonStatus(others > 0 && muted == others);
};

// Pushes the last state to the view again.
ConferenceMVC.prototype.refreshView = function () {
    if (!this.view || !this.participants) return;
    this.view.updateLockButtonStatus(this.locked === true);
    this.view.refreshVideoParticipant(this.participants);
};

// A call-control request of the session; the list is refreshed after it, a refusal is shown.
ConferenceMVC.prototype.control = function (action, body, done) {
    var self = this;
    if (!this.session) {
        if (this.view) this.view.showToastForFunctionNotAvailable();
        return;
    }
    Services.Network.request('POST', this.settings.callControlURIAudio + this.session + '/' + action, { body: body }, function (status, text, json) {
        if (status >= 200 && status < 300) {
            if (done) done(json);
            self.refresh();
        } else if (self.view) {
            self.view.showError(ConferenceMVC.audioError(status, json));
        }
    });
};

// A uuid mutes that participant; without one, everybody but the leader.
ConferenceMVC.prototype.mute = function (toggle, uuid) {
    var body = { muted: toggle == true };
    if (uuid != null) body.participantId = String(uuid);
    this.control('mute', body);
};

ConferenceMVC.prototype.privateCall = function (uuid, toggle) {
    this.control('private', { participantId: String(uuid), 'private': toggle == true });
};

ConferenceMVC.prototype.disconnect = function (uuid) {
    this.control('disconnect', { participantId: String(uuid) });
};

ConferenceMVC.prototype.lockCall = function (toggle) {
    this.control('lock', { locked: toggle == true });
};

ConferenceMVC.prototype.recordCall = function (toggle) {
    this.control('record', { recording: toggle == true });
};

ConferenceMVC.prototype.dialOut = function (name, number, done) {
    this.control('dial', { name: String(name || ''), number: String(number || '') }, done);
};

// Dials a number into the conference; pin, when given, is sent as digits once the line answers.
ConferenceMVC.prototype.dialParticipant = function (number, pin) {
    this.control('dial', { name: '', number: String(number || ''), digits: String(pin || '') });
};

// From ManualContactCall: the number is dialled in (and saved as a contact when asked), then the form closes.
ConferenceMVC.prototype.dialManualParticipant = function (name, number, save) {
    var form = Services.activity;
    if (save == true) Packages.com.lanvenix.mvc.Utils.saveContactInPhoneBook(Services.context, String(name), String(number));
    this.dialOut(name, number, function () {
        if (form instanceof Packages.com.vellenia.vge.ManualContactCall) ConferenceMVC.onMainLooper(function () { form.finish(); });
    });
};

// Opens the phone number picker; the call screen dials the picked number (request CALLOUT_PICK_CONTACT_PHONE).
ConferenceMVC.prototype.dialAddressBookParticipant = function () {
    var Intent = Packages.android.content.Intent;
    var pick = new Intent(Intent.ACTION_PICK).setType(Packages.android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    Services.activity.startActivityForResult(pick, Packages.com.vellenia.vge.AppMVCUtils.CALLOUT_PICK_CONTACT_PHONE);
};

// A group call: the leader's own conference, the leader called back, then every contact of the group dialled in.
ConferenceMVC.prototype.startDialGroup = function (json) {
    this.groupDials = JSON.parse(String(json)).contacts || [];
    this.requestCallback();
    this.startLeaderSession(ConferenceMVC.stored('VGE.audConferenceCode'), true);
};

// Hangs up the user's line (a leader's hang-up ends the meeting) and stops the session.
ConferenceMVC.prototype.endCall = function () {
    if (this.session) Services.Network.request('DELETE', this.settings.callControlURIAudio + this.session, null, null);
    this.endSession();
    this.callInProgress = false;
};

ConferenceMVC.prototype.endSession = function () {
    if (this.refreshTimer != null) clearInterval(this.refreshTimer);
    this.refreshTimer = null;
    this.session = null;
    this.groupDials = null;
    this.callbackRequested = false;
    this.stopClockForVideo();
};

ConferenceMVC.prototype.getAudioInviteBody = function () {
    var ctx = Services.context, R = Packages.com.vellenia.vge.R.string;
    var name = ConferenceMVC.stored('User.audName') || ConferenceMVC.stored('VGE.vidUserName');
    return (name ? name + ' ' : '') + ctx.getString(R.AudioMeetingInviteText) + '\n\n' +
        ctx.getString(R.AudioInviteDialInText, this.number || ConferenceMVC.stored('VGE.audDialInNumber')) + '\n' +
        ctx.getString(R.AccountConferenceCode, this.code || '');
};

// Mails an invitation to the running audio meeting; url dials straight in.
ConferenceMVC.prototype.sendInvite = function (url) {
    var ctx = Services.context, R = Packages.com.vellenia.vge.R.string;
    this.sendVideoMail(String(ctx.getString(R.AudioInviteSubject)), this.getAudioInviteBody() + '\n' + ctx.getString(R.AudioInviteLinkText, url));
};

// Phone contacts by number and by name, read once per call screen off the UI thread.
ConferenceMVC.prototype.startContactsLookupLoop = function () {
    var self = this;
    new java.lang.Thread(new java.lang.Runnable({ run: function () {
        var Phone = Packages.android.provider.ContactsContract.CommonDataKinds.Phone, byNumber = {}, byName = {}, c = null;
        try {
            c = Services.context.getContentResolver().query(Phone.CONTENT_URI, [Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER], null, null, null);
            while (c != null && c.moveToNext()) {
                byNumber[ConferenceMVC.numberKey(c.getString(2))] = String(c.getString(0));
                if (c.getString(1) != null) byName[String(c.getString(1)).toLowerCase()] = String(c.getString(0));
            }
        } catch (e) {
            Services.log('contacts not read: ' + e);
        } finally {
            if (c != null) c.close();
        }
        self.contactsByNumber = byNumber;
        self.contactsByName = byName;
    } })).start();
};

ConferenceMVC.prototype.getContactIdForNumber = function (number) {
    var key = ConferenceMVC.numberKey(number);
    return (key && this.contactsByNumber && this.contactsByNumber[key]) || null;
};

ConferenceMVC.prototype.getContactIdForName = function (name) {
    return (name && this.contactsByName && this.contactsByName[String(name).toLowerCase()]) || null;
};

// ---- Video calls ----

// The video account, kept by the register model (not loaded in this env).
ConferenceMVC.videoAccount = function () {
    return Packages.com.vellenia.vge.AppMVC.getInstance().getRegisterView().getRegisterMVC().getVGEAccountData();
};

// Runs f on the main looper, where PexkitManager drives Conference (loopj answers on the caller's looper).
ConferenceMVC.onMainLooper = function (f) {
    new Packages.android.os.Handler(Packages.android.os.Looper.getMainLooper()).post(new java.lang.Runnable({ run: f }));
};

// A new call screen: its notes start empty.
ConferenceMVC.prototype.setView = function (view) {
    this.view = view;
    this.note = '';
    this.defaultNote = '';
    this.notesEdited = false;
};

// Pre-authorises the stored video account (settings.preAuthURIVideo) and tells PexkitManager the outcome.
ConferenceMVC.prototype.authVideoUser = function () {
    var account = ConferenceMVC.videoAccount();
    var auth = Services.Network.basicAuth(account.getVideoEmailStr() || '', account.getVideoPassword() || '');
    Services.Network.request('POST', this.settings.preAuthURIVideo, { headers: { Authorization: auth } }, function (status, text, json) {
        ConferenceMVC.onMainLooper(function () {
            var pm = Packages.com.lanvenix.mvc.PexkitManager.getManager(), error = json ? json.error : null;
            if (status == 200) {
                pm.authorizationSuccessful();
            } else if (error == 'invalid_login') {
                pm.authorizationFailedForInvalidLogin();
            } else if (error == 'password_expired') {
                pm.authorizationFailedForExpiredPassword(json.message || '');
            } else if (error == 'account_locked') {
                pm.authorizationFailedForLockedAccount(json.message || '');
            } else {
                pm.authorizationFailed();
            }
        });
    });
};

// The call clock: the time since the token was granted, each second into the view (m:ss, or h:mm:ss).
ConferenceMVC.prototype.startClockForVideo = function () {
    var self = this, start = new Date().getTime();
    var two = function (n) { return (n < 10 ? '0' : '') + n; };
    this.stopClockForVideo();
    this.videoClock = setInterval(function () {
        var s = Math.floor((new Date().getTime() - start) / 1000);
        if (self.view) self.view.updateCallTime((s >= 3600 ? Math.floor(s / 3600) + ':' + two(Math.floor(s / 60) % 60) : Math.floor(s / 60)) + ':' + two(s % 60));
    }, 1000);
};

ConferenceMVC.prototype.stopClockForVideo = function () {
    if (this.videoClock != null) clearInterval(this.videoClock);
    this.videoClock = null;
};

// Mails an invitation to the meeting at link: the address, the browser link and the PIN when there is one.
ConferenceMVC.prototype.sendVideoInvite = function (link, password) {
    var ctx = Services.context, R = Packages.com.vellenia.vge.R.string;
    var browser = 'https://' + this.settings.scheduleMeetingBaseUrlVideo + '/?act=join&na=My+Meeting&di=' + encodeURIComponent(link);
    var text = ConferenceMVC.videoAccount().getVideoUserName() + ' ' + ctx.getString(R.VideoMeetingInviteText) + '.\n\n' +
        ctx.getString(R.VideoInviteAddressText, link) + '\n' + ctx.getString(R.VideoInviteBrowserText, browser) +
        (password ? '\n' + ctx.getString(R.VideoInvitePinText, password) : '');
    this.sendVideoMail('Join: ' + link, text);
};

// Mails the meeting notes after the call.
ConferenceMVC.prototype.sendVideoNotes = function () {
    this.sendVideoMail(Services.context.getString(Packages.com.vellenia.vge.R.string.SideMenuNotesText), this.getNote());
};

ConferenceMVC.prototype.sendVideoMail = function (subject, text) {
    var Intent = Packages.android.content.Intent;
    var mail = new Intent(Intent.ACTION_SEND).setType('message/rfc822')
        .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    Services.activity.startActivityForResult(Intent.createChooser(mail, subject), Packages.com.vellenia.vge.AppMVCUtils.REQUEST_CODE_EMAIL);
};

// Asks the video account API (/fred/v1/dial) to dial a phone participant into the meeting room at address.
ConferenceMVC.prototype.addNewFREDParticipant = function (name, number, address, pin) {
    var self = this, account = ConferenceMVC.videoAccount();
    var body = { email: account.getVideoEmailStr() || '', password: account.getVideoPassword() || '',
        name: name, number: number, address: address, pin: pin };
    Services.Network.request('POST', this.settings.dialInNumbersURIVideo, { body: body }, function (status, text, json) {
        if (!(json && json.status == 'success') && self.view) self.view.showError('PexKitMessageErrorUnknown');
    });
};
