// CallsMVC: the meetings model (favourites, calendar meetings). It is built on the init thread before
// any Activity exists, so the constructor and loadHistory make no view calls.
function CallsMVC(view, settings) {
    this.view = view;
    this.settings = settings;
    this.favs = [];
    this.dayOffset = 0;
    this.days = CallsMVC.emptyDays();
    this.inviteText = null;
}

// Storage key of the favourites: a JSON array of {id, name, dialNumber, meetingCode, favType}.
CallsMVC.FAVOURITES_KEY = 'Calls.favourites';
// Days the calendar scan covers: today and the six after it (Java keeps seven day slots).
CallsMVC.DAYS = 7;

CallsMVC.emptyDays = function () {
    var days = [];
    for (var i = 0; i < CallsMVC.DAYS; i++) days.push({ timed: [], allDay: [] });
    return days;
};

// Runs f on the main (UI) thread.
CallsMVC.onUi = function (f) {
    new Packages.android.os.Handler(Packages.android.os.Looper.getMainLooper()).post(new java.lang.Runnable({ run: f }));
};

// yyyyMMdd'T'HHmmss (local, a trailing Z ignored, as DateUtil reads it) -> Date, or null.
CallsMVC.parseDate = function (s) {
    var m = /^(\d{4})(\d\d)(\d\d)T(\d\d)(\d\d)(\d\d)/.exec(String(s));
    return m ? new Date(+m[1], m[2] - 1, +m[3], +m[4], +m[5], +m[6]) : null;
};

CallsMVC.isMidnight = function (d) {
    return d.getHours() == 0 && d.getMinutes() == 0 && d.getSeconds() == 0;
};

CallsMVC.digits = function (s) {
    return String(s).replace(/\D/g, '');
};

