// RegisterMVC: the register model. Its state lives in com.lanvenix.mvc.Storage (Services.storage()),
// because the constructor runs several times and in two environments (in the calls env without a view):
// it only keeps its arguments.
function RegisterMVC(view, settings) {
    this.view = view;
    this.settings = settings;
}

// Storage keys of the downloaded data files: the calendar-scan access numbers (CSV text, read by the
// calendar scan in the calls env) and the Cisco dial-in numbers (JSON text, read by getCiscoDialIn).
RegisterMVC.CALENDAR_SCAN_NUMBERS_KEY = 'VGE.calendarScanAccessNumbers';
RegisterMVC.CISCO_DIALIN_NUMBERS_KEY = 'VGE.ciscoDialInNumbers';

// Audio account keys (migrated names, VGEActivity), and the text ones by the VGEAccountBean property they fill.
RegisterMVC.AUDIO_TEXT = {ownerNumber: 'VGE.audOwnerNumber', pin: 'VGE.audPin', name: 'User.audName', email: 'User.audEmail',
    dialInNumber: 'VGE.audDialInNumber', conferenceCode: 'VGE.audConferenceCode'};
RegisterMVC.AUDIO_KEYS = ['VGE.audOwnerNumber', 'VGE.audPin', 'User.audName', 'User.audEmail', 'VGE.audDialInNumber',
    'VGE.audConferenceCode', 'VGE.audCallBackEnabled', 'VGE.audRecorderEnabled', 'VGE.audDialInNumbers', 'VGE.audDINList',
    'User.isAudRegistered', 'User.hasAudVGEAccount', 'User.audPassCodeEnabled', 'User.audPassCode',
    'User.audLocationCountryCode', 'User.audPhoneNumber', 'User.audAutoJoinCallsEnabled'];
// The video account: each VGEAccountBean property under 'VGE.' + its name (the server's user JSON uses the
// same names), vidDisplayNameSetting as "true"/"false", vidDinList as JSON; User.isVidRegistered besides.
RegisterMVC.VIDEO_TEXT = ['vidUserName', 'vidVrmEmail', 'vidVrmPassword', 'vidVmrUrl', 'vidHostPin', 'vidLayoutSetting',
    'vidDialInNumber', 'vidConferenceCode', 'vidLocale'];

// Runs fn on the UI thread, where screens are opened.
RegisterMVC.ui = function (fn) {
    new Packages.android.os.Handler(Packages.android.os.Looper.getMainLooper()).post(new java.lang.Runnable({run: fn}));
};

// Runs fn on a thread of its own, after the current call has returned.
RegisterMVC.later = function (fn) {
    setTimeout(fn, '0');
};

// The stored JSON array under key, or [].
RegisterMVC.list = function (key) {
    var text = Services.storage().getString(key);
    try {
        return text ? JSON.parse(text) : [];
    } catch (e) {
        return [];
    }
};

// Calls the MeetingsActivity callback on the UI thread, when that screen exists (MeetingsView.meetingActivity).
RegisterMVC.meetings = function (callback) {
    RegisterMVC.ui(function () {
        var activity = Packages.com.vellenia.vge.AppMVC.getInstance().getMeetingsView().meetingActivity;
        if (activity != null) callback(activity);
    });
};

