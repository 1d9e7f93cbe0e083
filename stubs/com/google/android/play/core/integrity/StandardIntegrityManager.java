// Stand-in for Play Integrity's standard API: a token is computed from the request hash, the app's
// package and the cloud project number, and handed back through a real play-services Task.
package com.google.android.play.core.integrity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandardIntegrityManager {
    /** How many of the next token requests fail; only tests set it. */
    public static int failingRequests;
    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(PrepareIntegrityTokenRequest request) {
        // Preparation succeeds at once here, with no call to Play to warm up the provider.
        return Tasks.forResult(new StandardIntegrityTokenProvider(packageName, request.cloudProjectNumber));
    }

    public static final class PrepareIntegrityTokenRequest {
        long cloudProjectNumber;

        /** The builder is the request itself. */
        public static PrepareIntegrityTokenRequest builder() {
            return new PrepareIntegrityTokenRequest();
        }

        public PrepareIntegrityTokenRequest setCloudProjectNumber(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        public PrepareIntegrityTokenRequest build() {
            return this;
        }
    }

    public static final class StandardIntegrityTokenRequest {
        String requestHash;

        /** The builder is the request itself. */
        public static StandardIntegrityTokenRequest builder() {
            return new StandardIntegrityTokenRequest();
        }

        public StandardIntegrityTokenRequest setRequestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public StandardIntegrityTokenRequest build() {
            return this;
        }
    }

    public static final class StandardIntegrityTokenProvider {
        private final String packageName;
        private final long cloudProjectNumber;

        StandardIntegrityTokenProvider(String packageName, long cloudProjectNumber) {
            this.packageName = packageName;
            this.cloudProjectNumber = cloudProjectNumber;
        }

        public Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request) {
            // failingRequests is one static count shared by every provider. With it at 2, the next
            // two request calls fail and the third succeeds.
            if (failingRequests > 0) {
                failingRequests--;
                return Tasks.forException(new IllegalStateException("integrity service unavailable"));
            }
            try {
                // The token is readable JSON holding these three fields, not the encrypted verdict
                // Play returns, which only a server can decode.
                return Tasks.forResult(new StandardIntegrityToken(new JSONObject()
                        .put("packageName", packageName)
                        .put("cloudProjectNumber", cloudProjectNumber)
                        .put("requestHash", request.requestHash)
                        .toString()));
            } catch (JSONException error) {
                return Tasks.forException(error);
            }
        }
    }

    public static final class StandardIntegrityToken {
        private final String token;

        StandardIntegrityToken(String token) {
            this.token = token;
        }

        public String token() {
            return token;
        }
    }
}
