/*
 * Result base type with two abstract branches; only Failure carries an ErrorResponse, through
 * getErrorResponse.
 */
package result;

import devices.error.ErrorResponse;

public abstract class Outcome {

    public static abstract class Success extends Outcome {
    }

    public static abstract class Failure extends Outcome {

        public abstract ErrorResponse getErrorResponse();
    }
}
