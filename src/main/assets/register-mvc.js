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

RegisterMVC.prototype = {

    isAudioRegistered: function () {
        return Services.storage().getBoolean('User.isAudRegistered');
    },

    isVideoRegistered: function () {
        return Services.storage().getBoolean('User.isVidRegistered');
    },

    // First screen: the meetings tab for a registered user, else the front page. The audio removal
    // date check runs when the meetings tab resumes.
    startApp: function () {
        if (this.isAudioRegistered() || this.isVideoRegistered()) {
            this.view.showMain(false, false);
        } else {
            this.view.showFrontpage();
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

    getMicrosoftAccountId: function () {
        var id = Services.storage().getString('VGE.MSAccId');
        return id ? id : null;
    }
};
