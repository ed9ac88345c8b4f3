/*
 * A coroutine continuation whose resume step rethrows a failed result and otherwise returns the
 * result value unchanged.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class PdfDownloadContinuation extends ContinuationBase {
   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      return result;
   }

   public PdfDownloadContinuation(Continuation continuation) {
      super(continuation);
   }
}
