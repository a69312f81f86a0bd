// CallsMVC: the meetings model (favourites, calendar meetings). It is built on the init thread before
// any Activity exists, so the constructor and loadHistory make no view calls.
function CallsMVC(view, settings) {
    this.view = view;
    this.settings = settings;
    this.favs = [];
}

// Storage key of the favourites: a JSON array of {id, name, dialNumber, meetingCode, favType}.
CallsMVC.FAVOURITES_KEY = 'Calls.favourites';

CallsMVC.prototype = {

    loadHistory: function () {
        var text = Services.storage().getString(CallsMVC.FAVOURITES_KEY);
        try {
            this.favs = text ? JSON.parse(text) : [];
        } catch (e) {
            Services.log('stored favourites unreadable: ' + e);
            this.favs = [];
        }
    },

    getFavs: function () {
        return this.favs;
    }
};
