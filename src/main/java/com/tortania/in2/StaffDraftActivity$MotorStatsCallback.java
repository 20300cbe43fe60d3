package com.tortania.in2;

import org.json.JSONObject;

class StaffDraftActivity$MotorStatsCallback implements StaffApiClient.ResultCallback {
    final StaffDraftActivity activity;

    StaffDraftActivity$MotorStatsCallback(final StaffDraftActivity activity) {
        this.activity = activity;
    }

    @Override public void onSuccess(JSONObject ignored) {}
    @Override public void onError(String ignored) {}
}
