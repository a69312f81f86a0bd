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
