/*
 * Saved state for a suspended CoroutineSource.retry, including a CoroutineSourceState and a
 * boolean. invokeSuspend stores the result, sets the sign bit of label and calls retry with the
 * source, false and itself.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
   public CoroutineSource L$0;
   public CoroutineSourceState L$1;
   public boolean Z$0;
   public Object result;
   public int label;
   public final CoroutineSource this$0;

   public RetryContinuation(CoroutineSource source, Continuation completion) {
      super(completion);
      this.this$0 = source;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return CoroutineSource.retry(this.this$0, false, this);
   }
}
