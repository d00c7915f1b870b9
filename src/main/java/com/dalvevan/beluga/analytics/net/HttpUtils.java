package com.dalvevan.beluga.analytics.net;

import com.dalvevan.beluga.analytics.model.Result;

import org.apache.http.StatusLine;

/**
 * The reply types of the track requests.
 */
public class HttpUtils {

    /**
     * The HTTP status line of a reply and its body read as a Result.
     */
    public static class HttpRequestResult {
        private final StatusLine mStatus;
        private final Result mResult;

        HttpRequestResult(StatusLine status, Result result) {
            mStatus = status;
            mResult = result;
        }

        public StatusLine getStatus() {
            return mStatus;
        }

        public Result getResult() {
            return mResult;
        }
    }
}
