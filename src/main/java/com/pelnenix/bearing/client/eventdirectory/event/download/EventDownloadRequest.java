/*
 * Carries what one download in EventDownloadService needs: the event oid, and either the event
 * JSON or a directory info URL to fetch it from. Builder fills a single instance field by field.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import org.json.JSONObject;

/**
 * What EventDownloadService is asked to do for one event. Without the event's JSON the service
 * fetches it from the directory info URL.
 */
public class EventDownloadRequest {

    private int taskType;
    private boolean userInitiated;
    private String directoryInfoUrl;
    private String eventOid;
    private JSONObject eventJSON;

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    public String getEventOid() {
        return eventOid;
    }

    public JSONObject getEventJSON() {
        return eventJSON;
    }

    public static class Builder {
        /**
         * One instance per Builder: build returns this same object every time, so setters called
         * after build still change a request already handed out.
         */
        private final EventDownloadRequest request = new EventDownloadRequest();

        public Builder taskType(int taskType) {
            request.taskType = taskType;
            return this;
        }

        public Builder isUserInitiated(boolean userInitiated) {
            request.userInitiated = userInitiated;
            return this;
        }

        public Builder directoryInfoUrl(String directoryInfoUrl) {
            request.directoryInfoUrl = directoryInfoUrl;
            return this;
        }

        public Builder eventOid(String eventOid) {
            request.eventOid = eventOid;
            return this;
        }

        public Builder eventJSON(JSONObject eventJSON) {
            request.eventJSON = eventJSON;
            return this;
        }

        public EventDownloadRequest build() {
            return request;
        }
    }
}