RegisterMVC.prototype = {

    isAudioRegistered: function () {
        return Services.storage().getBoolean('User.isAudRegistered');
    },

    isVideoRegistered: function () {
        return Services.storage().getBoolean('User.isVidRegistered');
    },

    hasVGEAccount: function () {
        return Services.storage().getBoolean('User.hasAudVGEAccount');
    },

    // First screen: the meetings tab for a registered user (after the pass code, when one is set), else
    // the front page. The audio removal date check runs when the meetings tab resumes.
    startApp: function () {
        var s = Services.storage();
        if (!this.isAudioRegistered() && !this.isVideoRegistered()) {
            this.view.showFrontpage();
        } else if (s.getBoolean('User.audPassCodeEnabled') && s.getString('User.audPassCode')) {
            var passCodeView = Packages.com.vellenia.vge.AppMVC.getInstance().getPassCodeView(Services.env);
            passCodeView.setCurrentActivity(Services.activity);
            passCodeView.setPassCodeMVC(new PassCodeMVC(this));
            passCodeView.showPassCodePrompt('PassCodeEnterMessage');
        } else {
            this.view.showMain(false, false);
        }
    },

    doCalendarScanAccessNumberListCheck: function () {
        this.keepDataFile(this.settings.calendarScanAccessNumberListURIAudio, RegisterMVC.CALENDAR_SCAN_NUMBERS_KEY);
    },

    doCiscoDialInListCheck: function () {
        this.keepDataFile(VIDEO_CISCO_DIALIN_NUMBERS_URL, RegisterMVC.CISCO_DIALIN_NUMBERS_KEY);
    },

    // Downloads a data file into storage; on failure the last good copy stays.
    keepDataFile: function (url, key) {
        Services.Network.request('GET', url, null, function (status, text) {
            if (status == 200 && text) {
                Services.storage().setString(key, text);
            } else {
                Services.log('data file ' + url + ' not updated, status ' + status);
            }
        });
    },

    // The Cisco dial-in entry for the video account's locale, else the first one; null without a list.
    getCiscoDialIn: function () {
        var list = RegisterMVC.list(RegisterMVC.CISCO_DIALIN_NUMBERS_KEY);
        var locale = Services.storage().getString('VGE.vidLocale');
        return list.filter(function (d) { return d.locale == locale; })[0] || list[0] || null;
    },

    // The account data VGEAccountBean reads (spec §6), from storage; cheap and never throwing.
    getVGEAccountData: function () {
        var s = Services.storage(), d = {isVideo: this.isVideoRegistered(), isAudio: this.isAudioRegistered()};
        for (var k in RegisterMVC.AUDIO_TEXT) d[k] = s.getString(RegisterMVC.AUDIO_TEXT[k]);
        d.callBackEnabled = s.getBoolean('VGE.audCallBackEnabled');
        d.recorderEnabled = s.getBoolean('VGE.audRecorderEnabled');
        d.dialInNumbers = RegisterMVC.list('VGE.audDialInNumbers');
        d.dinList = RegisterMVC.list('VGE.audDINList');
        RegisterMVC.VIDEO_TEXT.forEach(function (f) { d[f] = s.getString('VGE.' + f); });
        d.vidDisplayNameSetting = s.getBoolean('VGE.vidDisplayNameSetting');
        d.vidDinList = RegisterMVC.list('VGE.vidDinList');
        d.vidDialInNumbers = d.vidDinList.map(function (n) { return n.number; });
        return d;
    },

    getUserProfileData: function () {
        var s = Services.storage();
        return {name: s.getString('User.audName'), email: s.getString('User.audEmail'), phoneNumber: s.getString('User.audPhoneNumber')};
    },

    // "@" and the domain of the video meeting room, appended to a bare room name.
    getVmrDomain: function () {
        var url = Services.storage().getString('VGE.vidVmrUrl');
        return url.indexOf('@') < 0 ? '' : url.substring(url.indexOf('@'));
    },

    getDINList: function () {
        return RegisterMVC.list('VGE.audDINList');
    },

    // ---- Video account ----

    // A request to the video account API with HTTP Basic credentials: the stored ones unless given.
    videoRequest: function (method, body, callback, email, password) {
        var s = Services.storage();
        if (email == null) {
            email = s.getString('VGE.vidVrmEmail');
            password = s.getString('VGE.vidVrmPassword');
        }
        Services.Network.request(method, this.settings.registerURIVideo, {body: body, headers: {Authorization: Services.Network.basicAuth(email, password)}}, callback);
    },

    storeVideoUser: function (user, password) {
        var s = Services.storage();
        RegisterMVC.VIDEO_TEXT.forEach(function (f) { if (user[f] != null) s.setString('VGE.' + f, String(user[f])); });
        if (user.vidDisplayNameSetting != null) s.setBoolean('VGE.vidDisplayNameSetting', user.vidDisplayNameSetting === true);
        if (password != null) s.setString('VGE.vidVrmPassword', password);
    },

    // Video login, the arguments being (email, password) (spec §5.7).
    registerVGEVideo: function (email, password) {
        var self = this;
        if (!email || !password) {
            RegisterMVC.later(function () { self.view.showRequiredFieldError(email ? 'PasswordFieldName' : 'EmailFieldName'); });
            return;
        }
        this.videoRequest('GET', null, function (status, text, json) {
            if (status == 200) {
                self.completeVideoLogin(json, password);
            } else if (status == 403 && (json.error == 'password_initial' || json.error == 'password_expired')) {
                RegisterMVC.ui(function () {
                    if (json.error == 'password_initial') self.view.showResetPasswordLoginInitial(email, password, json.message);
                    else self.view.showResetPasswordLoginExpired(email, password, json.message);
                });
            } else {
                self.loginFailed(status, json);
            }
        }, email, password);
    },

    // Stores the account and its dial-in numbers, then shows the account details.
    completeVideoLogin: function (user, password) {
        var self = this;
        this.storeVideoUser(user, password);
        this.updateVideoAccessList(function () {
            Services.storage().setBoolean('User.isVidRegistered', true);
            RegisterMVC.ui(function () { self.view.showVGEAccountDetailsForVideo(); });
        });
    },

    loginFailed: function (status, json) {
        if (status == 0) this.view.showNetworkError();
        else if (json && json.message) this.view.showRegistrationErrorWithReceivedMessage(json.message);
        else this.view.showRegistrationError('RegistrationFailedMessage');
    },

    // From Java without done: then RegisterView.videoAccessNumberListUpdated reports it.
    updateVideoAccessList: function (done) {
        var view = this.view;
        Services.Network.request('GET', this.settings.dialInNumbersURIVideo, null, function (status, text, list) {
            if (status == 200 && Array.isArray(list)) Services.storage().setString('VGE.vidDinList', text);
            if (done) done();
            else view.videoAccessNumberListUpdated();
        });
    },

    requestNewPassword: function (email) {
        var view = this.view;
        Services.Network.request('POST', this.settings.registerURIVideo + '/password-reset', {body: {email: email}}, function (status) {
            if (status == 200) view.forgotPasswordSuccessful();
            else view.forgotPasswordFailed();
        });
    },

    changeVideoPassword: function (password) {
        var self = this;
        this.videoRequest('PUT', {password: password}, function (status, text, json) {
            if (status == 200) {
                Services.storage().setString('VGE.vidVrmPassword', password);
                self.view.resetPasswordSuccessful();
            } else {
                self.passwordChangeFailed(status, json);
            }
        });
    },

    // A password change that finishes a login (initial or expired password).
    changeVideoPasswordWithCredential: function (email, oldPassword, password) {
        var self = this;
        this.videoRequest('PUT', {password: password}, function (status, text, json) {
            if (status == 200) self.completeVideoLogin(json, password);
            else self.passwordChangeFailed(status, json);
        }, email, oldPassword);
    },

    passwordChangeFailed: function (status, json) {
        if (status == 403) this.view.resetPasswordFailedForPermission();
        else if (status == 400 && json && json.message) this.view.resetPasswordFailedWithMessage(json.message);
        else this.view.resetPasswordFailed();
    },

    // Changes account settings on the server and stores the answer, then calls the view's result method.
    changeVideoSetting: function (body, successful, failed, failedForPermission) {
        var self = this;
        this.videoRequest('PUT', body, function (status, text, json) {
            if (status == 200) self.storeVideoUser(json);
            self.view[status == 200 ? successful : status == 403 && failedForPermission ? failedForPermission : failed]();
        });
    },

    changeVGEVideoHostPin: function (pin) {
        this.changeVideoSetting({vidHostPin: pin}, 'videoPinChangeSuccessfully', 'videoPinChangeFailed');
    },

    changeVideoLayout: function (layout) {
        this.changeVideoSetting({vidLayoutSetting: layout}, 'videoLayoutChangeSuccessful', 'videoLayoutChangeFailed',
            'videoLayoutChangeFailedForPermission');
    },

    changeDisplayNameSetting: function (setting) {
        this.changeVideoSetting({vidDisplayNameSetting: setting}, 'videoDisplayNameSettingChangeSuccessful',
            'videoDisplayNameSettingChangeFailed', 'videoDisplayNameSettingChangeFailedForPermission');
    },

    // Re-authentication with the stored credentials; MeetingsActivity shows what follows.
    authenticateVideoLogin: function () {
        this.videoRequest('GET', null, function (status, text, json) {
            RegisterMVC.meetings(function (m) {
                if (status == 200) m.videoAuthenticationSuccessful();
                else if (status == 401) m.videoAuthenticationFailedForInvalidLogin();
                else if (status == 403) m.videoAuthenticationFailedForExpiredPassword(json.message);
                else if (status == 423) m.videoAuthenticationFailedForLockedAccount(json.message);
                else m.videoAuthenticationFailed();
            });
        });
    },

    // The password entered after the stored one was refused.
    updateVideoLoginWithPassword: function (password) {
        var self = this;
        this.videoRequest('GET', null, function (status, text, json) {
            if (status == 200) self.storeVideoUser(json, password);
            RegisterMVC.meetings(function (m) {
                if (status == 200) m.videoAccountReloginSuccessful();
                else if (status == 401) m.videoAccountReloginFailedForInvalidLogin();
                else m.videoAccountReloginFailed();
            });
        }, Services.storage().getString('VGE.vidVrmEmail'), password);
    },

    updateVideoUserInfo: function () {
        var self = this;
        this.videoRequest('GET', null, function (status, text, json) {
            if (status == 200) self.storeVideoUser(json);
            else Services.log('video user info not updated, status ' + status);
        });
    },

    validateAppVersion: function (version) {
        Services.Network.request('GET', this.settings.versionURI + encodeURIComponent(version), null, function (status, text, json) {
            if (status == 200 && json.supported === false) RegisterMVC.meetings(function (m) { m.versionValidationFailed(); });
        });
    },

    // Opens the video login, where a video account is added.
    createVideoAccount: function () {
        this.view.showRegisterVideoLoginScreen();
    },

    setVideoDialInNumber: function (number) {
        Services.storage().setString('VGE.vidDialInNumber', number);
    },

    // ---- Audio account and profile ----

    // Audio login, the arguments being (owner number, leader PIN) (spec §5.6).
    registerVGEAudio: function (ownerNumber, pin) {
        var self = this;
        if (!ownerNumber || !pin) {
            RegisterMVC.later(function () { self.view.showRequiredFieldError(ownerNumber ? 'LeaderPinFieldName' : 'OwnerNumberFieldName'); });
            return;
        }
        this.audioLogin(ownerNumber, pin, function (status, text, json) {
            if (status != 200) return self.loginFailed(status, json);
            Services.Network.request('GET', self.settings.registerURIAudio, null, function (status, text, account) {
                if (status != 200) return self.loginFailed(status, account);
                Services.Network.request('GET', self.settings.accessNumbersURIAudio, null, function (status, text, numbers) {
                    self.storeAudioAccount(account, status == 200 && Array.isArray(numbers) ? numbers : []);
                    RegisterMVC.ui(function () { self.view.showVGEAccountDetailsForAudio(); });
                });
            });
        });
    },

    // Opens an audio session (the server's cookie goes along with later requests).
    audioLogin: function (ownerNumber, pin, callback) {
        Services.Network.request('POST', this.settings.authURIAudio, {body: {ownerNumber: ownerNumber, pin: pin}}, callback);
    },

    storeAudioAccount: function (account, numbers) {
        var s = Services.storage();
        for (var k in RegisterMVC.AUDIO_TEXT) if (account[k] != null) s.setString(RegisterMVC.AUDIO_TEXT[k], String(account[k]));
        s.setBoolean('VGE.audCallBackEnabled', account.callBackEnabled === true);
        s.setBoolean('VGE.audRecorderEnabled', account.recorderEnabled === true);
        s.setString('VGE.audDINList', JSON.stringify(numbers));
        s.setString('VGE.audDialInNumbers', JSON.stringify(numbers.map(function (n) { return n.formatted; })));
        s.setBoolean('User.isAudRegistered', true);
        s.setBoolean('User.hasAudVGEAccount', true);
    },

    // Renews the audio session of a stored audio account when the meetings tab opens.
    registerHandshake: function () {
        var s = Services.storage();
        if (this.hasVGEAccount()) {
            this.audioLogin(s.getString('VGE.audOwnerNumber'), s.getString('VGE.audPin'), function (status) {
                Services.log('audio handshake: status ' + status);
            });
        }
    },

    // A profile without an account (name, email, phone; spec §5.8), then the meetings tab.
    createProfile: function (name, email, phone) {
        var s = Services.storage();
        s.setString('User.audName', name);
        s.setString('User.audEmail', email);
        s.setString('User.audPhoneNumber', phone);
        s.setBoolean('User.isAudRegistered', true);
        this.view.showMain(false, false);
    },

    createAccount: function (email, phone) {
        this.createProfile(Services.storage().getString('User.audName'), email, phone);
    },

    setUserEmail: function (email) {
        Services.storage().setString('User.audEmail', email);
    },

    setUserPhoneNumber: function (phone) {
        Services.storage().setString('User.audPhoneNumber', phone);
    },

    setDefaultDialInNumber: function (number) {
        Services.storage().setString('VGE.audDialInNumber', number);
    },

    isAutoJoinCallsEnabled: function () {
        return Services.storage().getBoolean('User.audAutoJoinCallsEnabled');
    },

    setAutoJoinCalls: function (enabled) {
        Services.storage().setBoolean('User.audAutoJoinCallsEnabled', enabled);
    },

    // Clears the audio and/or video account; with nobody registered any more, back to the front page
    // (straight on to the video login after a video reset).
    resetApp: function (audio, video) {
        var s = Services.storage();
        if (audio) RegisterMVC.AUDIO_KEYS.forEach(function (k) { s.removeProperty(k); });
        if (video) {
            RegisterMVC.VIDEO_TEXT.concat(['vidDisplayNameSetting', 'vidDinList']).forEach(function (f) { s.removeProperty('VGE.' + f); });
            s.removeProperty('User.isVidRegistered');
        }
        if (!this.isAudioRegistered() && !this.isVideoRegistered()) {
            this.view.resetJavaCreatedJSONFiles();
            this.view.resetToFrontpage(video);
        }
    },

    // ---- Calendars and the Microsoft account ----

    // "" = none chosen yet (all), "na" = none, else ids like "3,7".
    getSelectedCalendarId: function () {
        return Services.storage().getString('VGE.selectedCalendarIds');
    },

    setSelectedCalendarIds: function (ids) {
        Services.storage().setString('VGE.selectedCalendarIds', ids);
    },

    getMicrosoftAccountId: function () {
        var id = Services.storage().getString('VGE.MSAccId');
        return id ? id : null;
    },

    setMicrosoftAccountId: function (id) {
        Services.storage().setString('VGE.MSAccId', id);
    },

    removeMicrosoftAccountId: function () {
        Services.storage().removeProperty('VGE.MSAccId');
    },

    getSelectedMicrosoftCalendarId: function () {
        return Services.storage().getString('VGE.selectedMSCalendarIds');
    },

    setSelectedMicrosoftCalendarIds: function (ids) {
        Services.storage().setString('VGE.selectedMSCalendarIds', ids);
    },

    removeSelectedMicrosoftCalendarIds: function () {
        Services.storage().removeProperty('VGE.selectedMSCalendarIds');
    }
};

// The pass-code model given to PassCodeView: PassCodeActivity hands it the typed code (passCodeEntered).
// The right code (User.audPassCode) leads on to the meetings tab, a wrong one asks again.
function PassCodeMVC(registerMVC) {
    this.registerMVC = registerMVC;
}

PassCodeMVC.prototype.passCodeEntered = function (code) {
    var view = Packages.com.vellenia.vge.AppMVC.getInstance().getPassCodeView(Services.env);
    if (code == Services.storage().getString('User.audPassCode')) {
        this.registerMVC.view.showMain(false, false);
        view.hidePassCodePrompt();
    } else {
        view.showError('PassCodeWrongMessage');
        view.showPassCodePrompt('PassCodeEnterMessage');
    }
};
