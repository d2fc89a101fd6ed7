// Stand-in for PhoneGap 1.x's phonegap.js: PhoneGap.exec over the PhoneGapBridge that DroidGap adds.
var PhoneGap = {
    exec: function (success, fail, service, action, args) {
        var result = JSON.parse(PhoneGapBridge.exec(service, action, service + action, JSON.stringify(args)));
        if (result.status == 1) {
            success(result.message);
        } else {
            fail(result.message);
        }
    }
};
