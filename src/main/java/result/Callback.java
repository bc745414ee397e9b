/*
 * Lets a caller register a Kotlin function that receives an Outcome and returns Unit.
 */
package result;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface Callback {
    public void subscribe(Function1<? super Outcome, Unit> callback);
}