CallsMVC.prototype = {

    // ---- Favourites ----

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
    },

    storeFavs: function () {
        Services.storage().setString(CallsMVC.FAVOURITES_KEY, JSON.stringify(this.favs));
    },

    favIndex: function (favId) {
        for (var i = 0; i < this.favs.length; i++) {
            if (String(this.favs[i].id) == String(favId)) return i;
        }
        return -1;
    },

    // favId null = a new favourite. An empty number is refused, as the add screen refuses it. A new
    // favourite without a name is not kept: untitled joins (MeetingsView) pass "" and add none.
    saveFav: function (favId, name, number, meetingCode, favType) {
        name = name == null ? '' : String(name).trim();
        number = number == null ? '' : String(number).trim();
        if (!number) {
            this.view.showError('joinMeetingInvalidPhone');
            return;
        }
        var fav = { name: name, dialNumber: number, meetingCode: meetingCode == null ? '' : String(meetingCode),
            favType: favType == 'video' ? 'video' : 'audio' };
        var i = favId == null ? -1 : this.favIndex(favId);
        if (i >= 0) {
            fav.id = this.favs[i].id;
            this.favs[i] = fav;
        } else if (!name) {
            return;
        } else {
            var next = 1;
            for (var j = 0; j < this.favs.length; j++) next = Math.max(next, Number(this.favs[j].id) + 1);
            fav.id = String(next);
            this.favs.push(fav);
        }
        this.storeFavs();
        this.view.favouriteSaved();
    },

    deleteFav: function (favId) {
        var i = this.favIndex(favId);
        if (i >= 0) {
            this.favs.splice(i, 1);
            this.storeFavs();
        }
        this.view.favouriteDeleted();
    },

    // Records when a favourite was last dialled.
    favDialed: function (favId) {
        var i = this.favIndex(favId);
        if (i >= 0) {
            this.favs[i].lastDialled = Services.Utils.toLocalDate(new Date());
            this.storeFavs();
        }
    },

    // ---- Meetings of the chosen day ----

    setDayOffset: function (dayNum) {
        this.dayOffset = Math.max(0, Math.min(CallsMVC.DAYS - 1, Number(dayNum)));
    },

    getCalConfs: function () {
        return this.days[this.dayOffset].timed;
    },

    getAllDayEvents: function () {
        return this.days[this.dayOffset].allDay;
    },

    // ---- Calendar scan ----

    // ids: the chosen calendars, comma-separated; "" or null = every device calendar, "na" = none.
    // With a Microsoft sign-in the Microsoft calendars are read (FetchAsyncCalendarEntries reads
    // their ids itself). Skipped while the meetings screen does not exist yet.
    scanDeviceCalendarForMeetings: function (ids) {
        var self = this, activity = this.view.meetingActivity;
        if (activity == null) return;
        this.view.startMeetingScan();
        var today = new Date();
        today = new Date(today.getFullYear(), today.getMonth(), today.getDate());
        var ms = Packages.com.vellenia.vge.AppMVC.getInstance().getMicrosoftCalendarMVC();
        if (ms != null && ms.isUserLoggedInToMSAcc()) {
            new Packages.com.lanvenix.mvc.FetchAsyncCalendarEntries(activity, Services.Utils.toLocalDate(today), CallsMVC.DAYS,
                new Packages.com.lanvenix.mvc.FetchAsyncCalendarEntries.FetchAsyncCalendarEntriesCallback({
                    fetchingComplete: function (perDay) {
                        var days = CallsMVC.emptyDays();
                        for (var i = 0; i < CallsMVC.DAYS; i++) {
                            if (perDay[i] != null) self.fillDay(days[i], perDay[i], today, i);
                        }
                        self.showDays(days);
                    }
                }));
            return;
        }
        new java.lang.Thread(new java.lang.Runnable({ run: function () {
            try {
                var utils = new Packages.com.lanvenix.mvc.CalendarScanUtils(activity);
                var chosen = ids == null ? '' : String(ids);
                if (!chosen) {
                    var all = [], cals = utils.getCalendars();
                    for (var i = 0; cals != null && i < cals.length; i++) {
                        if (cals[i] != null) all.push(cals[i].getCalendarId());
                    }
                    chosen = all.join(',');
                }
                var end = new Date(today.getFullYear(), today.getMonth(), today.getDate() + CallsMVC.DAYS);
                self.eventsFound(utils.getAllCalendarEvents(String(today.getTime()), String(end.getTime()), chosen).getEventsJsObject());
            } catch (e) {
                Services.log('calendar scan failed: ' + e);
                self.showDays(CallsMVC.emptyDays());
            }
        } })).start();
    },

    // Scans the stored device-calendar choice.
    startAutoCalendarScan: function (attemptNum) {
        Services.log('auto calendar scan, attempt ' + attemptNum);
        this.scanDeviceCalendarForMeetings(Packages.com.vellenia.vge.AppMVC.getInstance().getRegisterView()
            .getRegisterMVC().getSelectedCalendarIdsStr());
    },

    // Scanned events (§4c shape) of the next seven days -> the day buckets.
    eventsFound: function (eventList) {
        var days = CallsMVC.emptyDays(), now = new Date();
        var today = new Date(now.getFullYear(), now.getMonth(), now.getDate());
        for (var i = 0; i < CallsMVC.DAYS; i++) this.fillDay(days[i], eventList, today, i);
        this.showDays(days);
    },

    showDays: function (days) {
        var view = this.view;
        this.days = days;
        CallsMVC.onUi(function () { view.refreshMeetingsList(); });
    },

    // Adds the events that fall on day n (from today) to the day's timed or all-day list, by start.
    fillDay: function (day, events, today, n) {
        var from = new Date(today.getFullYear(), today.getMonth(), today.getDate() + n);
        var to = new Date(today.getFullYear(), today.getMonth(), today.getDate() + n + 1);
        for (var i = 0; i < events.length; i++) {
            var conf = this.toConference(events[i]);
            if (conf == null) continue;
            var s = conf.start, e = conf.end;
            if (s < to && (e > from || (s >= from && e <= s))) (conf.isAllDayEvent ? day.allDay : day.timed).push(conf);
        }
        var byStart = function (a, b) { return a.start - b.start; };
        day.timed.sort(byStart);
        day.allDay.sort(byStart);
    },

    // A calendar event -> a conference (§4b), classified by the links, addresses and numbers in it.
    toConference: function (ev) {
        var s = CallsMVC.parseDate(ev.start), e = CallsMVC.parseDate(ev.end);
        if (s == null || e == null) return null;
        var allDay = ev.allday == true;
        // Device calendars keep all-day events from midnight to midnight, in local time or in UTC.
        if (!allDay && e > s && CallsMVC.isMidnight(s) && CallsMVC.isMidnight(e)) allDay = true;
        if (!allDay && e > s && s.getTime() % 86400000 == 0 && e.getTime() % 86400000 == 0) {
            allDay = true;
            s = new Date(s.getUTCFullYear(), s.getUTCMonth(), s.getUTCDate());
            e = new Date(e.getUTCFullYear(), e.getUTCMonth(), e.getUTCDate());
        }
        var str = function (v) { return v == null ? '' : String(v); };
        var attendeeStr = str(ev.attendee), attendees = [];
        attendeeStr.split(',').forEach(function (a) {
            a = a.trim();
            if (a) attendees.push({ email: a, label: a });
        });
        var conf = {
            id: str(ev.id), title: str(ev.summary), description: str(ev.note), location: str(ev.location),
            startDate: Services.Utils.toLocalDate(s), endDate: Services.Utils.toLocalDate(e), start: s, end: e,
            repeats: '', reminder: '', url: '', meetingCode: '', dialInNumber: '',
            callbackEnabled: false, isUsersMeetingCode: false, isAllDayEvent: allDay,
            attendees: attendees, attendeeStr: attendeeStr
        };
        if (!allDay) this.classify(conf, [conf.title, conf.location, conf.description].join('\n'));
        return conf;
    },

    classify: function (conf, text) {
        var link = /https?:\/\/\S*webex\.com\/\S*/i.exec(text);
        if (link) {
            conf.isWebex = true;
            conf.url = link[0];
            return;
        }
        link = /https?:\/\/\S*(lync|skype)\.com\/\S*/i.exec(text);
        if (link) {
            conf.isLync = true;
            conf.url = link[0];
            return;
        }
        var calls = this.view.getCallsMVC(), words = text.split(/[\s<>()"',;]+/);
        for (var i = 0; i < words.length; i++) {
            var address = words[i].replace(/^sip:/i, '').replace(/[.:]+$/, '');
            if (address.indexOf('@') < 0) continue;
            if (calls.matchVCURL(address)) conf.isCiscoVideo = true;
            else if (Packages.com.lanvenix.mvc.CallsMVC.matchSelbenexURL(address)) conf.isPexkitVideo = true;
            else continue;
            conf.url = address;
            return;
        }
        var number = this.findAccessNumber(text);
        var code = /\b(?:code|pin|passcode|meeting id)\s*[:#=]?\s*(\d[\d \-]{2,}\d)/i.exec(text);
        if (number && code) {
            var storage = Services.storage();
            conf.isInterCall = true;
            conf.dialInNumber = number;
            conf.meetingCode = CallsMVC.digits(code[1]);
            conf.isUsersMeetingCode = conf.meetingCode == CallsMVC.digits(storage.getString('VGE.audConferenceCode'));
            conf.callbackEnabled = /[?&]cb=true\b/.test(text);
        }
    },

    // The first access number of the calendar-scan list (CSV country,number,description, kept by
    // the register model) that a number in the text starts with, in international or national form.
    findAccessNumber: function (text) {
        var found = [], m, re = /\+?\d[\d \-().\/]{5,}\d/g;
        while ((m = re.exec(text)) != null) {
            var d = CallsMVC.digits(m[0]);
            found.push(m[0].charAt(0) == '+' ? d : d.replace(/^00/, ''));
        }
        var lines = String(Services.storage().getString(RegisterMVC.CALENDAR_SCAN_NUMBERS_KEY)).split(/\r?\n/);
        for (var i = 1; i < lines.length; i++) {
            var cols = lines[i].split(','), intl = CallsMVC.digits(cols[1] || '');
            var code = I18N_DIALING_CODES[String(cols[0]).trim().toUpperCase()];
            if (!intl) continue;
            var national = code && intl.indexOf(code) == 0 ? '0' + intl.substring(code.length) : null;
            for (var j = 0; j < found.length; j++) {
                if (found[j].indexOf(intl) == 0 || national && found[j].indexOf(national) == 0) return cols[1].trim();
            }
        }
        return null;
    },

    // ---- Dialing prefix ----

    // The user's country (stored from the audio account's location, else the device locale) ->
    // its calling code, digits only.
    getDefaultPrefix: function () {
        var country = String(Services.storage().getString('User.audLocationCountryCode')).trim().toUpperCase();
        if (!country) country = String(java.util.Locale.getDefault().getCountry()).toUpperCase();
        return I18N_DIALING_CODES[country] || '';
    },

    // True when the number starts with + or 00 and a known calling code.
    numberIncludesPrefix: function (number) {
        var s = String(number).replace(/[\s\-().\/]/g, ''), rest;
        if (s.charAt(0) == '+') rest = s.substring(1);
        else if (s.indexOf('00') == 0) rest = s.substring(2);
        else return false;
        for (var country in I18N_DIALING_CODES) {
            if (rest.length > I18N_DIALING_CODES[country].length && rest.indexOf(I18N_DIALING_CODES[country]) == 0) return true;
        }
        return false;
    },

    // ---- Scheduling and invites (conference-management API) ----

    getScheduleMeetingBaseUrlVideo: function () {
        return this.settings.scheduleMeetingBaseUrlVideo;
    },

    inviteUrl: function (id) {
        return this.settings.confManagementURIAudio + 'invite' + (id == null ? '' : '/' + encodeURIComponent(id));
    },

    // values (§4d): with an id the invite is updated, else created; the server keeps the invite
    // for its attendees. The text is kept for copyInviteToClipboard.
    sendInvite: function (values) {
        var self = this, view = this.view, storage = Services.storage();
        var body = JSON.parse(JSON.stringify(values));
        body.conferenceCode = String(storage.getString('VGE.audConferenceCode'));
        body.ownerNumber = String(storage.getString('VGE.audOwnerNumber'));
        view.sendingInvite();
        Services.Network.request(body.id == null ? 'POST' : 'PUT', this.inviteUrl(body.id), { body: body },
            function (status, text, json) {
                if ((status == 200 || status == 201) && json != null) {
                    self.inviteText = [json.title, (json.location || ''), 'Dial in: ' + json.dialNumber,
                        'Conference code: ' + json.conferenceCode, json.description || ''].join('\n').trim();
                    CallsMVC.onUi(function () { view.inviteSent(); });
                } else {
                    Services.log('invite not saved, status ' + status + ' ' + text);
                    CallsMVC.onUi(function () { view.showError('appError'); });
                }
            });
    },

    copyInviteToClipboard: function () {
        if (this.inviteText == null) return;
        var clipboard = Services.context.getSystemService(Packages.android.content.Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(Packages.android.content.ClipData.newPlainText('invite', this.inviteText));
    },

    // values: {id} of the invite.
    deleteInvite: function (values) {
        var view = this.view;
        Services.Network.request('DELETE', this.inviteUrl(String(values.id)), null, function (status, text) {
            if (status == 200 || status == 204) {
                CallsMVC.onUi(function () { view.inviteDeleted(); });
            } else {
                Services.log('invite not deleted, status ' + status + ' ' + text);
                CallsMVC.onUi(function () { view.showError('appError'); });
            }
        });
    }
};
