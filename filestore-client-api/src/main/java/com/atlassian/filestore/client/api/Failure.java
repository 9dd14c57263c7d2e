package com.atlassian.filestore.client.api;

import com.atlassian.fugue.Option;

import java.util.Objects;

/**
 * Why a file store call failed. The reason is never null. Message, cause and HTTP status may be
 * absent and are returned as Option.
 */
public class Failure {
    private final Reason reason;
    private final String message;
    private final Integer httpStatusCode;
    private final Throwable cause;

    public enum Reason {
        /**
         * Server returned failure HTTP status code
         */
        BAD_STATUS,
        /**
         * A protocol related error occurred before HTTP response was received
         */
        TRANSPORT_ERROR,
        /**
         * Attempted to retrieve a non existing file
         */
        FILE_NOT_FOUND,
        /**
         * Could not serialize/deserialize file store entity.
         */
        SERIALIZATION_ERROR
    }


    /**
     * Failure with only a reason. Message, cause and status code are all absent.
     */
    public Failure(Reason reason) {
        this.reason = Objects.requireNonNull(reason);
        this.cause = null;
        this.message = null;
        this.httpStatusCode = null;
    }

    public Failure(Reason reason, Throwable cause) {
        this.reason = Objects.requireNonNull(reason);
        this.cause = cause;
        this.message = null;
        this.httpStatusCode = null;
    }
    /**
     * The reason was already checked in the Builder constructor. The check is repeated so no
     * Failure can exist without a reason.
     */
    private Failure(Builder builder) {
        this.reason = Objects.requireNonNull(builder.reason);
        this.message = builder.message;
        this.cause = builder.cause;
        this.httpStatusCode = builder.httpStatusCode;
    }

    /**
     * Creates new builder with given mandatory reason.
     * @param reason non null reason
     * @return new builder
     */
    public static Builder builder(Reason reason) {
        return new Builder(Objects.requireNonNull(reason));
    }

    public Reason getReason() {
        return reason;
    }

    public Option<Throwable> getCause() {
        return Option.option(cause);
    }

    public Option<String> getMessage() {
        return Option.option(message);
    }

    public Option<Integer> getHttpStatusCode() {
        return Option.option(httpStatusCode);
    }

    public static class Builder {
        private Reason reason;
        private String message;
        private Throwable cause;
        private Integer httpStatusCode;

        private Builder(Reason reason) {
            this.reason = Objects.requireNonNull(reason);
        }

        /**
         * @param message optional readable error message
         * @return this builder
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * @param cause optional cause error
         * @return this builder
         */
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * @param statusCode optional HTTP status code
         * @return this builder
         */
        public Builder httpStatusCode(int statusCode) {
            this.httpStatusCode = statusCode;
            return this;
        }

        /**
         * @throws NullPointerException if reason not supplied
         * @return new failure
         */
        public Failure build() {
            return new Failure(this);
        }
    }

    @Override
    public String toString() {
        // Fully qualified because java.util.Objects is imported under the same simple name.
        return com.google.common.base.Objects.toStringHelper(getClass())
                .add("reason", reason)
                .add("message", message)
                .add("httpStatusCode", httpStatusCode)
                // Only report whether a cause is set, not the entire stack trace
                .add("causeSet", getCause().isDefined())
                .toString();
    }
}
