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

// ---- Video calls ----

// The video account, kept by the register model (not loaded in this env).
ConferenceMVC.videoAccount = function () {
    return Packages.com.vellenia.vge.AppMVC.getInstance().getRegisterView().getRegisterMVC().getVGEAccountData();
};

// Runs f on the main looper, where PexkitManager drives Conference (loopj answers on the caller's looper).
ConferenceMVC.onMainLooper = function (f) {
    new Packages.android.os.Handler(Packages.android.os.Looper.getMainLooper()).post(new java.lang.Runnable({ run: f }));
};

ConferenceMVC.prototype.setView = function (view) {
    this.view = view;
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
    var browser = 'https://' + this.settings.scheduleMeetingBaseUrlVideo + '/act=join&na=My+Meeting&di=' + encodeURIComponent(link);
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
